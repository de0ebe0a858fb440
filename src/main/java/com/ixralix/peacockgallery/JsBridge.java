/*
 * Exposes methods to the pages' JavaScript. Control calls go straight to the BridgeCallbacks given
 * at construction, and activity and refresh flags go to App. Photo queries pass through cached,
 * which keys App's store by the hash of a text made of the method name and its arguments and
 * stores a JSON array of path, tag and thumbnail objects. Favourite changes empty the whole store
 * so later queries are rebuilt.
 */
package com.ixralix.peacockgallery;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.ixralix.peacockgallery.db.ImageDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;

/** The object the pages reach as "accessor". Photo lists go out as JSON text, kept in App's store. */
public final class JsBridge {

  /**
   * Implemented by the host screen; each bridge method of the same name only forwards to it.
   */
  public interface BridgeCallbacks {
    void setSelectionMode(boolean selected);

    void exit();

    void next();

    long getProgress();

    void clearHistory();

    boolean getClickState();

    boolean shouldShowFirstTimeDialog();

    boolean getSelectedState();
  }

  /**
   * Holds the TagManager call so that it runs only when the store has no answer for the key.
   */
  private abstract static class Query {
    abstract LinkedList<Photo> run(TagManager manager);
  }

  private final BridgeCallbacks callbacks;

  public JsBridge(BridgeCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  /** A failed query gives "[]" and is not stored, so the next call tries again. */
  private static String cached(String key, Query query) {
    // Entries are found by this hash alone, so two key texts with equal hashCode share one entry.
    int hash = key.hashCode();
    String json = App.getStore().get(hash);
    if (null == json) {
      try {
        JSONArray array = new JSONArray();
        for (Photo photo : query.run(TagManager.getInstance())) {
          array.put(new JSONObject().put("path", photo.path).put("tag", photo.tag).put("thumbnail", photo.thumbnail));
        }
        json = array.toString();
      } catch (Exception e) {
        return "[]";
      }
      // The JSON text's length is passed as the entry's size.
      App.getStore().put(hash, json, json.length());
    }
    return json;
  }

  @JavascriptInterface
  public void next() {
    callbacks.next();
  }

  @JavascriptInterface
  public void exit() {
    callbacks.exit();
  }

  @JavascriptInterface
  public long getProgress() {
    return callbacks.getProgress();
  }

  @JavascriptInterface
  public void clearHistory() {
    callbacks.clearHistory();
  }

  @JavascriptInterface
  public void setSelectionMode(boolean selected) {
    callbacks.setSelectionMode(selected);
  }

  @JavascriptInterface
  public boolean getClickState() {
    return callbacks.getClickState();
  }

  @JavascriptInterface
  public boolean getSelectedState() {
    return callbacks.getSelectedState();
  }

  @JavascriptInterface
  public boolean shouldShowFirstTimeDialog() {
    return callbacks.shouldShowFirstTimeDialog();
  }

  @JavascriptInterface
  public void setActive(boolean active) {
    App.setActive(active);
  }

  @JavascriptInterface
  public boolean needsRefresh() {
    return App.consumePending();
  }

  @JavascriptInterface
  public String topPhotos(final int type, final int offset, final int limit) {
    return cached("topPhotos " + type + " " + offset + " " + limit, new Query() {
      LinkedList<Photo> run(TagManager manager) {
        // The page sends the enum ordinal; an out-of-range type throws inside cached, so the page
        // gets "[]".
        return manager.topPhotos(ImageDatabase.TagType.values()[type], offset, limit);
      }
    });
  }

  @JavascriptInterface
  public String searchPhotos(final String prefix, final int offset, final int limit) {
    // The free-text prefix goes last, so spaces in it cannot shift the numbers, as in
    // "searchPhotos 0 20 old town".
    return cached("searchPhotos " + offset + " " + limit + " " + prefix, new Query() {
      LinkedList<Photo> run(TagManager manager) {
        return manager.searchPhotos(prefix, offset, limit);
      }
    });
  }

  @JavascriptInterface
  public String getPhotosForTag(final String tag, final long fromDays, final long daysDistance) {
    return cached("getPhotosForTag " + fromDays + " " + daysDistance + " " + tag, new Query() {
      LinkedList<Photo> run(TagManager manager) {
        return manager.getPhotosForTag(tag, fromDays, daysDistance);
      }
    });
  }

  /** The stored answers are dropped, so the favourites tab shows the change. */
  @JavascriptInterface
  public void addFavorite(String path) {
    try {
      TagManager.getInstance().addFavorite(path);
      // Reached only when addFavorite did not throw; a failure leaves the store as it was and is
      // swallowed.
      App.getStore().clear();
    } catch (Exception e) {
    }
  }

  @JavascriptInterface
  public void removeFavorite(String path) {
    try {
      TagManager.getInstance().removeFavorite(path);
      App.getStore().clear();
    } catch (Exception e) {
    }
  }

  @JavascriptInterface
  public boolean isFavorite(String path) {
    try {
      return TagManager.getInstance().isFavorite(path);
    } catch (Exception e) {
      // Any failure reads as "not a favourite".
      return false;
    }
  }

  @JavascriptInterface
  public void playSlideshow(String tag) {
    // NEW_TASK is required because the activity starts from the application context rather than
    // from an Activity.
    App.getContext().startActivity(new Intent(App.getContext(), SlideshowActivity.class)
        .putExtra("tag", tag).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
