/*
 * Stand-in for Google Play services' map (play-services-maps), which draws the map through Google Play
 * services on a device and cannot run here. It keeps only the members that MapChooseDialog calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
