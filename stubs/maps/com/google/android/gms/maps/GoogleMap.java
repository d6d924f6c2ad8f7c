// Stand-in for Google Maps (play-services-maps): draws the camera position and the markers as text.
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout lineas;
    private final TextView camara;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(LinearLayout lineas) {
        this.lineas = lineas;
        camara = new TextView(lineas.getContext());
        camara.setPadding(16, 16, 16, 16);
        camara.setText("Mapa");
        lineas.addView(camara);
    }

    public Marker addMarker(MarkerOptions opciones) {
        final Marker marker = new Marker(opciones);
        TextView linea = new TextView(lineas.getContext());
        LatLng p = marker.getPosition();
        linea.setText(marker.getTitle() + (marker.getSnippet() != null ? " - " + marker.getSnippet() : "")
                + " (" + p.latitude + ", " + p.longitude + ")");
        if (opciones.getIcon() != null) {
            linea.setCompoundDrawablesWithIntrinsicBounds(
                    new BitmapDrawable(lineas.getResources(), opciones.getIcon().getBitmap()), null, null, null);
        }
        linea.setPadding(16, 16, 16, 16);
        linea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The boolean result is ignored here; in Google Maps, returning false lets the
                    // map center on the marker and open its info window.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        lineas.addView(linea);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camara.setText("Centro: " + update.centro.latitude + ", " + update.centro.longitude + " (zoom " + update.zoom + ")");
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
