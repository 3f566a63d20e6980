/*
 * Holds one layer's description, which fromJson parses from JSON and which travels between Android
 * components as a Parcelable. After fromJson or a parcel read, the LayerFilter holds the very list
 * and Bundle in filterOptions and filterExtras, so edits through either reference are seen by
 * both. writeToParcel writes the filter's current values, options, extras and changed flag. The
 * Parcel constructor rebuilds the filter from these and wires it back to the new filterOptions and
 * filterExtras. Both sides must keep the same order.
 */
package com.pelvalia.data.layer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.data.Action;
import com.pelvalia.data.Filter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A layer as its document's "layer" object describes it: names, links, request params, contexts,
 * geo action flags, filters and layer actions.
 */
public class Layer20 implements Parcelable {
	private String id;
	private String name;
	private String title;
	private String iconUrl;
	private String url;
	private String description;
	private String imageUrl;
	private String biwStyle;
	private String jsonParams;
	private boolean geoAction;
	private boolean geoActionHidden;
	private ArrayList<Action> actions = new ArrayList<Action>();
	/**
	 * Starts as a separate empty filter with its own list and Bundle; only fromJson and the Parcel
	 * constructor wire it to filterOptions and filterExtras.
	 */
	private LayerFilter filter = new LayerFilter();

	/**
	 * Never null: empty until fromJson or a parcel read replaces it.
	 */
	public LayerContext[] contexts = new LayerContext[0];

	// The filters on offer and the settings screen's extras, as handed to getFilter() on restore.
	public ArrayList<Filter> filterOptions = new ArrayList<Filter>();
	public Bundle filterExtras = new Bundle();

	public Layer20() {
	}

