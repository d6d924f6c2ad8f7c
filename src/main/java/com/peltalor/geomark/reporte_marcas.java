/*
 * Shows one promoter's marks on a map, with the promoter's name, number and a date taken from the
 * intent extras. Once the map is ready, cargar_consulta queries the web service with the promoter
 * number and tipo=5, and onResponse places one marker for each returned row and moves the camera
 * to the last one. The phone icon opens the dialer with the promoter number.
 */
package com.peltalor.geomark;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the map callback and the Volley listener, so getMapAsync and every request
 * report back to it.
 */
public class reporte_marcas extends AppCompatActivity implements OnMapReadyCallback, Response.ErrorListener, Response.Listener<JSONObject> {

    private GoogleMap mMap;
    private LatLng coordenadas;
    TextView nombre_promotor;
    TextView numero_promotor;
    TextView fechaconsulta;
    RequestQueue request;
    JsonObjectRequest jsonObjectRequest;
    /**
     * Set to 1 before each request; onResponse handles only that value.
     */
    int llamada_response=0 ;
    String userid;
    ImageView llamada;
    /**
     * The zoom is set again for each row, so the camera uses the value of the last row drawn.
     */
    int ZOOM=3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_marcas);

        request = Volley.newRequestQueue(getApplicationContext());

        llamada=findViewById(R.id.llamar);
        numero_promotor=findViewById(R.id.numero_promotor);
        fechaconsulta=findViewById(R.id.fechamarcacion);


        nombre_promotor = findViewById(R.id.promotor);

        // The starting intent must carry an extras bundle, since getExtras is dereferenced
        // directly.
        nombre_promotor.setText(getIntent().getExtras().getString("promotor"));
        numero_promotor.setText(getIntent().getExtras().getString("num_promotor"));
        fechaconsulta.setText(getIntent().getExtras().getString("fecha"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("MarcaGeo");

        //obterner el fragmento
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        //ejecutar la llamada
        mapFragment.getMapAsync(this);


        llamada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_DIAL);
                // The number text is prefixed and parsed as a tel URI; ACTION_DIAL opens the
                // dialer with it but does not place the call.
                String numero = "tel:+595"+numero_promotor.getText().toString();
                intent.setData(Uri.parse(numero));
                startActivity(intent);
            }
        });


    }

    /**
     * Requests places near the given coordinates, behind the same newest-parametros-row check used
     * elsewhere. Because it also sets llamada_response to 1, its answer goes through the same
     * onResponse branch.
     */
    private void cargar_places(String latitud,String longitud)
    {
        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        Cursor estado_user = bd.rawQuery("select conectado,usuarioid,phoneimei,tiempo_localizacion from parametros order by id DESC limit 1", null);
        if (estado_user.moveToFirst()) {

            if (estado_user.getInt(0)!=0) {
                llamada_response=1;
                userid=estado_user.getString(1);
                String URL = "http://api.servidor.example/webserv/webService_places.php?usuarioid="+userid+"&tipo=1&latitud="+latitud+"&longitud="+longitud+"";
                URL= URL.replace(" ", "%20");

                jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, this, this);
                request.add(jsonObjectRequest);
            }
            estado_user.close();
        } else {


            Toast.makeText(this, "Por favor, primero ingreses los datos del usuario provistos por el administrador.", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * The vector is drawn onto a bitmap of its own size, because BitmapDescriptorFactory takes
     * bitmaps; createBitmap throws if that size is zero.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {

        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());

        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);

    }

    /**
     * Uses the promoter number shown on screen as the usuarioid parameter, with no check of the
     * parametros table.
     */
    private void cargar_consulta()
    {

        llamada_response=1;
        String URL = "http://api.servidor.example/webserv/webService_novedad.php?usuarioid="+numero_promotor.getText().toString()+"&tipo=5";
        URL= URL.replace(" ", "%20");

        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, this, this);
        request.add(jsonObjectRequest);


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap is assigned before the request is queued, so onResponse can add markers to it.
        mMap = googleMap;
        // The marks are asked for once the map can take their markers.
        cargar_consulta();


    }

    public void Mensaje(String cadena){
        Toast.makeText(this, cadena, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        Mensaje("Ocurrio un error el intentar conectarse al servidor.");


    }

    @Override
    public void onResponse(JSONObject response) {

        if (llamada_response==1)
        {


            try {
                Integer validacion=0;
                JSONArray json = response.getJSONArray("tabla");


                JSONObject jsonObject =null;

                try {
                    jsonObject = json.getJSONObject(0);
                    validacion=jsonObject.optInt("field1");
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                // Only status 4 draws anything; any other field1 value leaves the map empty
                // without a message.
                if (validacion==4)
                {
                    for (int i = 0; i < json.length(); i++) {



                        jsonObject = json.getJSONObject(i);

                        // A row with estado 0 gets an "AUSENTE" marker at a fixed coordinate and
                        // zoom 3; any other row uses its own latitud and longitud and zoom 17.
                        if (jsonObject.getDouble("estado")==0.00)
                        {
                            coordenadas = new LatLng(-23.8881343,-58.3174764);
                            ZOOM=3;

                            mMap.addMarker(new MarkerOptions().position(coordenadas).title("AUSENTE").snippet("Sin marcas").icon(bitmapDescriptorFromVector(this, R.drawable.ic_ausente))).showInfoWindow();


                        }
                        else {
                            coordenadas = new LatLng(jsonObject.getDouble("latitud"),jsonObject.getDouble("longitud"));
                            // showInfoWindow is called on each marker, and the map shows one info
                            // window at a time, so the last marker's window stays open.
                            mMap.addMarker(new MarkerOptions().position(coordenadas).title(jsonObject.getString("lugar")).snippet(jsonObject.getString("tipo")+": "+jsonObject.getString("hora")).icon(bitmapDescriptorFromVector(this, R.drawable.ic_in_out))).showInfoWindow();
                            ZOOM=17;

                        }



                    }

                    // With rows [present, absent], the camera ends at the fixed coordinate with
                    // zoom 3, because the last row wins.
                    CameraUpdate miUbicacion = CameraUpdateFactory.newLatLngZoom(coordenadas, ZOOM);
                    mMap.moveCamera(miUbicacion);
                }

            } catch (Error e) {
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }
}
