/*
 * Turns one POI JSON object into a POI, or into a GeoPOI when the anchor has a geolocation key.
 * parsePoi reads the anchor, then calls fillPoi for the shared fields and resolveBiwStyle for the
 * biw style. fillPoi catches each JSONException, logs it and returns null, and parsePoi passes
 * that null on, so one bad POI is dropped instead of failing the caller. Anchor errors are thrown
 * instead. The layer decides whether a geo action is added to a GeoPOI.
 */
package com.pelvalia.data;

import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.core.anim.Animations;
import com.pelvalia.core.content.MediaType;
import com.pelvalia.data.layer.Layer20;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for creating POI objects from JSONObjects.
 */
public class PoiParser {

   public static final String TAG = PoiParser.class.getSimpleName();

   /**
    * Parses a POI JSON Object and returns the corresponding POI object, or null if fillPoi finds
    * the data malformed.
    */
   public static POI parsePoi(Layer20 layer, JSONObject obj, String defaultBiwStyle) throws JSONException {
      POI poi = null;

      JSONObject anchor = obj.getJSONObject("anchor");

      if (anchor == null) {
         throw new JSONException("Can't find anchor type");
      }

      // A null result from Anchor.fromJson is thrown as malformed data, unlike errors inside
      // fillPoi, which become a null result.
      Anchor parsedAnchor = Anchor.fromJson(anchor);
      if (parsedAnchor == null) {
         throw new JSONException("Anchor type is malformed");
      }

      if (anchor.has("geolocation")) {
         GeoPOI geoPoi = new GeoPOI();
         geoPoi.anchor = parsedAnchor;
         // the altitude is read from the geolocation, or from the anchor if the geolocation is not an object
         JSONObject geoloc = anchor;
         try {
            geoloc = anchor.getJSONObject("geolocation");
            // optDouble without a fallback yields NaN for a missing or non-numeric lat or lon, and
            // the float cast keeps it as NaN.
            geoPoi.mapX = (float) geoloc.optDouble("lat");
            geoPoi.mapY = (float) geoloc.optDouble("lon");
         } catch (JSONException e) {
            // keep the default coordinates
         }
         if (fillPoi(layer, obj, geoPoi) == null) {
            return null;
         }
         resolveBiwStyle(obj, geoPoi, defaultBiwStyle);
         // This runs after fillPoi, so an altitude in the geolocation replaces a top-level alt
         // that fillPoi already stored.
         if (!geoloc.isNull("alt")) { 
            geoPoi.hasAltitude = true;
            geoPoi.altitude = (float) geoloc.optDouble("alt");
         }
         poi = geoPoi;
      } else {
         // anchor without geolocation
         poi = new POI();
         if (fillPoi(layer, obj, poi) == null) {
            return null;
         }
         resolveBiwStyle(obj, poi, defaultBiwStyle);
         poi.anchor = parsedAnchor;
         // A POI on a reference image carries that image's key.
         if (parsedAnchor instanceof AnchorReferenceImage) {
            poi.imageKeys = new String[] { ((AnchorReferenceImage) parsedAnchor).getReferenceImage() };
         }
      }

      return poi;
   }

   private static void setBiwStyle(final String style, POI poi) {
      // Any style other than these two leaves collapsedBiw unchanged.
      if (style.equals("collapsed")) {
         poi.collapsedBiw = true;
      } else if (style.equals("classic")) {
         poi.collapsedBiw = false;
      }
   }

   private static void resolveBiwStyle(final JSONObject obj, POI poi, String defaultBiwStyle)  {
      // A non-empty biwStyle on the POI wins over the default. The default applies only when
      // biwStyle is null or empty, and anchorType 4 forces the collapsed style only when there is
      // no default.
      if (!obj.isNull("biwStyle")) {
         final String style = obj.optString("biwStyle");
         if (!TextUtils.isEmpty(style)) {
            setBiwStyle(style, poi);
            return;
         }
      }

      if (defaultBiwStyle != null) {
         setBiwStyle(defaultBiwStyle, poi);
      } else if (poi.anchorType == 4) {
         poi.collapsedBiw = true;
      }
   }
   
