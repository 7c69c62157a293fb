/*
 * Shadow of the context implementation that records every intent given to startService in STARTED,
 * then hands it to Robolectric's own startService unchanged.
 */
package com.obvetra.miniatlas;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Test-only: keeps the intents of startService apart, as Robolectric lists bound services with them. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStartService extends ShadowContextImpl {
    /**
     * A concurrent queue, so intents added on other threads are visible to the test; nothing here
     * ever removes them.
     */
    static final Queue<Intent> STARTED = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        STARTED.add(service);
        return super.startService(service);
    }
}
