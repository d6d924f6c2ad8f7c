/*
 * Main screen: it shows the current user from the local SQLite table parametros in the navigation
 * drawer header, opens the map, query, settings, order and event screens, and talks to a remote
 * PHP web service through one Volley queue. Three drawer actions queue GET requests: user
 * registration or upload of pending marks, download of the generic table, and a server check
 * before the event screen. Every request uses this activity as both success and error listener, so
 * the shared flags llamada_webservice, llamada_tgenerica and llamada_response tell onResponse how
 * to read the JSON. Each starter method sets its own flag and clears the others before queueing.
 * On every resume the activity offers or performs the upload of pending marks and refreshes the
 * header.
 */
package com.peltalor.geomark;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.navigation.NavigationView;

import entidades.consultas_server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class principalActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,Response.ErrorListener,Response.Listener<JSONObject> {

    /**
     * Header text views of the drawer, filled by query_user; consultar_horantp also writes into
     * nombre.
     */
    TextView nombre,usuario;

    FloatingActionsMenu abrirmenu;

    /**
     * Server time string copied from the branch of onResponse that runs when llamada_webservice is
     * 3.
     */
    private String horaservidorpublico;
    /**
     * One queue, created in onCreate, shared by every request; Volley delivers both success and
     * error callbacks on the main thread.
     */
    RequestQueue request;
    JsonObjectRequest jsonObjectRequest;

    /**
     * Scratch values overwritten for each pending row inside the cargarWebservice loop, so after
     * the loop they hold the last row's values; telefonoimei comes from the parameters row and
     * goes into every upload URL.
     */
    String userid,id,latitud,longitud,fechaserver,fechaalta,bateria,tipo, telefonoimei;
    /**
     * Read by regpendientes: 1 sends pending marks without asking, 0 asks the user first.
     */
    int envio_automatico;
    /**
     * Number of pending rows found by the last upload pass; one request is queued per row.
     */
    long cantidad_registros;

    ContentLoadingProgressBar progreso;
    /**
     * Request code passed to requestPermissions for fine location.
     */
    final int MY_PERMISSIONS_REQUEST_LOCATION = 10;

    /**
     * Routing flags read by onResponse: llamada_webservice is 1 for registration, 2 for mark
     * upload and 3 for server time; the other two are 1 for the generic table and the event check.
     * They stay set after a response arrives, so any later response is read with whatever flags
     * the last starter method left.
     */
    int llamada_webservice=0;
    int llamada_tgenerica=0;
    int llamada_response = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final FloatingActionButton fab1 = findViewById(R.id.fab);
         progreso = findViewById(R.id.enviando_datos);

        // Built on the application context, so the queue does not hold a reference to this
        // activity.
        request = Volley.newRequestQueue(getApplicationContext());

        fab1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With fine location granted, the stored distancia value picks the map screen. For
                // example, 1 opens service_place_maps, while 0 (also returned when there is no
                // parameters row) or any other value opens MapsActivity1.
                if (ActivityCompat.checkSelfPermission(principalActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (distancia().intValue() !=1 ){
                        Intent ventana = new Intent(getApplicationContext(),MapsActivity1.class);
                        startActivity(ventana);

                    }else{
                        Intent ventana = new Intent(getApplicationContext(),service_place_maps.class);
                        startActivity(ventana);
                    }}

                // Runs after the branch above on every click, whether the permission was already
                // granted or not.
                ActivityCompat.requestPermissions(principalActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);

            }
        });


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // Header view 0 holds the two text views. query_user fills them here and again in
        // onResume, so on first launch they are filled twice.
        View headerview =navigationView.getHeaderView(0);
        nombre = headerview.findViewById(R.id.nombre_menu);
        usuario = headerview.findViewById(R.id.usuario);
        query_user();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the activity when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.principal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pending marks are checked, and possibly queued for upload, before the header is
        // refreshed.
        regpendientes();
        query_user();

    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each screen is started with request code 0.
        if (id == R.id.nav_gallery) {
            Intent consulta = new Intent(this, consultaActivity.class);
            startActivityForResult(consulta,0);
        }

        else if (id == R.id.nav_tools) {
            Intent config = new Intent(this, Parametros.class);
            startActivityForResult(config,0);
        }

        else if (id == R.id.nav_pedido) {
            Intent pedido = new Intent(this, pedidoActivity.class);
            startActivityForResult(pedido,0);
        }

        else if (id == R.id.nav_send) {

            // Logout confirmation. Accepting shows the progress bar, baja deletes the parameters
            // rows, and query_user then finds no row and shows "Demo".
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Esta seguro que desea cerrar su sesion?")
                    .setTitle("Atencion");
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     progreso.show();
                    baja();
                    query_user();

                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        }

        else if (id == R.id.sync){
        // Downloads the generic table; "send" registers the user or uploads marks, and "event"
        // asks the server before opening the event screen.
        cargatablagenerica();

        } else if (id == R.id.send){
        cargarWebservice();


        } else if (id == R.id.event){
            carga_abmnovedad();

        }

        // The drawer closes after every item, including the logout item, which only opens a dialog
        // here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void baja(){

        // Every method here opens its own helper on "db_local", version 1, and closes the
        // connection itself.
        database admin= new database(this,"db_local",null,1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        // An empty where clause makes SQLiteDatabase.delete remove every row. Afterwards each
        // query on parametros finds no row and falls into the "enter the user data first"
        // branches.
        bd.delete("parametros","",null);
        bd.close();
        progreso.hide();
        Toast.makeText(this, "La sesion fue cerrada correctamente.", Toast.LENGTH_SHORT).show();
    }


    /**
     * Uses the latest parameters row to choose between registering the device with the server (not
     * yet connected) and uploading every pending mark of that user, one request per mark.
     */
    private void cargarWebservice(){
        // Clears the other routes so onResponse reads these responses only through
        // llamada_webservice.
        llamada_tgenerica = llamada_response = 0;

        database admin = new database(this,"db_local",null,1);
        SQLiteDatabase bd= admin.getWritableDatabase();
        // The row with the highest id is taken as the current user; the columns are read by
        // position: 0 conectado, 1 usuarioid, 2 phoneimei.
        Cursor estado_user = bd.rawQuery("select conectado,usuarioid,phoneimei from parametros order by id DESC limit 1",null);

        if (estado_user.moveToFirst()){
            telefonoimei = estado_user.getString(2);
            // Not connected: sends a registration request with conectar=0 and the IMEI. A reply
            // code of 1 in user_sync later sets conectado to 1 through update_estado_conexion.
            if (estado_user.getInt(0)==0){
                llamada_webservice = 1;
                String url ="http://www.servidor.example/webserv/webService_usuario.php?usuarioid=" +estado_user.getString(1)+"&conectar="+estado_user.getString(0)+"&imei="+estado_user.getString(2);
                // Only spaces are escaped; any other reserved character in the user id or IMEI
                // goes into the query string as it is.
                url = url.replace(" ", "%20");
                jsonObjectRequest= new JsonObjectRequest(Request.Method.GET,url,null,this,this);
                request.add(jsonObjectRequest);
                estado_user.close();
                bd.close();
            }
            else {

                Cursor fila = bd.rawQuery("select * from marcacion  inner join (select usuarioid from parametros order by id DESC limit 1) as usuario on usuario.usuarioid=marcacion.usuario where integrado=0 and tipomarca in ('A','I','S') order by id asc",null);

                if (fila.moveToFirst()){

                    cantidad_registros = fila.getCount();

                    // Set before the loop, so every response of this batch goes through the upload
                    // branch of onResponse.
                    llamada_webservice=2;
                    do {
                        id =fila.getString(0);
                        userid=fila.getString(1);
                        fechaalta=fila.getString(4);
                        latitud=fila.getString(2);
                        longitud=fila.getString(3);
                        fechaserver=fila.getString(5);
                        String lugar = fila.getString(7);
                        bateria=fila.getString(8);
                        tipo=fila.getString(9);
                        // Only lugar is passed through Uri.encode; the other values only get
                        // spaces replaced on the next line. The row id is sent so that the reply
                        // can name the mark to flag as sent.
                        String url ="http://www.servidor.example/webserv/webService_marcacionesv3.php?usuarioid=" +userid+"&fecha="+fechaalta+"&latitud="+latitud+"&longitud="+longitud+"&fechaserver="+fechaserver+"&bateria="+bateria+"&tipomarcacion="+tipo+"&imei="+telefonoimei+"&id="+id+"&lugar="+Uri.encode(lugar);
                        url = url.replace(" ","%20");
                        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,url,null,this,this);
                        request.add(jsonObjectRequest);

                    }while (fila.moveToNext());
                }
                // When no pending row matches, nothing is queued and llamada_webservice keeps its
                // previous value.
                estado_user.close();
                fila.close();
                bd.close();
            }
        }else{
            estado_user.close();
            bd.close();
            Toast.makeText(this, "Por favor, primero ingreses los datos del usuario provistos por el administrador.", Toast.LENGTH_SHORT).show();}

    }

    /**
     * For a connected user, shows the progress bar and requests the generic table; onResponse then
     * replaces the local copy.
     */
    private void cargatablagenerica(){
        llamada_webservice = llamada_response = 0;

        database admin = new database(this,"db_local",null,1);
        SQLiteDatabase bd= admin.getWritableDatabase();
        Cursor estado_user = bd.rawQuery("select conectado,usuarioid,phoneimei,tiempo_localizacion from parametros order by id DESC limit 1",null);

        if (estado_user.moveToFirst()){
            // Not connected: hides the progress bar and queues nothing, without any message.
            if (estado_user.getInt(0)==0){
                progreso.setVisibility(View.INVISIBLE);
                llamada_tgenerica=0;
            }
            else {

                progreso.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Sincronizando...", Toast.LENGTH_SHORT).show();
                // The fourth column, tiempo_localizacion, is sent as the por_empresa parameter.
                int por_empresa = estado_user.getInt(3);
                userid = estado_user.getString(1);
                llamada_tgenerica=1;

                String url ="http://www.servidor.example/webserv/webService_tgenerica.php?usuarioid=" +userid+"&por_empresa="+por_empresa;
                url = url.replace(" ", "%20");
                jsonObjectRequest= new JsonObjectRequest(Request.Method.GET,url,null,this,this);
                request.add(jsonObjectRequest);
                }
                estado_user.close();
            }
        else{
            estado_user.close();
            progreso.setVisibility(View.INVISIBLE);
            Toast.makeText(this, "Por favor, primero ingreses los datos del usuario provistos por el administrador.", Toast.LENGTH_SHORT).show();}
        bd.close();
    }


    /**
     * For a connected user, asks the server whether the event screen may be opened; onResponse
     * opens abm unless the reply carries an error code.
     */
    private void carga_abmnovedad(){


        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        llamada_response=0;
        llamada_webservice = llamada_tgenerica = 0;

        Cursor estado_user = bd.rawQuery("select conectado,usuarioid,phoneimei,tiempo_localizacion from parametros order by id DESC limit 1", null);

        if (estado_user.moveToFirst()) {
            if (estado_user.getInt(0) == 0) {
                progreso.setVisibility(View.INVISIBLE);
                llamada_response=0;
            } else {
                progreso.setVisibility(View.VISIBLE);
                llamada_response=1;
                userid = estado_user.getString(1);

                // tipo is always 1 in this request.
                String url = "http://www.servidor.example/webserv/webService_novedad.php?usuarioid=" + userid+"&tipo=1";
                url = url.replace(" ", "%20");
                jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                request.add(jsonObjectRequest);
            }
            estado_user.close();
        } else {
            estado_user.close();
            progreso.setVisibility(View.INVISIBLE);
            Toast.makeText(this, "Por favor, primero ingreses los datos del usuario provistos por el administrador.", Toast.LENGTH_SHORT).show();
        }
        bd.close();
    }


    /**
     * Shared by every request. It hides the progress bar and logs the error, but leaves the
     * routing flags as they were.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        progreso.setVisibility(View.INVISIBLE);
        progreso.hide();
        Toast.makeText(this, "Ocurrio un error al intentar conectarse. Verifique su conexion.", Toast.LENGTH_SHORT).show();
        Log.e("Volley Error",error.toString());
    }

    @Override
    public void onResponse(JSONObject response) {
        int retorno;
        // Runs for each response, so in an upload batch of several marks the bar is hidden when
        // the first reply arrives.
        progreso.setVisibility(View.INVISIBLE);
        progreso.hide();

        // Event check: element 0 of "tabla" carries field1. Codes 1, 2 and 3 show a message and
        // stop. Any other value opens abm, including 0, which is also what remains when element 0
        // cannot be read.
        if (llamada_response==1){
            JSONArray json =response.optJSONArray("tabla");
            try {
                JSONObject jsonObject =null;
                retorno = 0;
                try {
                    jsonObject =json.getJSONObject(0);
                    retorno = jsonObject.optInt("field1");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                switch (retorno){
                    case 1:
                        Toast.makeText(this, "Datos imcompletos peticion http.", Toast.LENGTH_SHORT).show();

                        return;
                    case 2:
                        Toast.makeText(this, "El usuario no esta registrado en el servidor.", Toast.LENGTH_SHORT).show();
                        return;
                    case 3:
                        Toast.makeText(this, "Usted no esta habilitado para esta opcion.", Toast.LENGTH_SHORT).show();
                        return;

                }

                Intent abm_novedad = new Intent(this, abm.class);
                startActivityForResult(abm_novedad,0);
            }catch (Error e) {
                e.printStackTrace();
            }
        }

    // Registration reply: user_sync[0].usuarioid is a status code. Code 1 marks the user connected
    // and shows two messages; codes 2 to 4 only show a message; any other value does nothing.
    if (llamada_webservice==1){
        Integer retorno1=0;
        JSONArray array = response.optJSONArray("user_sync");
        JSONObject jsonObject = null;

        try {
            jsonObject = array.getJSONObject(0);
            retorno1 = jsonObject.optInt("usuarioid");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (retorno1){
            case 1:
                update_estado_conexion();
                Toast.makeText(this, "Usuario registrado correctamente.", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this, "Ocurrio algun error al actualizar el usuario.", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, "El usuario no fue reseteado por el administrador.", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this, "Datos incompletos del usuario.", Toast.LENGTH_SHORT).show();
                break;

        }
    }


        // Upload reply: the usuarioid field holds either -3 or -2 as an error code, or the id of
        // the mark the server stored. For example, a reply of 57 flags mark 57 as sent. If parsing
        // fails, retorno1 stays 0 and the update looks for id 0.
        if (llamada_webservice==2){


            Integer retorno1=0;
            JSONArray json =response.optJSONArray("marcaciones");
            JSONObject jsonObject =null;

            try {
                jsonObject =json.getJSONObject(0);
                retorno1 = jsonObject.optInt("usuarioid");

                } catch (JSONException e) {
                e.printStackTrace();
            }
            switch (retorno1){
                case -3:
                    Toast.makeText(this, "Los datos de conexion no son correctos", Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    Toast.makeText(this, "El usuario no es valido.", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    progreso.hide();
                   actualizar_integrado(retorno1);
                break;

            }
    }

        // Reads Hora_server_ntp[0].horaserver into a consultas_server holder, keeps it in
        // horaservidorpublico and shows it.
        if (llamada_webservice==3){

            consultas_server horaserver = new consultas_server();
            JSONArray json =response.optJSONArray("Hora_server_ntp");
            JSONObject jsonObject=null;
            try {
                jsonObject = json.getJSONObject(0);
                horaserver.setFechaserver(jsonObject.optString("horaserver"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            horaservidorpublico =horaserver.getFechaserver();
            Toast.makeText(this, horaserver.getFechaserver(), Toast.LENGTH_SHORT).show();


        }

        // getJSONArray throws when "tabla" is missing; the outer catch then skips the whole table
        // update. Code 1 also sets conectado before returning.
        if (llamada_tgenerica==1){

            try {

                JSONArray json =response.getJSONArray("tabla");
                JSONObject jsonObject =null;
                retorno = 0;
                try {
                    jsonObject =json.getJSONObject(0);
                    retorno = jsonObject.optInt("field1");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                switch (retorno){
                    case 1:
                        update_estado_conexion();
                        Toast.makeText(this, "Datos imcompletos peticion http.", Toast.LENGTH_SHORT).show();

                        return;
                    case 2:
                        Toast.makeText(this, "El usuario no esta registrado en el servidor.", Toast.LENGTH_SHORT).show();
                        return;
                    case 3:
                        Toast.makeText(this, "No existen parametros para el usuario.", Toast.LENGTH_SHORT).show();
                        return;
                }

                // Replace the local generic table with the received rows (an error code above keeps it)
                database admin = new database(this,"db_local",null,1);
                SQLiteDatabase db= admin.getWritableDatabase();

                // Every element of the array is inserted after the wipe, including element 0,
                // whose field1 was checked above.
                db.delete("tablagenerica",null,null);

                // One ContentValues is reused: each put overwrites the same five keys, so every
                // insert carries only the current element's values. A missing key makes getString
                // throw, which ends the loop at the catch below.
                ContentValues registro= new ContentValues();

                for(int i=0; i<json.length(); i++) {
                    jsonObject = json.getJSONObject(i);

                    registro.put("descripcion",jsonObject.getString("descripcion"));
                    registro.put("tipo",jsonObject.getString("tipo"));
                    registro.put("valor1char",jsonObject.getString("valor1char"));
                    registro.put("valor1float",jsonObject.getString("valor1float"));
                    registro.put("valor2float",jsonObject.getString("valor2float"));

                    db.insert("tablagenerica",null,registro);
                }

                db.close();

            }
        catch (JSONException e) {
            e.printStackTrace();
        }
        }

    }

    /**
     * Sets conectado to 1 on every parametros row, because the where clause is null.
     */
    public void update_estado_conexion(){

    database admin= new database(this,"db_local",null,1);
    SQLiteDatabase bd = admin.getWritableDatabase();

    Integer estado = 1;
    ContentValues registro = new ContentValues();
    registro.put("conectado",estado);
    bd.update("parametros",registro,null,null);
    bd.close();
    Toast.makeText(this, "Usuario conectado con exito.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Flags one mark as sent by its id. It runs once per upload reply, so a batch of three marks
     * can show three messages. cant is above 0 only when a row with that id exists.
     */
    public void actualizar_integrado(int id){

    database admin= new database(this,"db_local",null,1);
    SQLiteDatabase db= admin.getWritableDatabase();

    ContentValues registro= new ContentValues();
    registro.put("integrado",1);

    int cant = db.update("marcacion",registro," id= ?",new String[]{String.valueOf(id)});
    if (cant>0){
        Toast.makeText(this, "se sincronizaron todos los registros", Toast.LENGTH_SHORT).show();
    }else {Toast.makeText(this, "No existen registros pendientes",Toast.LENGTH_SHORT).show();}

     db.close();
    }


    /**
     * Runs on every resume. It reads the auto-send setting, then either asks before uploading
     * pending marks or uploads them directly through cargarWebservice.
     */
    public void regpendientes(){

        database admin= new database(this,"db_local",null,1);

        SQLiteDatabase dbquery= admin.getWritableDatabase();
        // Only a connected row is considered; without one, envio_automatico falls back to 0, so
        // the user is asked.
        Cursor autoenvio = dbquery.rawQuery("select auto_envio from parametros where conectado=1 order by id DESC limit 1",null);
        if (autoenvio.moveToFirst()){
            envio_automatico = autoenvio.getInt(0);

        }
            else {
            envio_automatico =0;
        }
        autoenvio.close();
        if (envio_automatico==0){

            // The same pending-marks query as in cargarWebservice, used here only to decide
            // whether to show the dialog.
            Cursor fila = dbquery.rawQuery("select * from marcacion  inner join (select usuarioid from parametros order by id DESC limit 1) as usuario on usuario.usuarioid=marcacion.usuario where integrado=0 and tipomarca in ('A','I','S') order by id asc",null);
            if (fila.moveToFirst()){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Existen registros pendientes para sincronizar, desea enviarlos ahora?")
                        .setTitle("Atencion");
                builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    // Accepting queues the requests first, then shows the progress bar.
                    cargarWebservice();
                    progreso.show();

                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }else {Toast.makeText(this, "No tiene registros pendientes por sincronizar ", Toast.LENGTH_SHORT).show();}
        fila.close();
        }
        if (envio_automatico==1){
            // Auto mode looks for any unsent mark of any user or type; cargarWebservice then
            // applies its own user and type filter.
            Cursor fila = dbquery.rawQuery("select * from marcacion where integrado=0",null);
            if (fila.moveToFirst()){
                cargarWebservice();
            }
            fila.close();
        }
        dbquery.close();
    }


    /**
     * Reads the row with the lowest id and, when it is connected, writes its usuarioid into the
     * header name view.
     */
    private void consultar_horantp(){


        database admin = new database(this,"db_local",null,1);
        SQLiteDatabase bd= admin.getWritableDatabase();
        Cursor estado_user = bd.rawQuery("select conectado,usuarioid,phoneimei from parametros order by id asc limit 1",null);

        if (estado_user.moveToFirst()){
            if (estado_user.getInt(0)==1){
                nombre.setText(estado_user.getString(1));
            }else{
                Toast.makeText(this, "Usted aun no esta logueado con el servidor.", Toast.LENGTH_SHORT).show();
            }
            bd.close();

        }else{
            Toast.makeText(this, "Por favor, primero ingreses los datos del usuario provistos por el administrador.", Toast.LENGTH_SHORT).show();}
    }

    /**
     * Reads the latest parameters row and fills the header from columns 2 and 4, by position in
     * the table layout; without a row both views show "Demo".
     */
    public void query_user(){

        database admin= new database(this,"db_local",null,1);
        SQLiteDatabase bd =admin.getWritableDatabase();
        Cursor fila = bd.rawQuery("select * from parametros order by id DESC limit 1",null);

        if(fila.moveToFirst()){
            nombre.setText(fila.getString(2));
            usuario.setText(fila.getString(4));


        }else {nombre.setText("Demo");
        usuario.setText("Demo");}
        fila.close();
        bd.close();
    }

    /**
     * Returns the distancia column of the latest parameters row, or 0 when there is no row; the
     * floating button uses it to choose the map screen.
     */
    public Integer distancia(){

        database admin= new database(this, "db_local", null,1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        Integer distancia = 0;
        Cursor fila = bd.rawQuery("select distancia from parametros order by id DESC limit 1",null);

        if (fila.moveToFirst()){
            distancia = fila.getInt(0);
        }
        fila.close();
        bd.close();

        return distancia;
    }
}
