/*
 * Reads a model texture from JSON, where url and contentType are required and both repeat flags
 * default to false; two textures are equal when their content type and url match.
 */
package com.pelvalia.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The texture to use to apply to the POI model.
 */
public class Texture {

    public String url;
    public String contentType;
    public boolean repeatS;
    public boolean repeatT;

    public static Texture fromJson(final JSONObject json) throws JSONException {
        // A null object, as Material passes when it has no texture entry, gives a null texture
        // instead of an error.
        if (json == null) {
            return null;
        }

        final Texture texture = new Texture();
        texture.url = json.getString("url");
        texture.contentType = json.getString("contentType");
        texture.repeatS = json.optBoolean("repeatS", false);
        texture.repeatT = json.optBoolean("repeatT", false);
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Texture) {
            Texture other = (Texture) o;
            return contentType.equals(other.contentType)
                    && url.equals(other.url);
            // We ignore repeatS and repeatT
        }
        return false;
    }

}
