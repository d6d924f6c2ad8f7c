// Stand-in for Google Maps (play-services-maps), which needs Google Play services on a device:
// the "map" is a list with the camera position on top and one tappable line of text per marker.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap mapa;
    private final List<OnMapReadyCallback> pendientes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView vista = new ScrollView(inflater.getContext());
        LinearLayout lineas = new LinearLayout(inflater.getContext());
        lineas.setOrientation(LinearLayout.VERTICAL);
        vista.addView(lineas);
        mapa = new GoogleMap(lineas);
        for (OnMapReadyCallback callback : pendientes) {
            callback.onMapReady(mapa);
        }
        pendientes.clear();
        return vista;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapa != null) {
            callback.onMapReady(mapa);
        } else {
            pendientes.add(callback);
        }
    }
}
