// Stand-in for the Google Play services exception (not rebuilt here) that the advertising-id
// stand-in declares: the services need a repair by the user.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
