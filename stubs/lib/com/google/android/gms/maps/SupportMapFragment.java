/*
 * Stand-in for the Maps library's SupportMapFragment (com.google.android.gms.maps), which no registry here serves.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support Fragment showing one GoogleMap, which lives as long as the fragment and is drawn in the fragment's view.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        return map.createView(inflater.getContext());
    }

    /** The map, once the fragment's view exists; null before. */
    public GoogleMap getMap() {
        return getView() == null ? null : map;
    }
}
