package com.fenrinia.box;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host shadow: the group itself takes ShadowHostedActivity's getParent too (Robolectric's own
 * ShadowActivityGroup is no ShadowHostedActivity, so Activity.getParent() on a group would fail),
 * and its getCurrentActivity() is the real one, from its LocalActivityManager.
 */
@Implements(ActivityGroup.class)
public class ShadowHostedActivityGroup extends ShadowHostedActivity { }
