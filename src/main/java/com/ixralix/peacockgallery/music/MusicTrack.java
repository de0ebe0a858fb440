/*
 * Copies one track's raw audio and credits image through ResourceExtractor, then records paths
 * built from StoragePaths.getInternalFilesDir plus the prefix, along with the track length. If
 * either copy fails, the constructor returns early with enabled false and both paths null, so
 * enabled must be checked before use.
 */
package com.ixralix.peacockgallery.music;

import android.content.Context;

import com.ixralix.peacockgallery.App;
import com.ixralix.peacockgallery.resources.ResourceExtractor;
import com.ixralix.peacockgallery.util.StoragePaths;

public final class MusicTrack {
  public boolean enabled = false;
  public String musicPath;
  public String creditsPath;
  public int length;

  public MusicTrack(int length, String pathPrefix, int musicId, int creditId) {
    Context c = App.getContext();
    if (false == ResourceExtractor.copyRawResource(App.getContext(), musicId, ".aac")) {
      return;
    }

    if (false == ResourceExtractor.copyRawResource(App.getContext(), creditId, ".png")) {
      return;
    }

    musicPath = StoragePaths.getInternalFilesDir(c) + pathPrefix + "music.aac";
    creditsPath = StoragePaths.getInternalFilesDir(c) + pathPrefix + "credits.png";
    this.length = length;
    enabled = true;

  }
}
