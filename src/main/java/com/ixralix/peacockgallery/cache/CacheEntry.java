/*
 * Holds one cached value, its size and its hit count for LruCache.
 */
package com.ixralix.peacockgallery.cache;

public final class CacheEntry<T> {
  T value;
  long size;
  int hits = 0;


  public CacheEntry(T value, long size) {
    this.value = value;
    this.size = size;
  }
}
