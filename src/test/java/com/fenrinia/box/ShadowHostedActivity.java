package com.fenrinia.box;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host shadow: an activity hosted by an ActivityGroup reports the group as its parent, as on a device. */
@Implements(Activity.class)
public class ShadowHostedActivity extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    @Override
    public Activity getParent() {
        // The parent set by the hosting group lives in the real mParent field; it is read when the
        // shadow reports none.
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.getField(real, "mParent");
    }
}
