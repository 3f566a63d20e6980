/*
 * Static helpers for small geographic offsets on a spherical Earth, distance text in the units
 * chosen by the shared mutable unit field, boolean packing into Parcels, and local-time
 * construction. Offsets turn meters into degrees by dividing by the equatorial radius, and
 * formatDistance truncates rather than rounds at every step.
 */
package com.pelvalia.util;

import android.os.Parcel;
import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * geolocation utils
 */
public class GeoUtils {

    private static final String tag = LogTagFactory.getTag(GeoUtils.class);

    private static final float EARTH_RADIUS_METERS = 6378137f;

    public static DistanceUnit unit = DistanceUnit.METRIC;

    // 57.29577951308232 converts radians to degrees
    public static float offsetLatitude(float lat, float offsetMeters) {
        return (float) (lat + 57.29577951308232 * (offsetMeters / EARTH_RADIUS_METERS));
    }

    /**
     * A degree of longitude shrinks by cos(lat), so the same meter offset spans more longitude
     * away from the equator; at latitude 60 the result is twice the latitude offset.
     */
    public static float offsetLongitude(float lat, float lon, float offsetMeters) {
        return (float) (lon + 57.29577951308232 * (offsetMeters / EARTH_RADIUS_METERS) / Math.cos(Math.toRadians(lat)));
    }

    /**
     * Time months are zero-based, so 7 is the eighth month; normalize(true) recomputes the fields
     * while ignoring daylight saving.
     */
    public static long getReferenceTime() {
        Time ts = newLocalTime();
        ts.set(0);
        ts.year = 2009;
        ts.month = 7;
        ts.monthDay = 6;
        ts.normalize(true);
        return ts.toMillis(true);
    }

    public static CharSequence replaceDistance(String text, int distance) {
        return text == null ? "" : text.replace("%distance%", "" + formatDistance(distance));
    }

    public static String formatDistance(int distance) {
        String formattedDistance;
        if (unit == DistanceUnit.METRIC) {
            if (distance < 1000) {
                formattedDistance = "" + distance + "m";
            } else if (distance < 10000) {
                // Example: 2345 gives 2345/1000 = 2 and (2345/100) % 10 = 3, so "2.3km"; 2399 also
                // gives "2.3km".
                formattedDistance = "" + (distance / 1000) + "." + ((distance / 100) % 10) + "km";
            } else {
                formattedDistance = "" + (distance / 1000) + "km";
            }
        } else {
            // 1609.344 is meters per international mile.
            float miles = distance / 1609.344f;
            if (miles < .1) {
                formattedDistance = "" + (int) (miles * 5280) + "ft";
            } else if (miles < 1f) {
                int hundredthsOfMiles = (int) (miles * 100);
                // Example: 1000 m is about 0.621 miles, so hundredths is 62 and the text is
                // "0.62mi".
                formattedDistance = "" + (hundredthsOfMiles / 100) + "." + (hundredthsOfMiles % 100) + "mi";
            } else if (miles < 10) {
                int tenthsOfMiles = (int) (miles * 10);
                formattedDistance = "" + (tenthsOfMiles / 10) + "." + (tenthsOfMiles % 10) + "mi";
            } else {
                formattedDistance = "" + (int) miles + "mi";
            }
        }
        return formattedDistance;
    }

    public static void writeBoolean(Parcel parcel, boolean aBoolean) {
        parcel.writeByte((byte) (aBoolean ? 1 : 0));
    }

    public static boolean isValidRange(int lower, int upper) {
        // Accepts empty ranges where lower equals upper, such as (3, 3), and rejects any negative
        // lower bound.
        return upper - lower >= 0 && lower >= 0;
    }

    public static boolean readBoolean(Parcel parcel) {
        // Any positive byte reads as true, matching the 1 or 0 that writeBoolean writes; it must
        // be read at the position writeBoolean wrote.
        return parcel.readByte() > 0;
    }

    public static Time newLocalTime() {
        // The default zone's ID makes the returned Time use local fields.
        TimeZone defaultTimeZone = Calendar.getInstance().getTimeZone();
        return new Time(defaultTimeZone.getID());
    }

}
