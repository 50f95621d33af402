// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException (Google Play
// services), written for this project. Nothing here throws it; callers catch it.
package com.google.android.gms.common;

/**
 * Lacks the SDK's connection status code and repair intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
