// Stand-in for Google Maps (play-services-maps): where the camera is to look.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng centro;
    final float zoom;

    CameraUpdate(LatLng centro, float zoom) {
        this.centro = centro;
        this.zoom = zoom;
    }
}
