// Stand-in for Google Play services' GoogleCloudMessaging (no push service here): the app only holds
// a field of this type.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
