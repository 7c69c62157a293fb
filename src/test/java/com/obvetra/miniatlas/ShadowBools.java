/*
 * Robolectric shadow of Resources.getBoolean. An id found in the shared FLIPPED map returns its
 * value, and any other id goes through a @Direct reflector call to the real method.
 */
package com.obvetra.miniatlas;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/** Test-only: flips the app's shipped bools for one test; the others read as shipped. */
@Implements(Resources.class)
public class ShadowBools extends ShadowResources {
    /**
     * Static and shared by every Resources instance, so an entry stays until it is removed, and a
     * test that leaves one in passes it on.
     */
    static final Map<Integer, Boolean> FLIPPED = new HashMap<>();

    @RealObject private Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        Boolean flipped = FLIPPED.get(id);
        // @Direct reaches the real getBoolean, not this shadow again, which would recurse without
        // end.
        return flipped != null ? flipped : reflector(ResourcesReflector.class, real).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
