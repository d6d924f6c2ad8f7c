/*
 * Shows one map marker per client that has comprobantes with estado -1 or 0. The marker's title is
 * the razonsoc and its snippet is the client code. Touching a marker starts EntregasMaps with that
 * code as codcliente. The database is opened, read and closed entirely inside onMapReady.
 */
package com.peltalor.geomark;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map of the clients with pending comprobantes (estado -1 or 0); a client's marker opens its
 * deliveries in EntregasMaps.
 */
public class service_place_maps extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_place_maps);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        // Stays null when no rows match; the camera move sits inside the same if, so a null
        // position never reaches newLatLngZoom.
        LatLng cliente = null;

        // the snippet carries the client code that EntregasMaps filters on
        Cursor filas = bd.rawQuery("select cliente,razonsoc,latitud,longitud from comprobantes where estado in (-1,0) group by cliente", null);
        if (filas.moveToFirst()) {
            do {
                // Because of group by, SQLite takes the latitude and longitude from one of that
                // client's rows.
                cliente = new LatLng(filas.getDouble(2), filas.getDouble(3));
                googleMap.addMarker(new MarkerOptions().position(cliente).title(filas.getString(1)).snippet(filas.getString(0)));
            } while (filas.moveToNext());
            // The camera centres on the last client added, at zoom 12, a city-level view.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cliente, 12));
        }
        filas.close();
        bd.close();
        // The listener is set even when there are no markers.
        googleMap.setOnMarkerClickListener(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Intent entregas = new Intent(this, EntregasMaps.class);
        entregas.putExtra("codcliente", marker.getSnippet());
        startActivity(entregas);
        // Returning true consumes the click, so the map's default reaction of opening the info
        // window and centring on the marker does not happen.
        return true;
    }
}
