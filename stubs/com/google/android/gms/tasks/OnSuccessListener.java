// Stand-in for Google Play services' tasks OnSuccessListener: the real client library only talks
// to the Play services app on a device. Receives a successful Task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
