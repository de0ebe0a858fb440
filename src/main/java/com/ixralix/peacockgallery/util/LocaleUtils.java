package com.ixralix.peacockgallery.util;

import java.util.Locale;

public final class LocaleUtils {

    /** The locale the app currently runs in. */
    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
