/*
 * Stand-in for the native tracking engine behind the native methods of
 * com.pelvalia.tracking.TrackingController (the engine's library is not available). A Robolectric
 * shadow: targets are added from image files (read as grey values), an active target is found when
 * a camera frame's Y plane holds those grey values (at scale 1, 2 or 1/2), QR codes are decoded from
 * the Y plane with zxing, and each found target gets a pose computed from its size, where it lies in
 * the frame and the camera's field of view.
 */
package com.pelvalia.tracking;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

@Implements(value = TrackingController.class, isInAndroidSdk = false)
public class ShadowTrackingController {

    /** Mean grey difference per pixel below which a frame region holds a target. */
    private static final int TOLERANCE = 12;
    private static final float[] SCALES = {1f, 2f, 0.5f};
    /** Side of the blocks the first, coarse search compares. */
    private static final int BLOCK = 8;
    private static final String QR_PREFIX = "qr:";

    private static final AtomicLong nextPtr = new AtomicLong(1);
    private static final Map<Long, Tracker> trackers = new HashMap<Long, Tracker>();

    private static class Target {
        int width;
        int height;
        byte[] grey;
        byte[] smoothGrey;
        boolean active = true;
        float[] pose;
        Map<String, float[]> links = new LinkedHashMap<String, float[]>();
    }

    private static class Tracker {
        int cameraWidth;
        int cameraHeight;
        float focal;
        boolean smoothing;
        boolean trackingEnabled = true;
        boolean qrActive;
        final Map<String, Target> targets = new LinkedHashMap<String, Target>();
        final Map<String, String> qrCodes = new HashMap<String, String>();
        final Map<String, float[]> qrPoses = new HashMap<String, float[]>();
        /** Keys detected per frame timestamp, the last few frames. */
        final TreeMap<Long, String[]> frames = new TreeMap<Long, String[]>();
    }

    private static synchronized Tracker tracker(long ptr) {
        return trackers.get(ptr);
    }

    @Implementation
    protected static synchronized long alloc() {
        long ptr = nextPtr.getAndIncrement();
        trackers.put(ptr, new Tracker());
        return ptr;
    }

    @Implementation
    protected static synchronized void delete(long ptr) {
        trackers.remove(ptr);
    }

    @Implementation
    protected static void setCameraMatrix(long ptr, int width, int height, float fovRadians) {
        Tracker t = tracker(ptr);
        t.cameraWidth = width;
        t.cameraHeight = height;
        // focal length in pixels for the horizontal field of view
        t.focal = (float) (width / 2.0 / Math.tan(fovRadians / 2.0));
    }

    @Implementation
    protected static void setImageSmoothing(long ptr, boolean enabled) {
        tracker(ptr).smoothing = enabled;
    }

