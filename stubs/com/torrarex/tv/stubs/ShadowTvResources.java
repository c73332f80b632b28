package com.torrarex.tv.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for a TV's framework configuration under Robolectric: a TV is driven by its remote,
 * so config_defaultInTouchMode is false and a view may take focus before its window is laid out,
 * as on a TV. Every other resource answers as Robolectric's own.
 */
@Implements(Resources.class)
public class ShadowTvResources extends ShadowResources {
    @RealObject private Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")) {
            return false;
        }
        return reflector(ResourcesReflector.class, real).getBoolean(id);
    }

    @Resetter
    public static void reset() {
        ShadowResources.reset();
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
