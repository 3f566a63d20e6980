/*
 * Builds log tags from class names: a 30-character simple name is cut to its first 23 characters,
 * and shorter names pass unchanged.
 */
package com.pelvalia.util;

/**
 * Makes the Android log tag of a class: its simple name, cut to the 23 characters a tag may have.
 */
public class LogTagFactory {

    private static final int MAX_TAG_LENGTH = 23;

    public static String getTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }
}
