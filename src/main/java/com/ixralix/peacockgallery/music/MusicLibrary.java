/*
 * Builds the list of playable tracks at construction. Each candidate MusicTrack tries to extract
 * its audio and credits image, and only tracks whose extraction succeeded are kept. Any exception
 * during loading is swallowed, leaving tracks with whatever was added, possibly nothing.
 */
package com.ixralix.peacockgallery.music;

import com.ixralix.peacockgallery.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the music tracks whose resources could be extracted.
 */
public final class MusicLibrary {
  public ArrayList<MusicTrack> tracks;
  public Random random;

  public MusicLibrary() {
    random = new Random();
    tracks = new ArrayList<>();

    try {
      loadTracks();
    } catch (Exception ignored) {
    }
  }

  private void loadTracks() {
    // Seeding with the clock gives a different random sequence for each construction.
    random.setSeed(System.currentTimeMillis());

    ArrayList<MusicTrack> possibleTracks = new ArrayList<>();
    possibleTracks.add(new MusicTrack(164, "ehrling_all_i_need_", R.raw.ehrling_all_i_need_music, R.raw.ehrling_all_i_need_credits));
    possibleTracks.add(new MusicTrack(178, "ehrling_champagne_ocean_", R.raw.ehrling_champagne_ocean_music, R.raw.ehrling_champagne_ocean_credits));
    possibleTracks.add(new MusicTrack(172, "ehrling_sthlm_sunset_", R.raw.ehrling_sthlm_sunset_music, R.raw.ehrling_sthlm_sunset_credits));

    for (MusicTrack track : possibleTracks) {
      if (track.enabled) {
        tracks.add(track);
      }
    }
  }

}
