/*
 * Checks SmartDialog as DialogParams.create builds it against a plain Activity that also serves as
 * DialogHost. Host records the dialogs registered with it, so the tests can see that showing
 * registers a dialog and a list click unregisters it. Each case fills a fresh or reused
 * DialogParams, shows it through show() and reads the views back by id.
 */
package com.pelvalia.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalia.player.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SmartDialog's rules: title, list, buttons, listeners, progress form, keys and its host. */
@RunWith(RobolectricTestRunner.class)
public class SmartDialogTest {

    public static class Host extends Activity implements DialogHost {
        final List<DialogSupport> dialogs = new ArrayList<DialogSupport>();
        public void registerDialog(DialogSupport d) { dialogs.add(d); }
        public void unregisterDialog(DialogSupport d) { dialogs.remove(d); }
    }

    /**
     * JUnit makes a new instance for each test method, so each test gets its own host and an empty
     * dialog list.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();
    /**
     * A one-slot array lets the lambdas store the which value they receive.
     */
    private final int[] clicked = { 0 };

    private SmartDialog show(DialogParams p) {
        SmartDialog dialog = p.create(host);
        dialog.show();
        return dialog;
    }

    private static String text(SmartDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void titleListAndButtons() {
        DialogParams p = new DialogParams();
        p.titleResId = R.string.spot_actions;
        // Both a resource and a text are set, and the resource must win, as the title assertion
        // shows.
        p.titleText = "ignored";
        p.adapter = new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, new String[] { "a", "b" });
        p.itemClickListener = (d, which) -> clicked[0] = which;
        SmartDialog d = show(p);
        assertEquals("Actions", text(d, R.id.title));
        // This dialog has an adapter and a resource title: it must show the icon and hide the
        // button panel, while the text-titled dialog below hides the icon.
        assertEquals(View.VISIBLE, d.findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.buttonPanel).getVisibility());
        assertEquals(1, host.dialogs.size());
        shadowOf((ListView) d.findViewById(android.R.id.list)).performItemClick(1);
        assertEquals(1, clicked[0]);
        // One item click must both report its index and dismiss the dialog, which unregisters it
        // from the host.
        assertTrue(host.dialogs.isEmpty());

        p = new DialogParams();
        p.titleText = "Text";
        p.positiveButtonResId = R.string.save;
        // Here the text wins over the resource, the reverse of the title rule above.
        p.positiveButtonText = "Go";
        p.positiveClickListener = (dialog, which) -> clicked[0] = which;
        d = show(p);
        assertEquals("Text", text(d, R.id.title));
        assertEquals(View.GONE, d.findViewById(R.id.icon).getVisibility());
        assertEquals("Go", text(d, R.id.positiveButton));
        d.findViewById(R.id.positiveButton).performClick();
        // -1 is DialogInterface.BUTTON_POSITIVE, the which value a positive button passes.
        assertEquals(-1, clicked[0]);
        assertFalse(d.isShowing());
        p.buttonView = new TextView(host);
        // With a custom buttonView set, the standard positive button must no longer be found.
        assertNull(show(p).findViewById(R.id.positiveButton));
    }

    @Test
    public void cancelListenerMakesCancelableExceptInProgressForm() {
        DialogParams p = new DialogParams();
        p.cancelable = false;
        assertFalse(shadowOf(show(p)).isCancelable());
        // A cancel listener alone makes the dialog cancelable again, even though cancelable is
        // still false.
        p.onCancelListener = dialog -> { };
        assertTrue(shadowOf(show(p)).isCancelable());
        // The progress form must not be cancelable, even with the listener still set.
        p.progress = true;
        p.message = "Loading";
        SmartDialog d = show(p);
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Loading", text(d, R.id.message));
        // In the progress form the volume key is consumed even with a null event, while an
        // ordinary key such as A is not.
        assertTrue(d.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(d.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
