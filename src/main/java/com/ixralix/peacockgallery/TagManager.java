/*
 * Keeps one shared tag index of gallery photos in an ImageDatabase under the app's internal files
 * directory, and answers photo and tag queries from it. New or changed files enter through
 * checksumIfChanged and addImage. These store the image with date and location tags plus a pending
 * marker. tagImage later runs the native tag generator on a pending image and replaces the marker
 * with regular tags. Queries translate tags through the WordDictionary for the current locale
 * language, and retry with registry.translate when a lookup finds nothing. Most methods
 * synchronize on the instance, so the database, favorites cache and counters are used by one
 * thread at a time.
 */
package com.ixralix.peacockgallery;

import android.content.Context;

import com.ixralix.peacockgallery.db.ImageDatabase;
import com.ixralix.peacockgallery.db.ImageInfo;
import com.ixralix.peacockgallery.db.PhotoRecord;
import com.ixralix.peacockgallery.dictionary.DictionaryRegistry;
import com.ixralix.peacockgallery.dictionary.WordDictionary;
import com.ixralix.peacockgallery.metadata.FileUtils;
import com.ixralix.peacockgallery.metadata.PhotoMetadata;
import com.ixralix.peacockgallery.resources.ResourceExtractor;
import com.ixralix.peacockgallery.util.FileChecksum;
import com.ixralix.peacockgallery.util.LocaleUtils;
import com.ixralix.peacockgallery.util.StoragePaths;
import com.ixralix.peacockgallery.util.TagTextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Created only through getInstance, since the constructor is private; construction copies
 * resources and loads the native library, so it can throw.
 */
public class TagManager {
  private ImageDatabase database;
  private DictionaryRegistry registry = new DictionaryRegistry();
  /**
   * Images added since App's shared store was last cleared; addImage resets it once it reaches
   * 131.
   */
  private long processedCount = 0;
  /**
   * Starts at 60, so the first getDescription call (60 becomes 61) reads the database size at
   * once.
   */
  private long sizeCheckCounter = 60;
  /**
   * Paths of favorite images. It is loaded on the first favorite call, then kept in step with the
   * FAV tags that addFavorite and removeFavorite write.
   */
  HashSet<String> favorites = null;
  /**
   * Cached database size, refreshed by getDescription only once every 61 calls.
   */
  private long databaseSize = 0;
  
  /**
   * Integer outcome codes returned by checkChecksum; checksumIfChanged treats UNCHANGED and
   * SKIPPED as nothing to add.
   */
  static final class Result {
    public static final int EMPTY = 1;
    public static final int UNCHANGED = 2;
    public static final int UPDATED = 3;
    public static final int SKIPPED = 4;
    private static final int[] VALUES = new int[] {
      EMPTY,
      UNCHANGED,
      UPDATED,
      SKIPPED,
    };
    protected Result() {
    }
  }
  
  /**
   * Maps each tag through the forward index of the dictionary for the current locale language and
   * keeps tags with no entry as they are, so the output has the input's length and order. Album
   * and date tags, and any list when the language has no dictionary, come back as the same list
   * object.
   */
  private LinkedList<String> translateTags(ImageDatabase.TagType type, LinkedList<String> originalTags) {
    LinkedList<String> mappedTags = new LinkedList<String>();
    String language = LocaleUtils.getLocale().getLanguage().toLowerCase();
    if((ImageDatabase.TagType.ALBUM != type && ImageDatabase.TagType.DATE != type) && registry.hasDictionary(language)) {
      for(String tag: originalTags) {
        String mappedTag;
        if(registry.hasDictionary(language)) {
          WordDictionary dictionary = registry.dictionaries.get(language);
          if(dictionary.forwardIndex.containsKey(tag)) {
            mappedTag = dictionary.forwardIndex.get(tag);
          }
          else {
            mappedTag = null;
          }
        }
        else {
          mappedTag = null;
        }
        if(null != mappedTag) {
          mappedTags.add(mappedTag);
        }
        else {
          mappedTags.add(tag);
        }
      }
    }
    else {
      mappedTags = originalTags;
    }
    return mappedTags;
  }
  
