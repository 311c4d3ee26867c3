/*
 * Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (FCM client): the result of
 * FirebaseInstanceId.getInstanceId(). Only the member the app calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
