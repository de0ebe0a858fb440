/*
 * Keeps values by int key under a total size budget, evicting the entries with the fewest get
 * calls until a new item fits. get raises an entry's hit count. put first frees the size of any
 * entry it replaces, then removes least-hit entries one at a time until the new item fits or none
 * are left. Every public method synchronizes on the instance, so entries and currentSize change
 * together.
 */
package com.ixralix.peacockgallery.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Size-bounded cache that evicts the least-hit entries when it runs out of space.
 */
public final class LruCache<T> {

  private long maxSize = 0;
  private long currentSize = 0;
  private Map<Integer, CacheEntry<T>> entries = new HashMap<>();

  public LruCache() {
    // The budget is 15 * 1024 * 1024 = 15,728,640 size units, and put rejects any single item
    // larger than that.
    maxSize = 15 * 1024 * 1024;
  }

  private CacheEntry<T> getEntry(int key) {
    return entries.get(key);
  }

  private Integer findLeastHitKey() {
    // -1 means none found, so an empty map returns -1, which ends the eviction loop in put; on a
    // tie the first entry in HashMap iteration order wins.
    Integer leastHitKey = -1;
    int leastHits = -1;

    for (Map.Entry<Integer, CacheEntry<T>> entry : entries.entrySet()) {
      Integer key = entry.getKey();
      CacheEntry<T> itemEntry = entry.getValue();
      if (-1 == leastHitKey || (itemEntry.hits < leastHits)) {
        leastHitKey = key;
        leastHits = itemEntry.hits;
      }

    }

    return leastHitKey;
  }

  public final synchronized T get(int key) {
    CacheEntry<T> entry = getEntry(key);
    if (entry != null) {
      ++entry.hits;
      return entry.value;
    }
    return null;
  }

  public final synchronized void clear() {
    entries.clear();
    currentSize = 0;
  }

  public final synchronized boolean put(int key, T item, long itemSize) {
    //item too big even for an empty cache
    if (maxSize < itemSize) {
      return false;
    }

    // Replacing a key frees the old size first, and the new entry starts again at zero hits.
    CacheEntry<T> entry = entries.remove(key);
    if (null != entry) {
      currentSize -= entry.size;
    }

    // Example: max 100, current 90, new item 30. Entries are removed fewest-hits first until
    // current is 70 or less. Entries evicted here stay evicted even if put then returns false.
    if (currentSize + itemSize > maxSize) {
      boolean spaceCleared = false;
      Integer leastHitKey = findLeastHitKey();
      while (-1 != leastHitKey) {
        CacheEntry<T> e = entries.remove(leastHitKey);
        currentSize -= e.size;
        if (currentSize + itemSize <= maxSize) {
          spaceCleared = true;
          break;
        }
        leastHitKey = findLeastHitKey();
      }

      if (!spaceCleared) {
        return false;
      }
    }

    entries.put(key, new CacheEntry<>(item, itemSize));
    currentSize += itemSize;
    return true;
  }
}