   /**
    * Parses a POI JSON Object and fills the POI object. Returns null if the data is malformed.
    */
   private static POI fillPoi(Layer20 layer, JSONObject poiData, POI poi) {

      try {

         // Either id or poiId must be present; if neither is, getString throws and the POI is
         // dropped.
         if (poiData.has("id")) {
            poi.id = poiData.getString("id");
         } else {
            poi.id = poiData.getString("poiId");
         }

         JSONObject text = poiData.optJSONObject("text");
         if (text != null) {
            // When a text object exists its title is required, while footnote and description stay
            // optional.
            poi.title = text.getString("title");
            if (!text.isNull("footnote")) {
               poi.footnote = text.getString("footnote");
            }
            if (!text.isNull("description")) {
               poi.description = text.getString("description");
            }
         }

         if (!poiData.isNull("icon")) {
            JSONObject img = poiData.getJSONObject("icon");
            // A top-level type read later in this method replaces this value.
            poi.type = img.optInt("type");
            if (!img.isNull("url")) {
               poi.iconUrl = img.getString("url");
            }
         }

         if (!poiData.isNull("object")) {
            JSONObject obj = poiData.getJSONObject("object");
            poi.content = new POI.POIObject();
            if (!obj.isNull("url")) {
               poi.content.url = obj.optString("url");
            }
            if (!obj.isNull("reducedURL")) {
               poi.content.reducedUrl = obj.optString("reducedURL");
            }
            if (!obj.isNull("previewImage")) {
               poi.content.previewImage = obj.optString("previewImage");
            }

            poi.content.size = (float) obj.optDouble("size", 1.0F);
            poi.objectType = 2; // by default we assume image type
            poi.content.contentType = obj.optString("contentType", null);
            // A MIME type that maps to MODEL gives 3 and one that maps to ICON gives 1. IMAGE,
            // VIDEO, HTML, GIF, an unmapped type or a missing contentType keep 2.
            if (poi.content.contentType != null) {
               MediaType mediaType = MediaType.fromMimeType(poi.content.contentType);
               if (mediaType != null) {
                  switch (mediaType) {
                     case MODEL:
                        poi.objectType = 3;
                        break;
                     case IMAGE:
                     case VIDEO:
                     case HTML:
                     case GIF:
                        poi.objectType = 2;
                        break;
                     case ICON:
                        poi.objectType = 1;
                        break;
                  }
               }
            }

            if (obj.has("viewport")) {
               JSONObject viewport = obj.getJSONObject("viewport");
               poi.content.viewport = new POI.Viewport();
               // Once a viewport object exists, width and height are required; the three flags
               // fall back to whatever the new Viewport already holds.
               poi.content.viewport.width = viewport.getInt("width");
               poi.content.viewport.height = viewport.getInt("height");
               poi.content.viewport.zoomEnabled = viewport.optBoolean("scalable", poi.content.viewport.zoomEnabled);
               poi.content.viewport.scrollbarsEnabled = viewport.optBoolean("scrollable", poi.content.viewport.scrollbarsEnabled);
               poi.content.viewport.interactive = viewport.optBoolean("interactive", poi.content.viewport.interactive);
            }

            if (obj.has("override")) {
               // A malformed override throws JSONException and drops the POI like any other error
               // here.
               poi.content.materials = MaterialList.fromJson(obj.getJSONObject("override"));
            }
         }

         if (!poiData.isNull("transform")) {
            poi.transform = Transform.fromJson(poiData.getJSONObject("transform"));
         }

         if (!poiData.isNull("type")) {
            poi.type = poiData.getInt("type");
         }

         // For a GeoPOI this value can be replaced by the geolocation altitude that parsePoi reads
         // afterwards.
         if (!poiData.isNull("alt")) {
            poi.hasAltitude = true;
            poi.altitude = (float) poiData.getDouble("alt");
         }

         if (!poiData.isNull("relativeAlt")) {
            poi.hasRelativeAltitude = true;
            poi.relativeAltitude = (float) poiData.getDouble("relativeAlt");
         }

         if (!poiData.isNull("imageURL")) {
            poi.imageUrl = poiData.getString("imageURL").trim();
         }

         // An imageURL that is the word null after trimming is treated as no image.
         if ("null".equals(poi.imageUrl)) {
            poi.imageUrl = null;
         }

         JSONArray actions = poiData.optJSONArray("actions");
         // Without an actions array, a GeoPOI gets only the layer's geo action, when the layer has
         // one and does not hide it. Every other case gets an empty array, not null.
         if (actions == null) {
            if (!layer.isGeoActionHidden() && layer.hasGeoAction()) {
               if (poi instanceof GeoPOI) {
                  poi.actions = new Action[] { ActionFactory.fromPoi((GeoPOI) poi) };
               } else {
                  poi.actions = new Action[0];
               }
            } else {
               poi.actions = new Action[0];
            }
         } else {
            ArrayList<Action> actionList = new ArrayList<Action>(actions.length());
            for (int i = 0; i < actions.length(); i++) {
               // Entries that Action.fromJson turns into null are skipped, so the final array can
               // be shorter than the JSON array.
               Action action = Action.fromJson(actions.getJSONObject(i));
               if (action != null) {
                  actionList.add(action);
               }
            }

            // The geo action is appended after the parsed ones, so when present it comes last.
            if (!layer.isGeoActionHidden() && layer.hasGeoAction() && poi instanceof GeoPOI) {
               actionList.add(ActionFactory.fromPoi((GeoPOI) poi));
            }

            poi.actions = new Action[actionList.size()];
            actionList.toArray(poi.actions);
         }

         poi.inFocus = poiData.optBoolean("inFocus", false);

         // Both flags default to true when absent, unlike inFocus, which defaults to false.
         poi.showSmallBiw = poiData.optBoolean("showSmallBiw", true);
         poi.showBiwOnClick = poiData.optBoolean("showBiwOnClick", true);

         poi.animations = Animations.fromJson(poiData.optJSONObject("animations"));

      } catch (JSONException e) {
         // Any JSON error above discards the partly filled POI, along with every field already
         // set.
         Log.e(TAG, "JSONException:", e);
         poi = null;
      }

      return poi;
   }
}
