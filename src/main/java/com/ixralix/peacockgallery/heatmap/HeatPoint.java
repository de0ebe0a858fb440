/*
 * Pairs a timestamp with a tag; HeatMap buckets points by timestamp.
 */
package com.ixralix.peacockgallery.heatmap;

public final class HeatPoint {
  public long timestamp;
  public String tag;

  public HeatPoint(long ts, String tag) {
    this.timestamp = ts;
    this.tag = tag;
  }

}