  /**
   * Builds one Photo per tag, captioned with the tag, from a random record among photosForTag(tag,
   * 0, 10). Tags with no records add nothing, so the result can be shorter than the input.
   */
  private LinkedList<Photo> pickPhotos(LinkedList<String> tags) {
    LinkedList<Photo> result = new LinkedList<Photo>();
    Random random = new Random();
    random.setSeed(System.currentTimeMillis());
    for(String tag: tags) {
      LinkedList<PhotoRecord> photoRecords = photosForTag(tag, 0, 10);
      if(photoRecords.size() > 0) {
        PhotoRecord photoRecord = photoRecords.get(random.nextInt(photoRecords.size()));
        result.add(Photo.create(photoRecord.path, tag, photoRecord.thumbnail));
      }
    }
    return result;
  }
  
  /**
   * Tag rows for the images are deleted first, then the image rows for the path; checkChecksum and
   * removeImage both rely on this pair.
   */
  private synchronized void deleteImages(LinkedList<ImageInfo> infos, String path) {
    database.deleteTagsForImages(infos);
    database.deleteImageByPath(path);  
  }
  
  /**
   * Writes every tag as REGULAR and only then removes the SHOULD_PROCESS marker. An image whose
   * tagging throws keeps its marker and stays in getPendingPhotos, and tags written before the
   * failure remain. Returns false on any Throwable.
   */
  private synchronized boolean addTags(LinkedList<String> tags, long id) {
    boolean result;
    try {
      for(String tag: tags) {
        database.addTag(id, tag, ImageDatabase.TagType.REGULAR);
      }
      database.deleteTagsOfTypeForImage(ImageDatabase.TagType.SHOULD_PROCESS, id);
      result = true;
    } catch (Throwable e) {
      result = false;
    }
    return result;
  }
  
  private synchronized LinkedList<String> topTags(ImageDatabase.TagType type, int offset, int limit) {
    return translateTags(type, database.getTopTags(type, offset, limit, (String) null));
  }

  /**
   * With a dictionary for the locale, collects the values of reverse-index entries whose key
   * starts with prefix, queries those tags and translates the result. With no dictionary or no
   * match, it falls back to a SQL LIKE filter on the raw tag text, whose results are not
   * translated.
   */
  private synchronized LinkedList<String> topTagsWithPrefix(String prefix, int offset, int limit) {
    String language = LocaleUtils.getLocale().getLanguage().toLowerCase();
    LinkedList<String> tags;
    if(registry.hasDictionary(language)) {
      WordDictionary dictionary = registry.dictionaries.get(language);
      tags = new LinkedList<String>();
      for(Map.Entry<String, String> entry: dictionary.reverseIndex.entrySet()) {
        if(entry.getKey().startsWith(prefix)) {
          tags.add(entry.getValue());
        }
      }
    }
    else {
      tags = new LinkedList<String>();
    }
    LinkedList<String> results = new LinkedList<String>();
    if(0 == tags.size()) {
      StringBuilder whereClause = new StringBuilder("Tag LIKE '");
      // quotes are doubled so the prefix stays inside the SQL string literal
      whereClause.append((null != prefix) ? prefix.replace("'", "''") : prefix);
      whereClause.append("%' ");
      results = database.getTopTags(ImageDatabase.TagType.ANY, offset, limit, whereClause.toString());
    }
    else {
      results = translateTags(ImageDatabase.TagType.ANY, database.getTopTags(ImageDatabase.TagType.ANY, offset, limit, tags));
    }
    return results;
  }
  
  /**
   * Queries the tag as given and, only when that finds no photos, retries once with
   * registry.translate(tag); a null translation keeps the empty list.
   */
  private synchronized LinkedList<PhotoRecord> photosForTag(String tag, long fromDays, long daysDistance) {
    LinkedList<PhotoRecord> photos = database.getPhotosByTagRange(tag, fromDays, daysDistance);
    if(0 == photos.size()) {
      String translatedTag = registry.translate(tag);
      if(null != translatedTag) {
        photos = database.getPhotosByTagRange(translatedTag, fromDays, daysDistance);
      }
    }
    return photos;
  }
  
  /**
   * No rows for the path gives EMPTY, and one row with an equal checksum gives UNCHANGED. A
   * differing checksum deletes the path's rows and their tags and gives UPDATED, so the caller can
   * insert the image again as new.
   */
  private synchronized int checkChecksum(String filePath, long imageChecksum) {
    int result;
    LinkedList<ImageInfo> imageInfos = database.getImageInfosByPath(filePath);
    int size = imageInfos.size();
    if(size > 0) {
      // Duplicate rows for one path are all dropped without comparing checksums.
      if(size > 1) {
        deleteImages(imageInfos, filePath);
        result = Result.UPDATED;
      }
      else {
        if(imageInfos.get(0).checksum == imageChecksum) {
          result = Result.UNCHANGED;
        }
        else {
          deleteImages(imageInfos, filePath);
          result = Result.UPDATED;
        }
      }
    }
    else {
      result = Result.EMPTY;
    }
    return result;
  }
  
