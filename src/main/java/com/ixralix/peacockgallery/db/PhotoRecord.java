/*
 * Holds a photo row for display and works out its taken date as text once, at construction.
 */
package com.ixralix.peacockgallery.db;

import android.text.format.DateFormat;

import java.util.Date;

public final class PhotoRecord {
  public long id;
  public String path;
  public String thumbnail;
  public long takenDate;
  public String takenDateText;

  public PhotoRecord(long id, String path, long takenDate, String thumbnail) {
    this.id = id;
    this.path = path;
    this.thumbnail = thumbnail;
    this.takenDate = takenDate;
    // A takenDate of 0 gives empty text. Otherwise it is read as epoch milliseconds and formatted
    // as dd/MM/yyyy HH:mm:ss in the default time zone.
    if (0 == takenDate) {
      this.takenDateText = "";
    } else {
      this.takenDateText = DateFormat.format("dd/MM/yyyy HH:mm:ss", new Date(takenDate)).toString();
    }
  }
}
