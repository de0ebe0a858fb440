/*
 * Turns a photo into tag texts: the year and month from its taken date, and place names that the
 * platform Geocoder gives for its EXIF GPS position. Both use LocaleUtils' locale. One Geocoder is
 * created on first use and shared by all later calls.
 */
package com.ixralix.peacockgallery.metadata;

import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;

import com.ixralix.peacockgallery.App;
import com.ixralix.peacockgallery.util.LocaleUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public final class PhotoMetadata {
    /**
     * Created with the locale current at first use and kept from then on.
     */
    private static Geocoder geocoder = null;

    /** The year and the month name, in the device's language, of the taken date. */
    public static LinkedList<String> getDateTags(String path) throws IOException {
        LinkedList<String> tags = new LinkedList<>();
        long takenDate = FileUtils.getTakenDate(path);
        // Zero, for example the last-modified time of a missing file, yields no date tags.
        if (0 != takenDate) {
            Date date = new Date(takenDate);
            tags.add(new SimpleDateFormat("yyyy", LocaleUtils.getLocale()).format(date));
            // "LLLL" is the standalone full month name, such as "July" in English.
            tags.add(new SimpleDateFormat("LLLL", LocaleUtils.getLocale()).format(date));
        }
        return tags;
    }

    /** The locality, region and country that the geocoder gives for the EXIF GPS position. */
    public static LinkedList<String> getLocationTags(String path) throws IOException {
        LinkedList<String> tags = new LinkedList<>();
        float[] latLong = new float[2];
        if (new ExifInterface(path).getLatLong(latLong)) {
            if (null == geocoder) {
                geocoder = new Geocoder(App.getContext(), LocaleUtils.getLocale());
            }
            List<Address> addresses;
            try {
                // Asks for at most one address.
                addresses = geocoder.getFromLocation(latLong[0], latLong[1], 1);
            } catch (IOException e) {
                // no geocoder service answered
                return tags;
            }
            if (null != addresses && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                for (String name : new String[]{address.getLocality(), address.getAdminArea(), address.getCountryName()}) {
                    // Empty and repeated names are skipped: locality "Tel Aviv", region "Tel Aviv"
                    // and country "Israel" give two tags.
                    if (null != name && !tags.contains(name)) {
                        tags.add(name);
                    }
                }
            }
        }
        return tags;
    }
}
