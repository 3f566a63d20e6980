/*
 * Copies each distinct query name of the URI, together with its value, into an insertion-ordered
 * map.
 */
package com.pelvalia.util;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the query of a layer URI ("layar://NAME?key=value&...") into the parameters a session
 * starts with.
 */
public class UriQueryParser {

    /**
     * Decoded names to decoded values, in the order of the query; a repeated name keeps its first
     * value.
     */
    public static Map<String, String> parse(Uri uri) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter gives the decoded value for the name; a URI with no query yields
            // an empty map.
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
