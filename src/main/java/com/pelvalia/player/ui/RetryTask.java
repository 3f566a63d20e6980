/*
 * Runnable posted by runWhenMapReady that hands the same task back to it for another attempt.
 */
package com.pelvalia.player.ui;

class RetryTask implements Runnable {
    final MapFragment fragment;
    final Runnable task;

    RetryTask(MapFragment fragment, Runnable task) {
        this.fragment = fragment;
        this.task = task;
    }

    @Override
    public void run() {
        fragment.runWhenMapReady(task);
    }
}
