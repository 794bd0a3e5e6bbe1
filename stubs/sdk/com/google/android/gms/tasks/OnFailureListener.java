// Stand-in for Google Play services Tasks (not available here): a failure callback.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