	/**
	 * Reads a layer object: "name" (required), "id" (the name when absent), "title", "iconUrl",
	 * "websiteUrl", "description", "imageUrl", "biwStyle" (the POIs' default), "params" (array of
	 * parameter names), "contexts" (array of {"name"}), "geoAction", "geoActionHidden", "filters"
	 * (array of {"type", "name", ...}), "filterValues" (object of name to value) and "actions".
	 */
	public static Layer20 fromJson(JSONObject json) throws JSONException {
		Layer20 layer = new Layer20();
		layer.name = json.getString("name");
		// getString above throws JSONException when name is missing. A missing id falls back to
		// the name, so id is set after every successful parse.
		layer.id = json.optString("id", layer.name);
		layer.title = json.optString("title", null);
		layer.iconUrl = json.optString("iconUrl", null);
		layer.url = json.optString("websiteUrl", null);
		layer.description = json.optString("description", null);
		layer.imageUrl = json.optString("imageUrl", null);
		layer.biwStyle = json.optString("biwStyle", null);
		JSONArray params = json.optJSONArray("params");
		if (params != null) {
			// Kept as JSON text; null when the key is missing or is not an array.
			layer.jsonParams = params.toString();
		}
		JSONArray contexts = json.optJSONArray("contexts");
		if (contexts != null) {
			// Replaced only when the key is present; otherwise the empty default array stays.
			layer.contexts = new LayerContext[contexts.length()];
			for (int i = 0; i < contexts.length(); i++) {
				// Each entry must be an object with a name, or getJSONObject or getString throws
				// and the whole parse fails.
				layer.contexts[i] = new LayerContext(contexts.getJSONObject(i).getString("name"));
			}
		}
		layer.geoAction = json.optBoolean("geoAction", false);
		layer.geoActionHidden = json.optBoolean("geoActionHidden", false);
		JSONArray filters = json.optJSONArray("filters");
		if (filters != null) {
			for (int i = 0; i < filters.length(); i++) {
				JSONObject jsonFilter = filters.getJSONObject(i);
				// An entry without a type throws. The whole entry object becomes params, which is
				// where LayerFilter.nameOf looks for the name.
				Filter filter = new Filter(jsonFilter.getString("type"));
				filter.params = jsonFilter;
				layer.filterOptions.add(filter);
			}
		}
		JSONObject values = json.optJSONObject("filterValues");
		if (values != null) {
			JSONArray names = values.names();
			// names() returns null for an empty object, hence the null test in the loop condition.
			for (int i = 0; names != null && i < names.length(); i++) {
				// getString turns non-string values into text, so for example {"radius":500}
				// stores "500".
				layer.filter.getValues().put(names.getString(i), values.getString(names.getString(i)));
			}
		}
		// From here on, the filter and the public fields share one list and one Bundle.
		layer.filter.setOptions(layer.filterOptions).setExtras(layer.filterExtras);
		JSONArray actions = json.optJSONArray("actions");
		if (actions != null) {
			for (int i = 0; i < actions.length(); i++) {
				// Entries without a uri come back as null and are dropped, so the list holds only
				// non-null actions.
				Action action = Action.fromJson(actions.getJSONObject(i));
				if (action != null) {
					layer.actions.add(action);
				}
			}
		}
		return layer;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/** The layer's website. */
	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/** The default biwStyle of the layer's POIs, null when none. */
	public String getBiwStyle() {
		return biwStyle;
	}

	/** JSON array of the names of the parameters that go with the layer's requests. */
	public String getJsonParams() {
		return jsonParams;
	}

	public boolean hasGeoAction() {
		return geoAction;
	}

	public boolean isGeoActionHidden() {
		return geoActionHidden;
	}

	/**
	 * Returns the live list, so edits by the caller change this layer and what it parcels.
	 */
	public ArrayList<Action> getActions() {
		return actions;
	}

	public LayerFilter getFilter() {
		return filter;
	}

	/**
	 * The filter's live map; edits to it change what is sent and what is parcelled.
	 */
	public HashMap<String, String> getFilterValues() {
		return filter.getValues();
	}

	public boolean hasFilters() {
		// Reads the filter's own list, which after fromJson or a parcel read is filterOptions
		// itself.
		return !filter.getOptions().isEmpty();
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The filter is written in its current state; filterOptions and filterExtras are read back
	 * from it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(title);
		dest.writeString(iconUrl);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(imageUrl);
		dest.writeString(biwStyle);
		dest.writeString(jsonParams);
		// Only the context names are parcelled; the Parcel constructor rebuilds the LayerContext
		// objects from them.
		String[] contextNames = new String[contexts.length];
		for (int i = 0; i < contexts.length; i++) {
			contextNames[i] = contexts[i].name;
		}
		dest.writeStringArray(contextNames);
		// Three flags by position, geoAction, geoActionHidden and the filter's changed flag, which
		// the constructor reads back at indices 0..2.
		dest.writeBooleanArray(new boolean[] { geoAction, geoActionHidden, filter.isChanged() });
		dest.writeMap(filter.getValues());
		dest.writeTypedList(filter.getOptions());
		dest.writeBundle(filter.getExtras());
		dest.writeTypedList(actions);
	}

	Layer20(Parcel in) {
		id = in.readString();
		name = in.readString();
		title = in.readString();
		iconUrl = in.readString();
		url = in.readString();
		description = in.readString();
		imageUrl = in.readString();
		biwStyle = in.readString();
		jsonParams = in.readString();
		String[] contextNames = in.createStringArray();
		contexts = new LayerContext[contextNames.length];
		for (int i = 0; i < contextNames.length; i++) {
			contexts[i] = new LayerContext(contextNames[i]);
		}
		// The length must match the three written, because readBooleanArray fails on any other
		// length.
		boolean[] flags = new boolean[3];
		in.readBooleanArray(flags);
		geoAction = flags[0];
		geoActionHidden = flags[1];
		HashMap<String, String> values = new HashMap<String, String>();
		// The values go into a fresh map, which replaces the filter's default map below.
		in.readMap(values, String.class.getClassLoader());
		in.readTypedList(filterOptions, Filter.CREATOR);
		filterExtras = in.readBundle(getClass().getClassLoader());
		in.readTypedList(actions, Action.CREATOR);
		// Runs last, after every part has been read. The filter then points at the same
		// filterOptions list and filterExtras Bundle as the fields, and keeps the changed flag it
		// had when written.
		filter.setValues(values).setOptions(filterOptions).setExtras(filterExtras).setChanged(flags[2]);
	}

	public static final Parcelable.Creator<Layer20> CREATOR = new Parcelable.Creator<Layer20>() {
		@Override
		public Layer20 createFromParcel(Parcel in) {
			return new Layer20(in);
		}

		@Override
		public Layer20[] newArray(int size) {
			return new Layer20[size];
		}
	};
}
