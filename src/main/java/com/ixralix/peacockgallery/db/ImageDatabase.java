/*
 * Stores image rows (path, checksum, taken date, day-rounded date, thumbnail path) in ImagesPath
 * and tag rows in Tags, linked by Tags.ImgID = ImagesPath.ID. The constructor opens the file at
 * databasePath directly and creates both tables only if that file could not be opened read-only
 * beforehand. Queries join the two tables to list photos by tag, rank tags by row count and look
 * images up by path. Most public methods synchronize on the instance, so use of the one shared
 * handle is serialized.
 */
package com.ixralix.peacockgallery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * SQLite store for image paths and their tags.
 */
public final class ImageDatabase extends SQLiteOpenHelper {
  /**
   * Single handle opened in the constructor; every query and write in this class goes through it.
   */
  private SQLiteDatabase database;
  private Context context;
  private String databasePath;

  public ImageDatabase(Context context, String databasePath, String databaseName) {
    super(context, databaseName, null, 1);
    this.context = context;
    this.databasePath = databasePath;
    // This must run before openOrCreateDatabase, which creates the file and would make the check
    // report true.
    boolean databaseExists = databaseExists();

    database = this.context.openOrCreateDatabase(this.databasePath, Context.MODE_PRIVATE, null);

    // Tables are created only for a new file; an existing file is assumed to hold them already.
    if (!databaseExists) {
      database.execSQL("CREATE TABLE IF NOT EXISTS ImagesPath (ID INTEGER PRIMARY KEY, PathUtils VARCHAR, Checksum INTEGER, TakenDate INTEGER, TakenDateRoundByDay INTEGER, Thumbnail VARCHAR );");
      database.execSQL("CREATE TABLE IF NOT EXISTS Tags (ID INTEGER PRIMARY KEY, ImgID INT, Tag VARCHAR, TagType INT);");
    }
  }

  @Override
  public final void onCreate(SQLiteDatabase sqLiteDatabase) {

  }

