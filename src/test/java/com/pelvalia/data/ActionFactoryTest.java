/*
 * Checks that ActionFactory.getActionType decides by content type first and by URL scheme second,
 * and that create() rewrites URLs only for the internal content type.
 */
package com.pelvalia.data;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ActionFactory: the type of an action, and the rewriting of internal links. */
@RunWith(RobolectricTestRunner.class)
public class ActionFactoryTest {

    private static ActionType type(String contentType, String url) {
        return ActionFactory.getActionType(ActionFactory.create(contentType, url));
    }

    @Test
    public void contentTypeThenSchemeDecideTheType() {
        // An audio content type wins over the layer scheme; schemes and content types match
        // without regard to case.
        assertEquals(ActionType.AUDIO, type("audio/mpeg", "layar://x"));
        assertEquals(ActionType.AR, type("", "sar://x"));
        assertEquals(ActionType.LAYAR, type("", "LAYAR://x"));
        assertEquals(ActionType.SHARE, type("", "layarshare://h/p"));
        assertEquals(ActionType.ASYNC, type("application/vnd.layar.async", "http://h/vote"));
        assertEquals(ActionType.LINK, type("text/HTML", "https://h/p"));
        // An http link on the host and open path shown counts as a layer link; other http links
        // without a content type are CUSTOM.
        assertEquals(ActionType.LAYAR, type("", "http://m.vendor.example/open/demo"));
        assertEquals(ActionType.CUSTOM, type("", "http://h/p"));
        assertEquals(ActionType.VCARD, type("text/vcard", "http://h/card"));
    }

    @Test
    public void onlyInternalLinksAreRewritten() {
        String internal = "application/vnd.layar.internal";
        Action audio = ActionFactory.create(internal, "audio://h/a.mp3");
        // The internal type turns the audio scheme into http yet keeps the AUDIO type.
        assertEquals("http://h/a.mp3", audio.url);
        assertEquals(ActionType.AUDIO, ActionFactory.getActionType(audio));
        assertEquals("layar://demo", ActionFactory.create(internal, "http://m.vendor.example/open/demo").url);
        assertEquals(ActionType.LINK, type(internal, "http://h/p"));
        // Without the internal type, and when built from a VIEW intent, the URL is left as it is;
        // the intent's action is then CUSTOM.
        assertEquals("audio://h/a", ActionFactory.create("", "audio://h/a").url);
        Action fromIntent = ActionFactory.fromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("audio://h/a")));
        assertEquals("audio://h/a", fromIntent.url);
        assertEquals(ActionType.CUSTOM, ActionFactory.getActionType(fromIntent));
    }
}
