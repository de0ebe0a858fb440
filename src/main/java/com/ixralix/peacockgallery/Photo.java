package com.ixralix.peacockgallery;

/** One photo as the pages get it: its file, the tag (or date text) it is shown with, and its text. */
public final class Photo {
  public final String path;
  public final String tag;
  public final String thumbnail;

  private Photo(String path, String tag, String thumbnail) {
    this.path = path;
    this.tag = tag;
    this.thumbnail = thumbnail;
  }

  public static Photo create(String path, String tag, String thumbnail) {
    return new Photo(path, tag, thumbnail);
  }
}
