/*
 * Keeps the POI locations by id, the user's location and the facing (sensor heading plus azimuth).
 * It turns them into blip offsets on demand. getBlip reads every input afresh on each call, so
 * nothing has to be recomputed when a location or the heading changes. The highlighted POI is kept
 * as an id plus a separate on/off flag.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.MotionEvent;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.player.R;
import com.pelvalia.player.rendering.ImageTexture;

import java.util.HashMap;
import java.util.Map;

/**
 * The radar: the geolocated POIs as blips around the user, turned with the device's heading,
 * on the radar art. The farthest POI sits on the rim.
 */
public class RadarRenderable implements Renderable {

    private final ImageTexture background;

    private final Map<String, Location> locations = new HashMap<String, Location>();

    private Location location;

    /**
     * These are the full width and height of the radar; blips reach at most half of each from the
     * centre.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;

    /**
     * Added to the sensor's heading, in degrees.
     */
    private float azimuth;

    /**
     * Heading of the camera in degrees clockwise from north.
     */
    private float heading;

    private String highlightedId;
    private boolean highlighted;

    public RadarRenderable(Context context, GenericShaderManager shaderManager) {
        background = new ImageTexture(BitmapFactory.decodeResource(context.getResources(), R.drawable.layar_radar));
    }

    public void putLocation(String id, Location location) {
        locations.put(id, location);
    }

    public void removeLocation(String id) {
        locations.remove(id);
    }

    /**
     * The user's location, the centre of the radar.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Size of the radar, in pixels.
     */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    /**
     * Takes the heading from the device rotation (see RelativePositionListener): the direction
     * the camera (the device's -z axis) points at, on the ground.
     */
    public void setRelativePosition(float[] rotation) {
        // Indices 2 and 6 of the row-major rotation are the east and north parts of the device's z
        // axis, and negating them gives the -z axis. atan2(east, north) is then clockwise from
        // north, in -180..180. Example: a camera facing east gives (1, 0), and atan2(1, 0) = 90°.
        heading = (float) Math.toDegrees(Math.atan2(-rotation[2], -rotation[6]));
    }

    public void highlight(String id) {
        highlightedId = id;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * The highlighted POI's id, or null when none is highlighted.
     */
    public String getHighlighted() {
        // The id is kept while the flag is off, so turning the flag on again brings back the same
        // POI.
        return highlighted ? highlightedId : null;
    }

    /**
     * Where the POI's blip is, in pixels from the radar's centre (x right, y ahead); null
     * without the POI's or the user's location.
     */
    public float[] getBlip(String id) {
        Location poiLocation = locations.get(id);
        if (poiLocation == null || location == null) {
            return null;
        }
        // The farthest POI sets the range, and it is scanned on every call, so adding or removing
        // a POI rescales every blip.
        float range = 0;
        float[] results = new float[2];
        for (Location l : locations.values()) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), l.getLatitude(), l.getLongitude(), results);
            range = Math.max(range, results[0]);
        }
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), poiLocation.getLatitude(), poiLocation.getLongitude(), results);
        // results[0] is the distance in metres and results[1] the initial bearing in degrees. When
        // every POI sits at the user's spot the range is 0, and the blip stays at the centre.
        float distance = range > 0 ? results[0] / range : 0;
        double angle = Math.toRadians(results[1] - heading - azimuth);
        // Example: a POI 500 m away at bearing 90°, the farthest 1000 m, heading and azimuth 0,
        // scale 100 x 100. That gives distance 0.5 and angle 90°, so the blip is at (25, 0),
        // halfway to the right edge.
        return new float[] {(float) Math.sin(angle) * distance * scaleX / 2, (float) Math.cos(angle) * distance * scaleY / 2};
    }

    @Override
    public boolean handleTouch(MotionEvent event, PickResult result) {
        return false;
    }

    @Override
    public boolean isTouchSupported() {
        return false;
    }

    /**
     * The art stays in its texture; the renderer uploads it again.
     */
    @Override
    public void reset() {
    }
}
