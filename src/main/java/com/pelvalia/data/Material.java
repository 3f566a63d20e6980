/*
 * Builds a model material from a JSON object. Each optional value stays null when its key is
 * absent, so callers can tell "not set" apart from a default. When blending is not given, fromJson
 * works it out from the opacity and from the alpha of the three colors. equals compares all nine
 * fields null-safely, so two parsed materials can be matched field by field.
 */
package com.pelvalia.data;

import android.graphics.Color;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Material settings of a POI model, parsed from JSON.
 */
public class Material {

    public String materialId;
    public Texture texture;

    public String diffuseColor;
    public String ambientColor;
    public String specularColor;

    public Float shininess;
    public Boolean useBlending;
    public Boolean useLighting;
    public Float opacity;

    public static Material fromJson(final JSONObject json) throws JSONException {
        final Material material = new Material();
        // optString without a fallback does not return null here, so a missing key gives an empty
        // id rather than null.
        material.materialId = json.optString("materialId");
        // A missing or non-object texture entry passes null, which Texture.fromJson turns into a
        // null texture; a texture object without url or contentType throws.
        material.texture = Texture.fromJson(json.optJSONObject("texture"));
        material.diffuseColor = json.optString("diffuseColor", null);
        material.ambientColor = json.optString("ambientColor", null);
        material.specularColor = json.optString("specularColor", null);
        // The boxed fields stay null when their key is absent; a value that is present but not
        // numeric or boolean makes the getter throw and ends the whole parse.
        if (json.has("shininess")) {
            material.shininess = (float) json.getDouble("shininess");
        }
        if (json.has("useBlending")) {
            material.useBlending = json.getBoolean("useBlending");
        }
        if (json.has("useLighting")) {
            material.useLighting = json.getBoolean("useLighting");
        }
        if (json.has("opacity")) {
            material.opacity = (float) json.getDouble("opacity");
        }

        // Blending is switched on when opacity is below 1 or when any color is not fully opaque.
        // Color.alpha returns 0 to 255, so "#80FF0000" enables blending, while "#FFFF0000" does
        // not.
        if (material.useBlending == null) {
            // resolve if not provided
            boolean useBlending = false;
            // Opacity is checked first, so an opacity of 0.5 sets blending without parsing any
            // color.
            if (material.opacity != null && material.opacity < 1) {
                useBlending = true;
            }
            // Colors are tried in the order diffuse, ambient, specular, and each is skipped once
            // blending is chosen; a string that Color.parseColor rejects is logged and the next
            // color is still checked.
            if (!useBlending && material.diffuseColor != null) {
                try {
                    int color = Color.parseColor(material.diffuseColor);
                    useBlending = Color.alpha(color) < 255;
                } catch (IllegalArgumentException e) {
                    Log.e(MaterialList.TAG, "Failed to parse color", e);
                }
            }
            if (!useBlending && material.ambientColor != null) {
                try {
                    int color = Color.parseColor(material.ambientColor);
                    useBlending = Color.alpha(color) < 255;
                } catch (IllegalArgumentException e) {
                    Log.e(MaterialList.TAG, "Failed to parse color", e);
                }
            }
            if (!useBlending && material.specularColor != null) {
                try {
                    int color = Color.parseColor(material.specularColor);
                    useBlending = Color.alpha(color) < 255;
                } catch (IllegalArgumentException e) {
                    Log.e(MaterialList.TAG, "Failed to parse color", e);
                }
            }
            // Only a true result is stored, so when nothing calls for blending the field stays
            // null rather than false.
            if (useBlending) {
                material.useBlending = true;
            }
        }

        return material;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Material) {
            Material other = (Material) o;
            // Textures are compared through Texture.equals, so two materials whose textures differ
            // only in their repeat flags count as equal.
            return MaterialList.equalsNullSafe(materialId, other.materialId)
                    && MaterialList.equalsNullSafe(texture, other.texture)
                    && MaterialList.equalsNullSafe(diffuseColor, other.diffuseColor)
                    && MaterialList.equalsNullSafe(ambientColor, other.ambientColor)
                    && MaterialList.equalsNullSafe(specularColor, other.specularColor)
                    && MaterialList.equalsNullSafe(shininess, other.shininess)
                    && MaterialList.equalsNullSafe(useBlending, other.useBlending)
                    && MaterialList.equalsNullSafe(useLighting, other.useLighting)
                    && MaterialList.equalsNullSafe(opacity, other.opacity);
        }
        return false;
    }

}
