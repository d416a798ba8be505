// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (not served
// by Maven Central): told when a Task has finished.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