  /**
   * Same translated-tag fallback as photosForTag, passing imageLimit to both queries.
   */
  private synchronized LinkedList<ImageInfo> imageInfosForTag(String tag, long imageLimit) {
    LinkedList<ImageInfo> images = database.getImageInfosByTag(tag, imageLimit);
    if(0 == images.size()) {
      String translatedTag = registry.translate(tag);
      if(null != translatedTag) {
        images = database.getImageInfosByTag(translatedTag, imageLimit);
      }
    }
    return images;
  }
  
  /**
   * Extracts text only while the cached database size is under 120 MiB (125829120 bytes) and
   * FileUtils doesn't exclude the path; otherwise, or when extraction throws, the description is
   * empty. It takes no lock itself; addImage, its caller, holds it.
   */
  private String getDescription(String filePath) {
    String descr = "";
    sizeCheckCounter ++;
    if(sizeCheckCounter > 60) {
      sizeCheckCounter = 0;
      databaseSize = database.getDatabaseSize();
    }
    final long MAX_DESC_DB_SIZE = 120 * 1024 * 1024;
    if(databaseSize < MAX_DESC_DB_SIZE && !FileUtils.isExcluded(filePath)) {
      try {
        descr = TagTextUtils.extractText(filePath);
      }
      catch(Exception ex) {
        descr = "";
      }
    }
    return descr;
  }
  
  /**
   * Reads every photo carrying the Favorites tag into a set of paths to seed the favorites cache.
   */
  private synchronized HashSet<String> loadFavorites() {
    ArrayList<PhotoRecord> records = database.getPhotosByTag("Favorites");
    HashSet<String> paths = new HashSet<String>();
    for(PhotoRecord photoRecord: records) {
      paths.add(photoRecord.path);
    }
    return paths;
  }
  
  /**
   * Deletes the image rows and tags for a path, and does nothing when the path has no rows.
   */
  private synchronized void removeImage(String path) {
    LinkedList<ImageInfo> relatedList = database.getImageInfosByPath(path);
    if(relatedList.size() > 0) {
      deleteImages(relatedList, path);  
    }
  }
  
  /**
   * Returns the id of the first row for the path. A path with no rows throws, which addFavorite
   * and removeFavorite catch and ignore.
   */
  private synchronized Long getImageId(String path) throws Exception {
    LinkedList<ImageInfo> relatedList = database.getImageInfosByPath(path);
    if(relatedList.size() == 0) {
      throw new Exception();
    }
    return relatedList.get(0).id;
  }  


  /**
   * Native tag generator, usable once setup has loaded the library and called init.
   */
  public native String[] generateTags(String filePath);
  
  public native void init(String weightsFile);
  
  static TagManager instance = null;  

  /**
   * Opens the database file databases/Tag under the internal files directory and prepares the
   * native tagger. It then registers the dictionary under its header when it loaded; a failure in
   * setup propagates and leaves instance unset.
   */
  private TagManager() throws Exception {
    String dbName = "Tag";
    Context context = App.getContext();
    String databasePath = StoragePaths.getInternalFilesDir(App.getContext()) + "databases/";
    String filePath = databasePath + dbName;
    database = new ImageDatabase(context, filePath, dbName);
    setup(StoragePaths.getInternalFilesDir(App.getContext()));
    WordDictionary dictionary = new WordDictionary();
    if(dictionary.loaded) {
      registry.dictionaries.put(dictionary.header, dictionary);
    }
  }
  
