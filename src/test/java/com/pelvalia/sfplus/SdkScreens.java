/*
 * Records each activity controller a test starts and hands it back unchanged, so it chains into
 * setup(). destroyAll, run after each test, pauses, stops and destroys them all and empties the
 * list.
 */
package com.pelvalia.sfplus;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the SDK screens a test started, destroyed after it so that their fragments leave
 * the shared event bus.
 */
public class SdkScreens {

    /**
     * Static, so it spans tests in the JVM until destroyAll clears it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    public static <T extends ActivityController<?>> T started(T controller) {
        started.add(controller);
        return controller;
    }

    public static void destroyAll() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }
}
