/*
 * Holds one action's url, label, content type and parameter list. fromJson builds it from JSON
 * through ActionFactory.create, and it travels between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order: url, label,
 * contentType, params.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An action of a POI or a layer: a url with a label and a content type; ActionFactory decides its
 * {@link ActionType}.
 */
public class Action implements Parcelable {
	public String url;

	public String label;

	// Never null, since ActionFactory.getActionType reads it; empty means no declared type.
	public String contentType = "";

	// JSON array of the names of the parameters sent with the action, as LocaleParams.resolveParams reads it.
	public String params;

	public Action() {
	}

	/**
	 * Reads an action: "uri" (required), "label", "contentType" and "params". The url is normalized
	 * by ActionFactory.create.
	 * 
	 * @return the action, or null when it has no uri.
	 */
	public static Action fromJson(JSONObject json) {
		// optString with a null fallback gives null for a missing key, so the check rejects both a
		// missing and an empty uri. For example, {"label":"Go"} returns null, and Layer20.fromJson
		// then skips that entry.
		String uri = json.optString("uri", null);
		if (uri == null || uri.length() == 0) {
			return null;
		}
		// The factory creates the instance, so url and contentType are set there; only label and
		// params are filled in here.
		Action action = ActionFactory.create(json.optString("contentType", ""), uri);
		action.label = json.optString("label", null);
		JSONArray params = json.optJSONArray("params");
		if (params != null) {
			// params stays null when the key is missing or is not an array; an array is kept as
			// its JSON text.
			action.params = params.toString();
		}
		return action;
	}

	public String getUrl() {
		return url;
	}

	public String getContentType() {
		return contentType;
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(label);
		dest.writeString(contentType);
		dest.writeString(params);
	}

	/**
	 * Used by CREATOR. It reads the four strings in the order writeToParcel wrote them, so a
	 * change on one side must be mirrored on the other.
	 */
	Action(Parcel in) {
		url = in.readString();
		label = in.readString();
		contentType = in.readString();
		params = in.readString();
	}

	public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
		@Override
		public Action createFromParcel(Parcel in) {
			return new Action(in);
		}

		@Override
		public Action[] newArray(int size) {
			return new Action[size];
		}
	};
}
