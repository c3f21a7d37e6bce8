// Stand-in for the Google Play services exception (not rebuilt here) that the advertising-id
// stand-in declares: the services are missing on the device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
