package com.torrarex.tv.stubs;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for a device's Activity.getCurrentFocus under Robolectric: the focused view of the
 * activity's window, as a device answers (Robolectric's own answers only a view a test has set).
 */
@Implements(Activity.class)
public class ShadowTvActivity extends ShadowActivity {
    @Implementation
    @Override
    protected View getCurrentFocus() {
        Window window = realActivity.getWindow();
        return window == null ? null : window.getCurrentFocus();
    }
}
