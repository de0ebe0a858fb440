/*
 * Plain holder for one ImagesPath row: path, checksum, row ID, taken date, day-rounded date and
 * thumbnail path, filled by ImageDatabase lookups.
 */
package com.ixralix.peacockgallery.db;

public final class ImageInfo {
  public String path;
  public String thumbnail;
  public long checksum;
  public long id;
  public long takenDate;
  public long takenDateRoundByDay;

  public ImageInfo(String path, long checksum, long id, long takenDate, long takenDateRoundByDay, String thumbnail) {
    this.path = path;
    this.checksum = checksum;
    this.id = id;
    this.takenDate = takenDate;
    this.takenDateRoundByDay = takenDateRoundByDay;
    this.thumbnail = thumbnail;
  }
}