  /**
   * All three raw resources must copy before the native library is loaded and init gets the files
   * directory; any failed copy throws, and the library is not loaded.
   */
  private synchronized void setup(String filesDirectory) throws Exception {
    if(!(ResourceExtractor.copyRawResource(App.getContext(), R.raw.deploy_googlenet_places365, null) &&
         ResourceExtractor.copyRawResource(App.getContext(), R.raw.googlenet_places365, null) &&
         ResourceExtractor.copyRawResource(App.getContext(), R.raw.places365_words, null))) {
      throw new Exception("Failed writing resources");
    }
    System.loadLibrary("peacock_ndk");
    init(filesDirectory);
  }
  /**
   * Returns the file's checksum when the path is new or its stored rows were just replaced. It
   * returns 0 when the file is unchanged or hashing or the lookup throws, and TagService treats 0
   * as nothing to add. Stale rows for the path are deleted here, before addImage stores the image
   * again.
   */
  public final synchronized long checksumIfChanged(String filePath) {
    long result = 0;
    try {
      long imageChecksum = FileChecksum.computeChecksum(filePath);
      int checksumResult = checkChecksum(filePath, imageChecksum);
      if((Result.UNCHANGED != checksumResult) && (Result.SKIPPED != checksumResult)) {
        result = imageChecksum;
      }
    } catch(Exception ex) {
    }
    return result;
  }
  public final synchronized LinkedList<Photo> topPhotos(ImageDatabase.TagType type, int offset, int limit) {
    return pickPhotos(topTags(type, offset, limit));
  }
  /**
   * The class-level lock makes the first construction happen once; if the constructor throws,
   * instance stays null and the next call tries again.
   */
  public static synchronized TagManager getInstance() throws Exception {
    if(instance == null) {
      instance = new TagManager();
    }
    return instance;
  }
  public final synchronized LinkedList<Photo> searchPhotos(String prefix, int offset, int limit) {
    return pickPhotos(topTagsWithPrefix(prefix, offset, limit));
  }
  /**
   * Photos are captioned with their taken-date text; any record whose file no longer exists is
   * removed from the database instead of being returned.
   */
  public final synchronized LinkedList<Photo> getPhotosForTag(String tag, long fromDays, long daysDistance) {
    LinkedList<Photo> result = new LinkedList<Photo>();
    for(PhotoRecord photoRecord: photosForTag(tag, fromDays, daysDistance)) {
      File file = new File(photoRecord.path);
      if(file.exists()) {
        result.add(Photo.create(photoRecord.path, photoRecord.takenDateText, photoRecord.thumbnail));
      }
      else {
        removeImage(photoRecord.path);
      }
    }
    return result;
  }
  public final synchronized void clearTags(ImageDatabase.TagType tagType) {
    database.deleteTagsOfType(tagType);
  }
  /**
   * This method isn't synchronized, so the native generator runs without the instance lock and
   * only addTags takes it. A tag is dropped when the same word with a trailing s was also
   * generated: for cat, cats and dog the stored tags are cats and dog. Any Throwable returns false
   * and leaves the image pending.
   */
  public final boolean tagImage(String filePath, long imageId) {
    boolean result;
    try {
      List<String> generatedTags = Arrays.asList(generateTags(filePath));
      LinkedList<String> tags = new LinkedList<String>();
      for(String tag: generatedTags) {
        if(!generatedTags.contains(tag + "s")) {
          tags.add(tag);
        }
      }
      result = addTags(tags, imageId);
    } catch (Throwable e) {
      result = false;
    }
    return result;
  }
  /**
   * Long.MAX_VALUE from findImageId is treated as no image for the path, so no tag is added and
   * false is returned.
   */
  public final synchronized boolean tagFile(String path, ImageDatabase.TagType type, String tag) {
    long imageId = database.findImageId(path);
    boolean result;
    if(Long.MAX_VALUE != imageId) {
      database.addTag(imageId, tag, type);
      result = true;
    }
    else {
      result = false;
    }
    return result;
  }
  /**
   * Stores the taken date in milliseconds and in whole days, e.g. 172800000 ms gives day 2. Then
   * it adds the pending marker tag, followed by date and location tags. Any exception returns
   * false, which TagService reports as lack of free space.
   */
  public final synchronized boolean addImage(String filePath, Long imageChecksum) {
    boolean result;
    try {
      long fileTakenDate = FileUtils.getTakenDate(filePath);
      long takenDateDays = fileTakenDate / (1000 * 60 * 60 * 24);
      String descr = getDescription(filePath);
      long imageId = database.insertImage(filePath, imageChecksum.longValue(), fileTakenDate, takenDateDays, descr);
      // This marker value is what getPendingPhotos searches for; addTags removes it by its
      // SHOULD_PROCESS type once tagging succeeds.
      database.addTag(imageId, "11111111111111111", ImageDatabase.TagType.SHOULD_PROCESS);
      LinkedList<String> dateList = PhotoMetadata.getDateTags(filePath);
      for(String tag: dateList) {
        database.addTag(imageId, tag, ImageDatabase.TagType.DATE);
      }
      LinkedList<String> locList = PhotoMetadata.getLocationTags(filePath);
      for(String tag: locList) {
        database.addTag(imageId, tag, ImageDatabase.TagType.LOCATION);
      }
      processedCount ++;
      // Every 131st successful add clears App's shared store and restarts the count.
      if(130 < processedCount) {
        processedCount = 0;
        App.getStore().clear();
      }
      result = true;
    }
    catch(Exception exception) {
      result = false;
    }
    return result;      
  }
  public final synchronized ArrayList<PhotoRecord> getPendingPhotos() {
    return database.getPhotosByTag("11111111111111111");
  }
  /**
   * Picks up to limit paths at random from at most 15 × limit images for the tag. It rejects any
   * image whose takenDate lies within 45000 of an already picked one. An image drawn twice has
   * difference 0 and is rejected, so paths never repeat. Example: limit 4 with 3 images found aims
   * for 3 picks.
   */
  public final synchronized LinkedList<String> randomPaths(String tag, long limit) {
    LinkedList<ImageInfo> images = imageInfosForTag(tag, 15 * limit);
    LinkedList<String> result = new LinkedList<String>();
    LinkedList<ImageInfo> pickedImages = new LinkedList<ImageInfo>();
    long checkNearDaysMilli = 45000;
    long size = images.size();
    if(0 < size) {
      Random random = new Random();
      random.setSeed(System.currentTimeMillis());
      int randomMaxSearch = 1500;
      long itemCount = (size < limit) ? size : limit;
      int randomSearchCount = 0;
      while((itemCount > 0) && (randomSearchCount < randomMaxSearch)) {
        int imagePos = random.nextInt((int) size);
        ImageInfo imageInfo = images.get(imagePos);
        boolean pickImage = true;
        for(ImageInfo imgInfo: pickedImages) {
          long dateDiff;
          if(imageInfo.takenDate > imgInfo.takenDate) {
            dateDiff = imageInfo.takenDate - imgInfo.takenDate;
          }
          else {
            dateDiff = imgInfo.takenDate - imageInfo.takenDate;
          }
          if(dateDiff < checkNearDaysMilli) {
            pickImage = false;
            randomSearchCount ++;
            break;
          }
        }
        if(pickImage) {
          pickedImages.add(imageInfo);
          itemCount --;
          // A successful pick resets the rejection count, so the 1500-draw limit applies to each
          // pick; hitting it ends the search with fewer paths.
          randomSearchCount = 0;
        }
      }
      for(ImageInfo imageInfo: pickedImages) {
        result.add(imageInfo.path);
      }
    }
    return result;
  }
  /**
   * The cache gains the path only after the FAV tag is written; a path with no image row throws in
   * getImageId and is ignored.
   */
  public final synchronized void addFavorite(String filePath) {
    if(null == favorites) {
      favorites = loadFavorites();
    }
    if(!favorites.contains(filePath)) {
      try {
        database.addTag(getImageId(filePath), "Favorites", ImageDatabase.TagType.FAV);
        favorites.add(filePath);
      }
      catch(Exception ex) {
      }
    }
  }
  public final synchronized long countImages() {
    return database.countImages();
  }
  /**
   * Deletes every FAV tag of the image, then drops the cached path; unknown paths are ignored as
   * in addFavorite.
   */
  public final synchronized void removeFavorite(String filePath) {
    if(null == favorites) {
      favorites = loadFavorites();
    }
    if(favorites.contains(filePath)) {
      try {
        database.deleteTagsOfTypeForImage(ImageDatabase.TagType.FAV, getImageId(filePath));
        favorites.remove(filePath);
      }
      catch(Exception ex) {
      }
    }
  }
  public final synchronized LinkedList<String> getAllPaths() {
    return database.getAllPaths();
  }
  /**
   * Answers from the cache alone, loading it from the database on first use.
   */
  public final synchronized boolean isFavorite(String filePath) {
    if(null == favorites) {
      favorites = loadFavorites();
    }
    return favorites.contains(filePath);
  }
  public final synchronized LinkedList<PhotoRecord> getAllPhotos() {
    return database.getAllPhotos();
  }
}
