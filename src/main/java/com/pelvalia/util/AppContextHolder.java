/*
 * Lazily created process-wide singleton shared by the library's classes. setContext must run
 * before getContext or getPreferences are used. The ArConfig and ImageViewLoader are made once
 * with the holder and live as long as it does.
 */
package com.pelvalia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvalia.data.config.ArConfig;

/**
 * Holds the application context and what the library shares with it: its preferences, the AR
 * settings, the image loader and the language of the requests.
 */
public class AppContextHolder {

    private static AppContextHolder instance;

    private Context context;

    private final ArConfig arConfig = new ArConfig();

    private final ImageViewLoader imageLoader = new ImageViewLoader();

    private String language;

    /**
     * Synchronized, so threads calling at the same time share one instance.
     */
    public static synchronized AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getPreferences() {
        // Resolves the default preferences of whatever context was set, on every call.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public ArConfig getArConfig() {
        return arConfig;
    }

    public ImageViewLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * The language sent with requests, as LocaleParams resolved it.
     */
    public void setLanguage(String language) {
        // Stored as given; null is accepted.
        this.language = language;
    }
}
