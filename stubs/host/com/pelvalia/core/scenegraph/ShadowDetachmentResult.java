/*
 * Stand-in for the native engine's detachment results behind the native methods of
 * com.pelvalia.core.scenegraph.DetachmentResult (the engine's library is not available). A
 * Robolectric shadow: the handle names the nodes and fit driver that ShadowSceneGraphUtils made for
 * the detached reference nodes.
 */
package com.pelvalia.core.scenegraph;

import com.pelvalia.core.scenegraph.drivers.AABBFitDriver;
import com.pelvalia.player.scenegraph.JNINode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(value = DetachmentResult.class, isInAndroidSdk = false)
public class ShadowDetachmentResult {

    private static class Result {
        JNINode[] helperNodes;
        JNINode[] imageNodes;
        JNINode[] backdropNodes;
        AABBFitDriver fitDriver;
    }

    private static long nextPtr = 1;
    private static final Map<Long, Result> results = new HashMap<Long, Result>();

    /**
     * Keeps the engine's side of a new result; returns its handle.
     */
    static synchronized long register(JNINode[] helperNodes, JNINode[] imageNodes, JNINode[] backdropNodes, AABBFitDriver fitDriver) {
        Result result = new Result();
        result.helperNodes = helperNodes;
        result.imageNodes = imageNodes;
        result.backdropNodes = backdropNodes;
        result.fitDriver = fitDriver;
        results.put(nextPtr, result);
        return nextPtr++;
    }

    private static synchronized Result result(long ptr) {
        return results.get(ptr);
    }

    @Implementation
    protected static synchronized void delete(long ptr) {
        results.remove(ptr);
    }

    @Implementation
    protected static AABBFitDriver getAABBFitDriver(long ptr) {
        return result(ptr).fitDriver;
    }

    @Implementation
    protected static JNINode[] getBackdropNodes(long ptr) {
        return result(ptr).backdropNodes.clone();
    }

    @Implementation
    protected static JNINode[] getHelperNodes(long ptr) {
        return result(ptr).helperNodes.clone();
    }

    @Implementation
    protected static JNINode[] getImageNodes(long ptr) {
        return result(ptr).imageNodes.clone();
    }
}
