/*
 * Stand-in for Google Play services' map (play-services-maps), which draws the map through Google Play
 * services on a device and cannot run here. It keeps only the members that MapChooseDialog calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where the camera is to look: a target and a zoom level. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
