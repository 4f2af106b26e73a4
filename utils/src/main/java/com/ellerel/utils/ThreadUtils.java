/*
 * Helpers for stopping threads and for sleeping that report interruption instead of throwing,
 * restoring the caller's interrupt flag so code further up can still see it.
 */
package com.ellerel.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ThreadUtils.class);

    private ThreadUtils() {
    }

    public static void closeThread(Thread thread) {
        closeThread(thread, 1000);
    }

    /**
     * Interrupts a live thread, then waits for it to end. A millis of zero or below waits without
     * limit, and the one-argument overload waits one second. A thread that ignores the interrupt
     * is left running after the timeout.
     */
    public static void closeThread(Thread thread, long millis) {
        if (thread != null) {
            final String theName = thread.getName();
            if (thread.isAlive()) {
                thread.interrupt();
            }
            try {
                if (millis > 0) {
                    thread.join(millis);
                } else {
                    thread.join();
                }
            } catch (InterruptedException e) {
                LOG.trace("Thread {} close interrupted", theName, e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A thread already marked as interrupted counts as not alive.
     */
    public static boolean threadAlive(Thread thread) {
        return (thread != null) && thread.isAlive() && !thread.isInterrupted();
    }

    /**
     * Returns false only when interrupted. A non-positive duration returns true at once without
     * sleeping.
     */
    public static boolean sleep(final long millis) {
        boolean result;
        if (millis > 0) {
            try {
                Thread.sleep(millis);
                result = true;
            } catch (InterruptedException e) {
                LOG.trace("Interrupted sleep {}", millis, e);
                Thread.currentThread().interrupt();
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }

}