  @Override
  public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

  }

  /**
   * Returns true only when the file opens read-only; any SQLiteException, such as for a missing or
   * unreadable file, counts as absent.
   */
  private boolean databaseExists() {

    try {
      SQLiteDatabase check = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
      if (check != null) {
        check.close();
        return true;
      }
    } catch (SQLiteException ignored) {
    }

    return false;
  }

  /**
   * Returns the new row ID, or -1 when the insert fails, as SQLiteDatabase.insert does; inserting
   * the same path twice adds a second row.
   */
  public final synchronized long insertImage(String path, long checksum, long takenDate, long takenDateRoundByDay, String thumbnailPath) {
    ContentValues cv = new ContentValues();
    cv.put("PathUtils", path);
    cv.put("Checksum", checksum);
    cv.put("TakenDate", takenDate);
    cv.put("TakenDateRoundByDay", takenDateRoundByDay);
    cv.put("Thumbnail", thumbnailPath);

    return database.insert("ImagesPath", null, cv);
  }

  public final synchronized ArrayList<PhotoRecord> getPhotosByTag(String tag) {
    ArrayList<PhotoRecord> photos = new ArrayList<>();
    tag = tag.toLowerCase();
    // The tag is lowercased to match how addTag stores it. SELECT * puts the six ImagesPath
    // columns first, so indices 0-5 are ID, PathUtils, Checksum, TakenDate, TakenDateRoundByDay
    // and Thumbnail. At most 20000 rows come back.
    Cursor c = database.rawQuery("SELECT * FROM ImagesPath,Tags WHERE Tags.Tag = ?" + " and ImagesPath.ID = Tags.ImgID LIMIT 0, 20000", new String[]{tag});
    PhotoRecord temp;

    while (c.moveToNext()) {
      // Keeps ID, path, TakenDate (column 3) and Thumbnail (column 5); checksum and the rounded
      // date are dropped.
      temp = new PhotoRecord(c.getLong(0), c.getString(1), c.getLong(3), c.getString(5));
      photos.add(temp);
    }
    c.close();

    return photos;
  }

  public final synchronized LinkedList<String> getAllPaths() {
    LinkedList<String> result = new LinkedList<>();
    // Any exception leaves the paths gathered so far, possibly none, as the result.
    try {
      String query = "SELECT PathUtils FROM ImagesPath";
      Cursor c = database.rawQuery(query, null);
      while (c.moveToNext()) {
        String file = c.getString(0);
        result.add(file);
      }
      c.close();
    } catch (Exception ignored) {
    }

    return result;
  }

  /**
   * Ranks tags by how many Tags rows carry them, highest first, and returns the names for ranks
   * offset to offset + range - 1. ID is the Tags primary key, so each addTag call counts once.
   * filter is a raw SQL condition spliced in as is, and null means none.
   */
  public final synchronized LinkedList<String> getTopTags(TagType tt, int offset, int range, String filter) {
    String tagType = String.valueOf(tt.ordinal());
    LinkedList<String> result = new LinkedList<>();

    if (null == filter) {
      filter = "";
    }

    String query;
    Cursor cur;
    // ANY means no TagType restriction, so the filter becomes the whole WHERE clause. Other types
    // get it ANDed after the ordinal: for REGULAR with filter (Tag='x') the clause is WHERE
    // TagType=0 AND (Tag='x').
    if (TagType.ANY == tt) {
      if (0 != filter.length()) {
        filter = " WHERE " + filter;
      }

      query = "SELECT count(DISTINCT ID),Tag FROM Tags" + filter + " GROUP BY Tag order by count(DISTINCT ID) desc LIMIT " + String.valueOf(offset) + " ," + String.valueOf(range);
      cur = database.rawQuery(query, null);
    } else {
      if (0 != filter.length()) {
        filter = " AND " + filter;
      }

      query = "SELECT count(DISTINCT ID),Tag FROM Tags WHERE TagType=" + tagType + filter + " GROUP BY Tag order by count(DISTINCT ID) desc LIMIT " + String.valueOf(offset) + " ," + String.valueOf(range);
      cur = database.rawQuery(query, null);
    }

    while (cur.moveToNext()) {
      result.add(cur.getString(1));
    }

    cur.close();

    return result;
  }


  /**
   * Builds an OR of escaped equality tests, so tags [a, b] give "( Tag='a' or Tag='b' )" and an
   * empty list gives no restriction. Tags are escaped but not lowercased, so they match stored
   * tags only when passed in lowercase. The locking happens in the String overload.
   */
  public final LinkedList<String> getTopTags(TagType type, int offset, int range, LinkedList<String> tags) {
    String filter = "";
    for (String t : tags) {
      if (0 != filter.length()) {
        filter += "or";
      }
      filter += " Tag=" + DatabaseUtils.sqlEscapeString(t) + " ";
    }

    if (0 != filter.length()) {
      filter = "(" + filter + ")";
    }

    return getTopTags(type, offset, range, filter);
  }

  /**
   * Lowercases the tag, joins on ImgID and skips from rows before returning at most range rows.
   * The caller must close the returned cursor.
   */
  private synchronized Cursor queryTagged(String tag, long from, long range) {
    tag = tag.toLowerCase();
    return database.rawQuery("SELECT * FROM ImagesPath,Tags WHERE Tags.Tag = ?" + " and ImagesPath.ID = Tags.ImgID LIMIT " + String.valueOf(from) + ", " + String.valueOf(range), new String[]{tag});
  }


  /**
   * Returns at most range rows, starting from the first match.
   */
  public final synchronized LinkedList<ImageInfo> getImageInfosByTag(String tag, long range) {
    LinkedList<ImageInfo> photos = new LinkedList<>();

    Cursor c = queryTagged(tag, 0, range);
    ImageInfo temp;

    // Columns 1, 2, 0, 3, 4, 5 feed the constructor's path, checksum, id, takenDate,
    // takenDateRoundByDay, thumbnail order; a NULL numeric column makes Long.valueOf throw
    // NumberFormatException.
    while (c.moveToNext()) {
      // Values are read as strings and parsed.
      temp = new ImageInfo(c.getString(1), Long.valueOf(c.getString(2)), Long.valueOf(c.getString(0)),
              Long.valueOf(c.getString(3)), Long.valueOf(c.getString(4)), c.getString(5));
      photos.add(temp);
    }
    c.close();

    return photos;
  }

  public final synchronized LinkedList<PhotoRecord> getPhotosByTagRange(String tag, long from, long range) {
    LinkedList<PhotoRecord> photos = new LinkedList<>();

    // Same row mapping as getPhotosByTag, but paged by from and range instead of a fixed 20000
    // cap.
    Cursor c = queryTagged(tag, from, range);
    PhotoRecord temp;

    while (c.moveToNext()) {
      temp = new PhotoRecord(c.getLong(0), c.getString(1), c.getLong(3), c.getString(5));
      photos.add(temp);
    }
    c.close();

    return photos;
  }

  /**
   * Removes every tag of every type for one image.
   */
  private synchronized void deleteTagsForImage(long imgID) {
    String[] selectionArgs = {String.valueOf(imgID)};
    database.delete("Tags", "ImgID = ?", selectionArgs);
  }

  /**
   * Stores the tag lowercased and the type as its ordinal; adding the same tag twice creates two
   * rows, and getTopTags counts both.
   */
  public final synchronized void addTag(long imgID, String tag, TagType type) {
    ContentValues cv = new ContentValues();

    cv.put("ImgID", imgID);
    cv.put("Tag", tag.toLowerCase());
    cv.put("TagType", type.ordinal());

    database.insert("Tags", null, cv);
  }

  public final synchronized void deleteTagsOfType(TagType type) {
    String tagTypeString = String.valueOf(type.ordinal());

    String[] selectionArgs = {tagTypeString};
    database.delete("Tags", "TagType = ?", selectionArgs);
  }

  public final synchronized void deleteTagsOfTypeForImage(TagType type, long photoID) {
    String[] selectionArgs = {String.valueOf(type.ordinal()), String.valueOf(photoID)};
    database.delete("Tags", "TagType = ? and ImgID = ?", selectionArgs);
  }

  /**
   * A failure for one image is swallowed, so the remaining images are still processed.
   */
  public final synchronized void deleteTagsForImages(LinkedList<ImageInfo> images) {
    for (ImageInfo img : images) {
      try {
        deleteTagsForImage(img.id);
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Thumbnail is passed as null. Any exception returns the rows read so far.
   */
  public final synchronized LinkedList<PhotoRecord> getAllPhotos() {
    LinkedList<PhotoRecord> result = new LinkedList<>();
    try {
      String query = "SELECT ID, PathUtils,TakenDate FROM ImagesPath";
      Cursor c = database.rawQuery(query, null);
      while (c.moveToNext()) {
        PhotoRecord temp = new PhotoRecord(c.getLong(0), c.getString(1), c.getLong(2), null);
        result.add(temp);
      }
      c.close();
    } catch (Exception ignored) {
    }

    return result;
  }

  /**
   * Returns every row with exactly this path, mapped by column position 0-5 in table order.
   */
  public final synchronized LinkedList<ImageInfo> getImageInfosByPath(String path) {
    LinkedList<ImageInfo> result = new LinkedList<>();
    String selection = "PathUtils = ?";
    String[] selectionArgs = {path};

    Cursor c = database.query("ImagesPath", null, selection, selectionArgs, null, null, null);

    while (c.moveToNext()) {
      long id = c.getLong(0);
      String p = c.getString(1);
      long checksum = c.getLong(2);
      long takenDate = c.getLong(3);
      long takenDateRoundByDay = c.getLong(4);
      String thumbnail = c.getString(5);

      result.add(new ImageInfo(p, checksum, id, takenDate, takenDateRoundByDay, thumbnail));
    }

    c.close();

    return result;
  }

  public final synchronized long countImages() {
    return DatabaseUtils.queryNumEntries(database, "ImagesPath");
  }

  /**
   * Only the first matching row is read; an unknown path yields Long.MAX_VALUE, not -1.
   */
  public final synchronized long findImageId(String path) {
    long id = Long.MAX_VALUE;
    String query = "SELECT ID FROM ImagesPath WHERE PathUtils = ?";
    Cursor cur = database.rawQuery(query, new String[]{path});

    while (cur.moveToNext()) {
      id = cur.getLong(0);
      break;
    }

    cur.close();
    return id;
  }

  /**
   * Falls back to 200 * 1024 * 1024 = 209,715,200 only if getDatabasePath or length throws;
   * File.length returns 0 for a missing file.
   */
  public final long getDatabaseSize() {
    long size = 200 * 1024 * 1024;

    try {
      File dbFile = context.getDatabasePath(databasePath);
      size = dbFile.length();
    } catch (Exception ex) {
    }
    return size;
  }

  /**
   * Removes only ImagesPath rows; Tags rows whose ImgID pointed at them stay until deleted
   * separately.
   */
  public final synchronized void deleteImageByPath(String path) {
    String selection = "PathUtils = ?";
    String[] selectionArgs = {path};

    database.delete("ImagesPath", selection, selectionArgs);
  }


  /**
   * The TagType column stores these ordinals, so reordering or inserting constants changes what
   * existing rows mean. getTopTags treats ANY as no type filter.
   */
  public enum TagType {
    REGULAR,
    DATE,
    LOCATION,
    ANY,
    ALBUM,
    FAV,
    RESERVED2,
    RESERVED3,
    RESERVED4,
    RESERVED5,
    SHOULD_PROCESS
  }
}
