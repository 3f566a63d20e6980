/*
 * Holds a layer's filter values by name, the filters on offer and an extras Bundle, together with
 * a changed flag. applyUri copies matching query parameters into the values and sets the flag. The
 * setters store the objects they are given by reference and return this, so Layer20 can chain
 * them.
 */
package com.pelvalia.data.layer;

import android.net.Uri;
import android.os.Bundle;

import com.pelvalia.data.Filter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The filter state of a layer: the value of each filter (sent with the POI request under the
 * filter's name), the filters on offer and the extras of the filter settings screen.
 */
public class LayerFilter {
	private HashMap<String, String> values = new HashMap<String, String>();

	private ArrayList<Filter> options = new ArrayList<Filter>();

	private Bundle extras = new Bundle();

	private boolean changed;

	/**
	 * The name a filter's value goes under: its "name", else its type.
	 */
	static String nameOf(Filter filter) {
		// For example, params {"name":"radius"} gives radius, while params without a name, or no
		// params at all, give the type.
		return filter.params != null ? filter.params.optString("name", filter.type) : filter.type;
	}

	/**
	 * Takes the value of each offered filter that the uri names as a query parameter.
	 */
	public void applyUri(Uri uri) {
		for (Filter filter : options) {
			// A parameter present with an empty value counts as set, because getQueryParameter
			// returns null only when the parameter is absent.
			String value = uri.getQueryParameter(nameOf(filter));
			if (value != null) {
				values.put(nameOf(filter), value);
				// applyUri never clears the flag, so a change made earlier stays marked even when
				// this uri matches nothing.
				changed = true;
			}
		}
	}

	public HashMap<String, String> getValues() {
		return values;
	}

	public LayerFilter setValues(HashMap<String, String> values) {
		this.values = values;
		return this;
	}

	public ArrayList<Filter> getOptions() {
		return options;
	}

	public LayerFilter setOptions(ArrayList<Filter> options) {
		this.options = options;
		return this;
	}

	public Bundle getExtras() {
		return extras;
	}

	public LayerFilter setExtras(Bundle extras) {
		this.extras = extras;
		return this;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
