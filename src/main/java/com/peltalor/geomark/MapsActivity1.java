/*
 * Records one attendance mark at the device's position. onCreate reads the last known location
 * once, trying GPS and then the network provider, and wires the Ingreso, Salida and Visita buttons
 * to marcar with the codes I, S and A. When the map is ready, it shows that same fixed position,
 * which is not refreshed later. marcar takes the newest user from parametros, checks that a user
 * and a position exist, inserts one marcacion row and closes the screen.
 */
package com.peltalor.geomark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Marks attendance at the current location: Ingreso (I), Salida (S) or Visita (A). The mark stays
 * pending (integrado 0) until principalActivity sends it.
 */
public class MapsActivity1 extends AppCompatActivity implements OnMapReadyCallback {

    private Location ubicacion;
    EditText lugar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps1);
        lugar = findViewById(R.id.lugar);

        // principalActivity opens this screen only once the location permission is granted
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getLastKnownLocation returns null when the provider has no fix yet, which is why a
        // second provider is tried.
        ubicacion = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (ubicacion == null) {
            ubicacion = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, after onCreate has already set ubicacion.
        mapFragment.getMapAsync(this);

        findViewById(R.id.ingreso).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { marcar("I"); }
        });
        findViewById(R.id.salida).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { marcar("S"); }
        });
        findViewById(R.id.visita).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { marcar("A"); }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // With no position, no marker is added and the map keeps its default camera.
        if (ubicacion != null) {
            LatLng aqui = new LatLng(ubicacion.getLatitude(), ubicacion.getLongitude());
            googleMap.addMarker(new MarkerOptions().position(aqui).title("Usted esta aqui"));
            // A zoom of 17 is close enough to show the streets around the user.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aqui, 17));
        }
    }

    private void marcar(String tipomarca) {
        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        // The row with the highest id in parametros holds the current user; an empty table means
        // no user has been entered yet.
        Cursor fila = bd.rawQuery("select usuarioid from parametros order by id DESC limit 1", null);

        // Without a user, only a toast is shown, nothing is stored and the screen stays open.
        if (!fila.moveToFirst()) {
            Toast.makeText(this, "Por favor, primero ingreses los datos del usuario provistos por el administrador.", Toast.LENGTH_SHORT).show();
        } else if (ubicacion == null) {
            Toast.makeText(this, "No se pudo obtener la ubicacion actual. Verifique el GPS.", Toast.LENGTH_SHORT).show();
        } else {
            // The phone's clock supplies both fechaalta and fechaservidor in yyyy-MM-dd HH:mm:ss
            // form, the form the reports split into a date and a time.
            String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            BatteryManager bateria = (BatteryManager) getSystemService(BATTERY_SERVICE);

            ContentValues registro = new ContentValues();
            registro.put("usuario", fila.getString(0));
            registro.put("latitud", ubicacion.getLatitude());
            registro.put("longitud", ubicacion.getLongitude());
            registro.put("fechaalta", fecha);
            registro.put("fechaservidor", fecha);
            registro.put("integrado", 0);
            registro.put("comentario", lugar.getText().toString());
            // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage from 0 to 100.
            registro.put("bateria", bateria.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            registro.put("tipomarca", tipomarca);
            bd.insert("marcacion", null, registro);
            Toast.makeText(this, "Marcacion registrada correctamente.", Toast.LENGTH_SHORT).show();
            // The screen closes only after a successful insert; when a check fails, the user stays
            // here to fix the problem.
            finish();
        }
        // The cursor and the database are closed on all three paths, after the user id has been
        // read.
        fila.close();
        bd.close();
    }
}
