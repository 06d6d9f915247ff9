/*
 * Packs a CaptureController and an index into a Runnable, so that running it later hands that same
 * index back to the controller.
 */
package com.tencent.liteav.videoproducer.capture.task;

final class CaptureRunnable implements Runnable {
    private final CaptureController capturer;
    private final int index;

    private CaptureRunnable(CaptureController capturer, int index) {
        this.capturer = capturer;
        this.index = index;
    }

    /**
     * Returns the plain Runnable type, so callers can post it to any executor or handler.
     */
    public static Runnable create(CaptureController capturer, int index) {
        return new CaptureRunnable(capturer, index);
    }

    @Override
    public final void run() {
        // Passes the stored controller and index to a static CaptureController method; every run
        // repeats the same call.
        CaptureController.access$10100(capturer, index);
    }
}
