/*
 * Runs the app once outside a device for a manual look. It serves a layer folder, builds
 * ARActivity from a launcher or view intent, and feeds it a GPS fix and about two seconds of blank
 * camera frames. It then prints the visible view tree, any showing dialog, the latest toast, the
 * options menu, the session's layer and the AR scene graph. Last, it draws the screen and any
 * dialog into a PNG. System properties choose the folder, URI and location, and pelvalia.server
 * must be set before the activity is built.
 */
package com.pelvalia.sfplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.pelvalia.camera.CameraController;
import com.pelvalia.data.POI;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.PoiNode;
import com.pelvalia.player.ui.ArFragment;
import com.pelvalia.player.ui.ArView;
import com.pelvalia.session.LayerSession;
import com.pelvalia.stubs.ContentServer;

/**
 * The start command (README): starts the content-server stand-in on the layer folder
 * (-Dstart.layers, default example/layers), builds ARActivity under Robolectric from the launcher
 * intent with the data URI -Dstart.uri (e.g. layar://demo), prints what the screen shows and writes
 * target/start-screenshot.png. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With no start.layers property the folder is example/layers, relative to the working
        // directory.
        ContentServer server = new ContentServer(new File(System.getProperty("start.layers", "example/layers")), 0);
        System.setProperty("pelvalia.server", server.getUrl());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.pelvalia.sfplus", ARActivity.class.getName()));
        String uri = System.getProperty("start.uri", "");
        // Without start.uri the launcher intent stays a plain MAIN launch; with it, the intent
        // becomes a view intent carrying that URI.
        if (!uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        ARActivity activity = Robolectric.buildActivity(ARActivity.class, intent).setup().get();
        // The device's position, as a GPS fix would give it (-Dstart.location=LAT,LON).
        String[] latLon = System.getProperty("start.location", "52.3740,4.8900").split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // start.location is split on a comma into latitude and longitude; a value without a comma
        // fails here with ArrayIndexOutOfBoundsException.
        location.setLatitude(Double.parseDouble(latLon[0]));
        location.setLongitude(Double.parseDouble(latLon[1]));
        location.setTime(System.currentTimeMillis());
        // The fix gets both a wall-clock time and an elapsed-realtime time, like a live one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ArFragment ar = (ArFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.pelvalia.player.R.id.layar_sdk_fragment).getChildFragmentManager()
                .findFragmentById(com.pelvalia.player.R.id.layar_content_fragment);
        // The camera's preview frames (a blank NV21 frame every 50 ms), as the device would deliver them.
        Field field = CameraController.class.getDeclaredField("camera");
        // CameraController's camera field is private, so it is read by reflection.
        field.setAccessible(true);
        Camera camera = (Camera) field.get(ar.getCameraController());
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 40; i++) {
            // Posted main-thread work is delivered before each frame.
            shadowOf(Looper.getMainLooper()).idle();
            // An NV21 frame takes width*height luma bytes plus half that again for chroma; a
            // 640x480 preview gives 460800 bytes, all zero.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            // A real sleep, so wall-clock time passes between frames; 40 of them give about two
            // seconds.
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen of " + activity.getTitle());
        print(activity.getResources(), root, "  ");
        // Only a dialog still showing is printed and drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog " + dialog.getClass().getSimpleName());
            print(activity.getResources(), dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Preparing the panel applies the current item visibility, which the listing marks as
        // hidden.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        System.out.println("== options menu");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("  " + item.getTitle() + (item.isVisible() ? "" : " (hidden)"));
        }
        LayerSession session = ar.getSession();
        // Prints "(none)" when no layer has launched.
        System.out.println("== layer " + (session == null ? "(none)" : session.getLayer().getName() + ": "
                + session.getLayer().getTitle()));
        ArView arView = find(root, ArView.class);
        if (arView != null) {
            printNodes(arView.getRoot(), "  ");
        }
        File png = new File("target/start-screenshot.png");
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured root still yields a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // The dialog's window is drawn over the screen on the same canvas, from its top-left
            // corner.
            dialog.getWindow().getDecorView().draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
        server.stop();
    }

    private static <T> T find(View view, Class<T> type) {
        // A depth-first, pre-order search: the view itself wins over its children, and null means
        // no match in the subtree.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The AR view's scene graph: each POI node with its POI, under the node that holds it. */
    private static void printNodes(JNINode node, String indent) {
        String line = node.getClass().getSimpleName();
        if (node instanceof PoiNode) {
            POI poi = ((PoiNode) node).getPoi();
            float[] world = node.getWorldMatrix();
            // Elements 12 to 14 are the translation of the 4x4 world matrix, printed as its
            // position.
            line += " POI " + poi.id + " \"" + poi.title + "\"" + (node.isVisible() ? " visible" : " hidden")
                    + String.format(" at (%.1f, %.1f, %.1f)", world[12], world[13], world[14]);
        }
        System.out.println(indent + line);
        for (JNINode child : node.getChildren()) {
            printNodes(child, indent + "  ");
        }
    }

    private static void print(Resources res, View view, String indent) {
        // A view that is gone or invisible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // Only positive ids are looked up; View.NO_ID is -1.
        if (view.getId() > 0) {
            try {
                id = " #" + res.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = "";
            }
        }
        // Covers every TextView subclass, buttons included.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(res, group.getChildAt(i), indent + "  ");
            }
        }
    }
}
