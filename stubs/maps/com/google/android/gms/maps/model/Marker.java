// Stand-in for Google Maps (play-services-maps): a marker added to the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions opciones;

    public Marker(MarkerOptions opciones) {
        this.opciones = opciones;
    }

    public LatLng getPosition() {
        return opciones.position;
    }

    public String getTitle() {
        return opciones.title;
    }

    public String getSnippet() {
        return opciones.snippet;
    }

    // Every marker's text is always shown in the stand-in.
    public void showInfoWindow() {
    }
}