    @Implementation
    protected static void addTargetFromFile(long ptr, String targetId, String targetPath) {
        BufferedImage image;
        try {
            image = ImageIO.read(new File(targetPath));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            return;
        }
        Target target = new Target();
        target.width = image.getWidth();
        target.height = image.getHeight();
        target.grey = new byte[target.width * target.height];
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                target.grey[y * target.width + x] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
            }
        }
        target.smoothGrey = smooth(target.grey, target.width, target.height);
        tracker(ptr).targets.put(targetId, target);
    }

    @Implementation
    protected static void addTargetLink(long ptr, String targetId, String linkTarget, float[] offsets) {
        Target target = tracker(ptr).targets.get(targetId);
        if (target != null) {
            target.links.put(linkTarget, offsets.clone());
        }
    }

    @Implementation
    protected static void removeAllTargets(long ptr) {
        tracker(ptr).targets.clear();
    }

    @Implementation
    protected static boolean hasTarget(long ptr, String targetId) {
        return tracker(ptr).targets.containsKey(targetId);
    }

    @Implementation
    protected static void setTargetActive(long ptr, String targetKey, boolean active) {
        Target target = tracker(ptr).targets.get(targetKey);
        if (target != null) {
            target.active = active;
            if (!active) {
                target.pose = null;
            }
        }
    }

    @Implementation
    protected static void setQRTrackingActive(long ptr, boolean active) {
        Tracker t = tracker(ptr);
        t.qrActive = active;
        if (!active) {
            t.qrCodes.clear();
            t.qrPoses.clear();
        }
    }

    @Implementation
    protected static void setTrackingEnabled(long ptr, boolean enabled) {
        Tracker t = tracker(ptr);
        t.trackingEnabled = enabled;
        if (!enabled) {
            for (Target target : t.targets.values()) {
                target.pose = null;
            }
            t.qrPoses.clear();
        }
    }

    /**
     * Width and height of the target; a target is one unit wide, a QR code one unit square.
     */
    @Implementation
    protected static float[] getTargetSize(long ptr, String targetId) {
        Tracker t = tracker(ptr);
        if (t.qrCodes.containsKey(targetId)) {
            return new float[] {1f, 1f};
        }
        Target target = t.targets.get(targetId);
        if (target != null) {
            return new float[] {1f, (float) target.height / target.width};
        }
        for (Target origin : t.targets.values()) {
            if (origin.links.containsKey(targetId)) {
                return new float[] {1f, (float) origin.height / origin.width};
            }
        }
        return null;
    }

    /**
     * The pose from the target's last sighting; null for a target not found since it was added,
     * activated or tracking was switched on.
     */
    @Implementation
    protected static float[] getModelViewMatrix(long ptr, String trackKey) {
        Tracker t = tracker(ptr);
        if (t.qrPoses.containsKey(trackKey)) {
            return t.qrPoses.get(trackKey).clone();
        }
        Target target = t.targets.get(trackKey);
        if (target != null) {
            return target.pose != null ? target.pose.clone() : null;
        }
        for (Target origin : t.targets.values()) {
            if (origin.pose != null && origin.links.containsKey(trackKey)) {
                return multiply(origin.pose, offsetMatrix(origin.links.get(trackKey)));
            }
        }
        return null;
    }

    @Implementation
    protected static boolean isQRCode(long ptr, String trackKey) {
        return tracker(ptr).qrCodes.containsKey(trackKey);
    }

    @Implementation
    protected static String getQRCodeData(long ptr, String trackKey) {
        return tracker(ptr).qrCodes.get(trackKey);
    }

    /**
     * Keys found in the latest processed frame at or before the timestamp.
     */
    @Implementation
    protected static String[] getDetectedKeys(long ptr, long yuvTimestamp) {
        Map.Entry<Long, String[]> frame = tracker(ptr).frames.floorEntry(yuvTimestamp);
        return frame != null ? frame.getValue().clone() : new String[0];
    }

    @Implementation
    protected static void addFrame(long ptr, long timestampNs, byte[] yData, int width, int height) {
        Tracker t = tracker(ptr);
        List<String> keys = new ArrayList<String>();
        if (t.trackingEnabled) {
            int[] coarseFrame = blocks(yData, width, height);
            // the smoothed frame, made when a target's block test passes
            byte[][] smoothFrame = new byte[1][];
            for (Map.Entry<String, Target> entry : t.targets.entrySet()) {
                Target target = entry.getValue();
                if (!target.active) {
                    continue;
                }
                float[] found = find(target, t.smoothing, yData, coarseFrame, smoothFrame, width, height);
                if (found != null) {
                    // found = centre x, centre y, width in pixels
                    target.pose = pose(t, found[0], found[1], found[2], 1f, width, height);
                    keys.add(entry.getKey());
                    keys.addAll(target.links.keySet());
                }
            }
            if (t.qrActive) {
                decodeQrCodes(t, yData, width, height, keys);
            }
        }
        t.frames.put(timestampNs, keys.toArray(new String[keys.size()]));
        while (t.frames.size() > 8) {
            t.frames.pollFirstEntry();
        }
    }

    private static void decodeQrCodes(Tracker t, byte[] yData, int width, int height, List<String> keys) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yData, width, height, 0, 0, width, height, false);
        Result[] results;
        try {
            results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        }
        for (Result result : results) {
            String key = QR_PREFIX + result.getText();
            ResultPoint[] points = result.getResultPoints();
            // finder pattern centres: bottom left, top left, top right
            float cx = (points[0].getX() + points[2].getX()) / 2f;
            float cy = (points[0].getY() + points[2].getY()) / 2f;
            float side = ResultPoint.distance(points[1], points[2]);
            t.qrCodes.put(key, result.getText());
            t.qrPoses.put(key, pose(t, cx, cy, side, 1f, width, height));
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
    }

    /**
     * Pose of a fronto-parallel target of the given world width seen centred at (cx, cy) with the
     * given width in pixels: pinhole camera with the focal length from the field of view,
     * column-major model-view matrix (camera looks down -z, y up).
     */
    private static float[] pose(Tracker t, float cx, float cy, float pixelWidth, float worldWidth, int width, int height) {
        float z = t.focal * worldWidth / pixelWidth;
        float x = (cx - width / 2f) * z / t.focal;
        float y = -(cy - height / 2f) * z / t.focal;
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, -z, 1};
    }

    /** Offsets: a 4x4 column-major matrix (16 values) or a translation (x, y, z). */
    private static float[] offsetMatrix(float[] offsets) {
        if (offsets.length >= 16) {
            return offsets;
        }
        float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        for (int i = 0; i < Math.min(3, offsets.length); i++) {
            m[12 + i] = offsets[i];
        }
        return m;
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float s = 0;
                for (int k = 0; k < 4; k++) {
                    s += a[k * 4 + row] * b[col * 4 + k];
                }
                r[col * 4 + row] = s;
            }
        }
        return r;
    }

    /**
     * Looks for the template in the frame at each scale: first on block means, then pixel by pixel
     * around the best block place (on the smoothed frame and template when smoothing is on). Returns centre x, centre y and width in pixels of a place
     * whose mean grey difference is within the tolerance, or null.
     */
    private static float[] find(Target target, boolean smoothing, byte[] yData, int[] coarseFrame, byte[][] smoothFrame,
            int width, int height) {
        byte[] grey = smoothing ? target.smoothGrey : target.grey;
        int tw = target.width, th = target.height;
        int fw = width / BLOCK, fh = height / BLOCK;
        for (float scale : SCALES) {
            int sw = Math.round(tw * scale), sh = Math.round(th * scale);
            if (sw < 4 * BLOCK || sh < 4 * BLOCK || sw > width || sh > height) {
                continue;
            }
            byte[] scaled = new byte[sw * sh];
            for (int y = 0; y < sh; y++) {
                for (int x = 0; x < sw; x++) {
                    scaled[y * sw + x] = grey[Math.min(th - 1, (int) (y / scale)) * tw + Math.min(tw - 1, (int) (x / scale))];
                }
            }
            int[] coarse = blocks(scaled, sw, sh);
            int cw = sw / BLOCK, ch = sh / BLOCK;
            long best = Long.MAX_VALUE;
            int bestX = 0, bestY = 0;
            for (int oy = 0; oy + ch <= fh; oy++) {
                for (int ox = 0; ox + cw <= fw; ox++) {
                    long diff = 0;
                    for (int y = 0; y < ch && diff < best; y++) {
                        for (int x = 0; x < cw; x++) {
                            diff += Math.abs(coarse[y * cw + x] - coarseFrame[(oy + y) * fw + ox + x]);
                        }
                    }
                    if (diff < best) {
                        best = diff;
                        bestX = ox;
                        bestY = oy;
                    }
                }
            }
            if (best > 2L * TOLERANCE * cw * ch) {
                continue;
            }
            byte[] frame = yData;
            if (smoothing) {
                if (smoothFrame[0] == null) {
                    smoothFrame[0] = smooth(yData, width, height);
                }
                frame = smoothFrame[0];
            }
            best = (long) TOLERANCE * sw * sh + 1;
            int foundX = -1, foundY = -1;
            for (int oy = Math.max(0, (bestY - 1) * BLOCK); oy <= Math.min(height - sh, (bestY + 1) * BLOCK); oy++) {
                for (int ox = Math.max(0, (bestX - 1) * BLOCK); ox <= Math.min(width - sw, (bestX + 1) * BLOCK); ox++) {
                    long diff = 0;
                    for (int y = 0; y < sh && diff < best; y++) {
                        for (int x = 0; x < sw; x++) {
                            diff += Math.abs((scaled[y * sw + x] & 0xff) - (frame[(oy + y) * width + ox + x] & 0xff));
                        }
                    }
                    if (diff < best) {
                        best = diff;
                        foundX = ox;
                        foundY = oy;
                    }
                }
            }
            if (foundX >= 0) {
                return new float[] {foundX + sw / 2f, foundY + sh / 2f, sw};
            }
        }
        return null;
    }

    /** Means of the BLOCK x BLOCK blocks. */
    private static int[] blocks(byte[] grey, int width, int height) {
        int bw = width / BLOCK, bh = height / BLOCK;
        int[] out = new int[bw * bh];
        for (int y = 0; y < bh * BLOCK; y++) {
            for (int x = 0; x < bw * BLOCK; x++) {
                out[(y / BLOCK) * bw + x / BLOCK] += grey[y * width + x] & 0xff;
            }
        }
        for (int i = 0; i < out.length; i++) {
            out[i] /= BLOCK * BLOCK;
        }
        return out;
    }

    /** 3x3 box blur, edges clamped. */
    private static byte[] smooth(byte[] grey, int width, int height) {
        byte[] out = new byte[grey.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = Math.min(height - 1, Math.max(0, y + dy));
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = Math.min(width - 1, Math.max(0, x + dx));
                        sum += grey[yy * width + xx] & 0xff;
                    }
                }
                out[y * width + x] = (byte) (sum / 9);
            }
        }
        return out;
    }
}
