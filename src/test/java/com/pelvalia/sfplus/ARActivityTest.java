/*
 * Tests for ARActivity's own screen: what start shows, the tutorial dialog and the options menu.
 * Each activity is registered through SdkScreens.started so that tearDown destroys it, and menu
 * items are checked by the intent or dialog a click leaves behind.
 */
package com.pelvalia.sfplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.pelvalia.WebActivity;
import com.pelvalia.player.ui.ArFragment;

/**
 * The app's own screen: start, the tutorial overlay and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ARActivityTest {

    @After
    public void tearDown() {
        SdkScreens.destroyAll();
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (10, 10) with no meta state, whose down time and event time
        // are both now.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    @Test
    public void startShowsSdkScreenWithArViewAndWatermark() {
        ARActivity activity = SdkScreens.started(Robolectric.buildActivity(ARActivity.class)).setup().get();
        assertNotNull(activity.findViewById(com.pelvalia.player.R.id.layar_content_fragment));
        View watermark = activity.findViewById(com.pelvalia.player.R.id.layar_watermark);
        assertEquals(View.VISIBLE, watermark.getVisibility());
        // Clicking the watermark must start an activity that carries a UrlToOpen extra.
        assertTrue(watermark.performClick());
        assertNotNull(shadowOf(activity).getNextStartedActivity().getStringExtra("UrlToOpen"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.pelvalia.player.R.id.layar_sdk_fragment)
                .getChildFragmentManager().findFragmentById(com.pelvalia.player.R.id.layar_content_fragment)
                instanceof ArFragment);
    }

    @Test
    public void tutorialShowsOnceAndDismissesOnRelease() {
        SdkScreens.started(Robolectric.buildActivity(ARActivity.class)).setup();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial instanceof Tutorial);
        assertTrue(tutorial.isShowing());
        // The tutorial's content view holds exactly one child.
        assertEquals(1, ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildCount());

        // A press is consumed but keeps the tutorial up; only the release dismisses it.
        assertTrue(tutorial.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
        assertTrue(tutorial.isShowing());
        assertTrue(tutorial.onTouchEvent(touch(MotionEvent.ACTION_UP)));
        assertFalse(tutorial.isShowing());

        // A second activity shows no new tutorial: the latest dialog is still the first one, so
        // the shown-once state outlives the first activity.
        SdkScreens.started(Robolectric.buildActivity(ARActivity.class)).setup();
        assertSame(tutorial, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuItemsShowTutorialOpenPagesAndMail() {
        ARActivity activity = SdkScreens.started(Robolectric.buildActivity(ARActivity.class)).setup().get();
        // The start tutorial is dismissed so that the next getLatestDialog refers to the one the
        // howto item opens.
        ShadowDialog.getLatestDialog().dismiss();
        RoboMenu menu = new RoboMenu(activity);
        // Inflates the activity's options menu into the fake menu so its titles can be read.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(activity.getString(R.string.menu_contact), menu.findItem(R.id.menu_contact).getTitle());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_howto));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about_app));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The captured intent is built into a real WebActivity, with a Title extra added, to check
        // that it loads the UrlToOpen page and shows that title.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web.putExtra("Title", "About")).setup().get();
        WebView webView = (WebView) page.findViewById(com.pelvalia.player.R.id.webview);
        assertEquals(web.getStringExtra("UrlToOpen"), shadowOf(webView).getLastLoadedUrl());
        assertEquals("About", page.getTitle().toString());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about_layar));
        assertNotNull(shadowOf(activity).getNextStartedActivity().getStringExtra("UrlToOpen"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_contact));
        // The contact item must compose mail: SENDTO, a mailto URI and a subject.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // An item id the activity does not handle makes onOptionsItemSelected return false.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(0x7f0fffff)));
    }
}
