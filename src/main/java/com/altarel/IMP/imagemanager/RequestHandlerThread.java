/*
 * Calls cancel on each enqueued request from its own thread, in arrival order; null requests are
 * ignored by enqueue.
 */
package com.altarel.IMP.imagemanager;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Dispatcher that cancels requests off the caller's thread.
 */
final class RequestHandlerThread extends Thread {

    private final LinkedBlockingQueue<ImageRequest> queue = new LinkedBlockingQueue<ImageRequest>();
    private volatile boolean running = true;

    RequestHandlerThread() {
        super("ImageRequestHandler");
    }

    void enqueue(ImageRequest request) {
        if (request != null) {
            queue.add(request);
        }
    }

    void requestQuit() {
        running = false;
        // The interrupt wakes a blocked take, so the loop sees running is false even when the
        // queue is empty.
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            try {
                queue.take().cancel();
            } catch (InterruptedException e) {
                // requestQuit ends the loop
            }
        }
    }
}
