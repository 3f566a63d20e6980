package com.pelvalia.data;

import android.content.Intent;
import android.net.Uri;

import com.pelvalia.player.R;
import com.pelvalia.util.AppContextHolder;

public class ActionFactory {
	/**
	 * Creates an action from the data url of an intent.
	 */
	public static Action fromIntent( Intent intent ){
		Action action = new Action();
		// Expects an intent carrying a data URI. The url is taken as is, without normalize.
		action.url = intent.getData().toString();
		return action;
	}

	/**
	 * Creates a "directions to" action pointing at the scaled location of a
	 * geolocated POI.
	 */
	public static Action fromPoi( GeoPOI poi ) {
		Action action = new Action();
		// Uses the transform-offset position, not the raw mapX/mapY.
		action.url  = "geo:0,0?q=" + poi.getScaledX() + "," + poi.getScaledY();
		action.label = AppContextHolder.getInstance().getContext().getString( R.string.poi_action_directions );
		return action;
	}

	/**
	 * Creates an action
	 * 
	 * @param contentType
	 * @param uri
	 * @return
	 */
	public static Action create( String contentType, String uri ) {
		Action action = new Action();
		action.contentType = contentType;
		action.url = uri;

		// Internal content types are rewritten here, before getActionType sees them.
		normalize( action );

		return action;
	}

	/**
	 * Determines the type of the action based on its url and content type.
	 * 
	 * @return The {@link ActionType}
	 */
	public static ActionType getActionType(Action action) {
		Uri uri = Uri.parse( action.getUrl() );
		String scheme = uri.getScheme();

		String contentType = action.getContentType();

		// Content type is checked first, so an "audio/..." action is AUDIO whatever its scheme.
		// The content type must not be null.
		if (contentType.startsWith("audio")) {
			return ActionType.AUDIO;
		} else if (contentType.startsWith("video")) {
			return ActionType.VIDEO;
		} else if ("ar".equalsIgnoreCase(scheme) || "sar".equalsIgnoreCase(scheme)) {
			return ActionType.AR;
		} else if ("layar".equalsIgnoreCase(scheme)) {
			return ActionType.LAYAR;
		} else if ("layarshare".equalsIgnoreCase(scheme)) {
			return ActionType.SHARE;
		} else if (contentType.equals("application/vnd.layar.async")) {
			return ActionType.ASYNC;
		} else if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			// The vendor's /open/ links count as LAYAR regardless of content type.
			if( uri.getHost().equals( "m.vendor.example" ) && uri.getPath().startsWith( "/open/" ) ) {
				return ActionType.LAYAR;
			} else if( contentType.equalsIgnoreCase("text/html")) {
				return ActionType.LINK;
			}
		}
		if (contentType.equals("text/vcard")) {
			return ActionType.VCARD;
		}
		return ActionType.CUSTOM;
	}

	/**
	 * Normalizes internal links
	 * 
	 * 1) "http://{host}/open/{id}" => "{scheme}://{id}" 2) "audio://{id}" =>
	 * "http://{id}", "audio/mp3" 3) "video://{id}" => "http://{id}", "video/mp4"
	 */
	public static void normalize(Action action) {
		if ("application/vnd.layar.internal".equals(action.contentType)) {
			String scheme = Uri.parse( action.getUrl() ).getScheme();
			if ("audio".equalsIgnoreCase(scheme)) {
				action.contentType = "audio/mp3";
				action.url = action.url.replaceFirst(scheme, "http");
			} else if ("video".equalsIgnoreCase(scheme)) {
				action.contentType = "video/mp4";
				action.url = action.url.replaceFirst(scheme, "http");
			} else if (action.url.startsWith("http://m.vendor.example/open/")) {
				// This rewrite keeps the internal content type unchanged.
				action.url = action.url.replace("http://m.vendor.example/open/", "layar://");
			} else if ("http".equalsIgnoreCase(scheme)) {
				// Other http links become text/html, so getActionType yields LINK.
				action.contentType = "text/html";
			}
		}
	}

}
