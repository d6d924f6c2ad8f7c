/*
 * Stores the user's location-tracking settings in a local SQLite table named parametros, checks
 * them with a web service, and downloads and installs an app update. Each database method opens
 * "db_local" anew, works on the row with the highest id, and closes it, so that table is the state
 * the methods share. Saving goes through alta or modificacion, then cargarWebservice sends the
 * latest row to the server through Volley. onResponse reads a status code and, on code 1, marks
 * the rows connected. An update APK is installed only when firmaCoincide finds its signatures
 * equal to the installed app's.
 */
package com.peltalor.geomark;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Parametros extends AppCompatActivity implements Response.Listener<JSONObject>, Response.ErrorListener  {

    /**
     * Request code for the phone-state permission; onRequestPermissionsResult handles only code 1,
     * which matches this value.
     */
    static final Integer PHONESTATS = 1;
    Button estado, consultar_datos, retornar, volver;
    private EditText imeidev,tiempo_localizacion,usuario,idreg,distancia, usuarioid;
    private ProgressBar progressBar;
    RequestQueue request;
    JsonObjectRequest jsonObjectRequest;
    String imei;
    private String android_id;
    String telefonoimei;
    public int VersionCode;
    public String VersionName = "";
    /**
     * urlpath is built in onCreate from ApkName and is the source URL for both download methods.
     */
    public String BuildVersionPath = "";
    public String ApkName;
    public String urlpath;
    public String AppName;
    public String PackageName;
    public String Text = "";
    public String InstallAppPackageName;
    Button borrar_datos;
    /**
     * Set to 1 by cargarWebservice before its first request; while it is 0, onResponse and
     * onErrorResponse ignore callbacks.
     */
    Integer llamada_webservice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parametros);

        Text = "New";
        ApkName = "marcageo.apk";
        AppName = "marcageo";
        PackageName = "com.peltalor.geomark";
        urlpath = "http://www.app-server.example/descargas/"+ApkName;
        // permitAll lifts StrictMode checks on this thread, so disk and network work done on the
        // UI thread (database access, copiaBD, DownloadOnSDcard) is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        tiempo_localizacion =findViewById(R.id.id_timeupdate);
        usuario =findViewById(R.id.id_name);
        idreg =findViewById(R.id.idreg);
        usuarioid =findViewById(R.id.id_tag);
        imeidev =findViewById(R.id.imeidev);
        distancia = findViewById(R.id.id_distancia);
        progressBar = findViewById(R.id.progreso);
        retornar = findViewById(R.id.retorno_principal);
        consultar_datos = findViewById(R.id.id_actualizar);
        estado = findViewById(R.id.id_estado);
        // ANDROID_ID is what fills the imeidev field and is stored as phoneimei, so the server
        // receives this value as the device identifier.
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        volver = findViewById(R.id.id_volver);
        // Must run after the views are bound above, because it writes the latest stored row into
        // them.
        consultar_parametros();

        imeidev.setText(android_id);
        progressBar.setVisibility(android.widget.FrameLayout.INVISIBLE);

        retornar.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // An empty idreg means no stored row has been loaded, so the settings are
                        // inserted as a new row; otherwise the row with that id is updated.
                        String id = idreg.getText().toString();
                        if(!id.isEmpty()){
                            modificacion(v);
                            cargarWebservice();
                            // estado runs right away, before the asynchronous reply arrives, so it
                            // shows the stored flag; onResponse calls estado again once the server
                            // confirms.
                            estado();
                        }
                        else{
                            alta(v);
                            cargarWebservice();
                            estado();
                        }

                    }
                }
        );

        volver.setOnClickListener(
                new View.OnClickListener() {
                public void onClick(View view) {finish();}
                }
            );

        consultar_datos.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The bar is shown and hidden in the same call, because DownloadMarcageo
                        // only enqueues the download and returns without waiting.
                        progressBar.setVisibility(View.VISIBLE);
                        DownloadMarcageo();
                        progressBar.setVisibility(View.INVISIBLE);
                        consultareg(v); }
                }
        );

        estado.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cargarWebservice();
                        estado();
                    }
                }
        );
    }

    protected void onResume() {
        super.onResume();

    }

    /**
     * Inserts a new settings row from the form fields with conectado set to 0, so a freshly saved
     * user always starts disconnected until the server confirms.
     */
    public void alta(View v) {

        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase db = admin.getWritableDatabase();

        String time_actualizacion = tiempo_localizacion.getText().toString();
        String nombre = usuario.getText().toString();
        String tag = usuarioid.getText().toString();
        // Resetting the field first means the stored phoneimei is always this device's ANDROID_ID,
        // whatever the user typed.
        imeidev.setText(android_id);
        String imei = imeidev.getText().toString();
        String distance = distancia.getText().toString();

        ContentValues registro = new ContentValues();
        registro.put("tiempo_localizacion",time_actualizacion);
        registro.put("usuario", nombre);
        registro.put("usuarioid", tag);
        registro.put("phoneimei", imei);
        registro.put("conectado", 0);
        registro.put("distancia", distance);
        db.insert("parametros", null, registro);
        db.close();
        Toast.makeText(this, "Registro guardado correctamente", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Reloads the newest row into the form (without the status label) and then copies the database
     * file into the app's external files folder.
     */
    public void consultareg (View v) {

        String pathDB = getDatabasePath("db_local").toString();

        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

            //selecciona el ultimo registro de Base de datos
            Cursor fila = bd.rawQuery("select * from parametros order by id DESC limit 1", null);

            if (fila.moveToFirst()) {
                // Columns are read by position: 0 is the id, 1 the update time, 2 the name, 4 the
                // tag, 9 the distance.
                tiempo_localizacion.setText(fila.getString(1));
                usuario.setText(fila.getString(2));
                idreg.setText(fila.getString(0));
                usuarioid.setText(fila.getString(4));
                distancia.setText(fila.getString(9));
            } else
                Toast.makeText(this, "No existen datos de usuario aun.",
                        Toast.LENGTH_SHORT).show();

            fila.close();
            bd.close();

            //Creacion de Carpeta de Backups database en el almacenamiento movil propio de la app.
            copiaBD( pathDB, getExternalFilesDir(null).getPath() + "/bd/"+getPackageName()+"/db_local" );

    }

    //Carga los parametros de Base de Datos en la Interface
    public void consultar_parametros() {

        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        //selecciona el ultimo registro de Base de datos
        Cursor fila = bd.rawQuery("select * from parametros order by id DESC limit 1", null);

        if (fila.moveToFirst()) {
            tiempo_localizacion.setText(fila.getString(1));
            usuario.setText(fila.getString(2));
            idreg.setText(fila.getString(0));
            usuarioid.setText(fila.getString(4));
            distancia.setText(fila.getString(9));
            // Column 5 is the connected flag; 1 means connected, any other value shows
            // disconnected.
            if(fila.getInt(5)==1){
                estado.setText("ESTADO: CONECTADO!");
            }else{
                estado.setText("ESTADO: DESCONECTADO");
            }
        } else{
            Toast.makeText(this, "No existen datos de usuario aun.",Toast.LENGTH_SHORT).show();
        }
        fila.close();
        bd.close();
    }

    //Carga el Estado de conexion del usuario
    public void estado() {

        // Reads only the newest row's connected flag and sets the status label; it changes nothing
        // in the database.
        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        //selecciona el ultimo registro de Base de datos
        Cursor fila = bd.rawQuery("select * from parametros order by id DESC limit 1", null);

        if(fila.moveToFirst()){
            if(fila.getInt(5)==1){
              estado.setText("ESTADO: CONECTADO!");
            }else{
                estado.setText("ESTADO: DESCONECTADO");
            }
        }else{
            Toast.makeText(this, "Por favor cargue los datos del usuario primero.",Toast.LENGTH_SHORT).show();
        }
        fila.close();
        bd.close();
    }

    /**
     * An empty where clause makes SQLiteDatabase.delete remove every row of parametros.
     */
    public void baja(View v) {

        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
            bd.delete("parametros", "", null);
            bd.close();
            Toast.makeText(this, "Los datos de conexion fueron borrados correctamente.",Toast.LENGTH_SHORT).show();

    }

    // Revisa los permisos
    private void consultarPermiso( String permiso, Integer requestCode){

        //Validacion si dar permiso o no a la APP
        if (ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED) {

            // Both branches send the same request; nothing is requested when the permission is
            // already granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permiso)) {
                ActivityCompat.requestPermissions(this, new String[]{permiso}, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permiso}, requestCode);
            }
        }
    }

    // Funcion para dar/denegar permiso
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //El permiso fue aprobado, se realiza la operación.
                    imei = obtenerIMEI();

                } else {
                    // permiso denegado
                    Toast.makeText(this,"Has negado el permiso a la aplicacion",Toast.LENGTH_SHORT).show();
                }
                // Any request code other than 1 falls through the switch and is ignored.
                return;
            }
        }
    }

    //IMEI del Telefono
    private String obtenerIMEI() {

        // API 26 and above return the IMEI; older versions return the MEID instead.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        //Realiza la comprobación del nivel API del dispositivo en cuestión.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            return telephonyManager.getImei();

        } else {
            return telephonyManager.getMeid();
        }
    }

    //Copia la Base de Datos local hacia el almacenamiento movil
    public static boolean copiaBD( String fromPath, String toPath ){

        boolean resultado = false;

        try{

            // The text before the last '/' is the folder and the text after it is the file name;
            // for "a/b/db_local" that gives folder "a/b" and file "db_local".
            File rutaFile = new File( toPath.substring( 0, toPath.lastIndexOf( '/' ) ) );
            rutaFile.mkdirs();
            File toFile = new File( rutaFile, toPath.substring( toPath.lastIndexOf( '/' )+1 ) );
            File fromFile = new File( fromPath );

            int byteread;
            if(fromFile.exists()){

                InputStream in = new FileInputStream(fromPath);
                FileOutputStream out = new FileOutputStream(toFile);
                byte[] buffer = new byte[1024];
                while ((byteread = in.read(buffer)) != -1) {
                    out.write(buffer, 0, byteread);
                }
                in.close();
                out.close();
            }
            resultado = true;   //Indicamos que todo ha ido bien
        }
        catch( IOException e ){
            Log.e( "copyFile", "Error copiando archivo: " + e.getMessage() );
        }
        return resultado;
    }

    /**
     * Holds an app name, package name, version name and version code, with empty and zero
     * defaults.
     */
    class PInfo {
        private String appname = "";
        private String pname = "";
        private String versionName = "";
        private int versionCode = 0;
    }

    /**
     * Updates the row whose id equals the idreg field. The conectado column is left unchanged, but
     * the label is set to disconnected when exactly one row matched.
     */
    public void modificacion(View v) {

        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        String tiempo = tiempo_localizacion.getText().toString();
        String nombre = usuario.getText().toString();
        String tag = usuarioid.getText().toString();
        String idregistro = idreg.getText().toString();   //ID en la bd
        String imei = imeidev.getText().toString();
        String distance = distancia.getText().toString();

        ContentValues registro = new ContentValues();
        registro.put("usuario",nombre);
        registro.put("tiempo_localizacion",tiempo);
        registro.put("usuarioid", tag);
        registro.put("phoneimei", imei);
        registro.put("distancia", distance);

        // cant is the number of rows changed: 0 when no row has that id, which leaves the label as
        // it was.
        int cant = bd.update("parametros",registro,"id=?",new String[]{idregistro});
        bd.close();
        if (cant == 1){
            estado.setText("ESTADO: DESCONECTADO!");
        }
    }

    // Comunica con el Webservice que procesa datos para conexion antes de conectar con el Servicio de Localizacion
    private void cargarWebservice(){

        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        //selecciona el ultimo registro de Base de datos
        Cursor estado_user = bd.rawQuery("select conectado,usuarioid,phoneimei from parametros order by id DESC limit 1", null);

        if(estado_user.moveToFirst()){
            telefonoimei = estado_user.getString(2);
            progressBar.setVisibility(View.VISIBLE);
            llamada_webservice = 1;
            String url1 = "http://www.app-server.example/webserv/webService_usuario1.php?usuarioid="+estado_user.getString(1)+"&conectar="+estado_user.getString(0)+"&imei="+estado_user.getString(2)+"&version="+getVersionName(Parametros.this);
            // Only spaces are escaped; a user id "ana perez" is sent as "ana%20perez".
            url1 = url1.replace(" ", "%20");

            // One Volley queue is created lazily and reused for later requests; this activity
            // receives both the reply and the error.
            if (request == null) request = Volley.newRequestQueue(getApplicationContext());
            jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url1, null,this ,this);
            request.add(jsonObjectRequest);
            // The cursor was already read into url1, so closing it after the request is queued is
            // enough.
            bd.close();
            estado_user.close();
        }else{
            estado_user.close();
            bd.close();
            Toast.makeText(this, "Por favor, primero ingreses los datos del usuario provistos por el administrador.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses this activity's package name, not ctx's, and returns "" when the package cannot be
     * found, so the version parameter is then empty.
     */
    public String getVersionName(Context ctx){
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    //Actualiza en la Base de Datos el estado de Conexion
    public void update_estado_conexion(Integer autoenvio,Integer opciones) {
        // With a null where clause the update changes every row, setting conectado to 1 and
        // storing the server's auto_envio and opciones values; opciones also goes into the time
        // field.
        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        Integer estado = 1; //conectar (0 desconectar, 1 conectar)
        ContentValues registro = new ContentValues();
        registro.put("conectado",estado);
        registro.put("auto_envio",autoenvio);
        registro.put("tiempo_localizacion",opciones);
        tiempo_localizacion.setText(String.valueOf(opciones));
        bd.update("parametros",registro,null,null);
        bd.close();
        Toast.makeText(this, "Usuario conectado con exito.", Toast.LENGTH_SHORT).show();

    }


    @Override
    public void onErrorResponse(VolleyError error) {
        if(llamada_webservice==1){
            progressBar.setVisibility(android.widget.FrameLayout.INVISIBLE);
            Toast.makeText(this, "No se pudo validad el usuario, ocurrio un error al intentar conectarse con el servidor. "+error.toString(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onResponse(JSONObject response) {
        if(llamada_webservice==1) {
            Integer retorno =0;
            Integer autosync=0;
            Integer opciones=0;
            try {
                // Reads the first object of the "user_sync" array. optInt yields 0 for a missing
                // key, and a JSONException keeps all three values at 0, which goes to the default
                // case.
                JSONObject jsonObject = response.getJSONArray("user_sync").getJSONObject(0);
                retorno = jsonObject.optInt("usuarioid");
                autosync = jsonObject.optInt("auto_envio");
                opciones = jsonObject.optInt("opciones");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Server codes: 1 accepted, 2 wrong data, 3 phone not registered, 4 incomplete data, 5
            // inactive user; any other code only hides the progress bar.
            switch (retorno){
                case 1:
                    update_estado_conexion(autosync,opciones);
                    Toast.makeText(this, "Usuario logueado correctamente con el servidor.", Toast.LENGTH_SHORT).show();
                    // Called after update_estado_conexion so the label reflects the conectado
                    // value just written.
                    estado();
                    break;
                case 2:
                    Toast.makeText(this, "Verifique que los datos del usuario esten correctos", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this, "Este telefono no esta registrado en portal, consulte con el administrador.", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(this, "Datos incompletos del usuario.", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(this, "El usuario no esta activo, consulte con el adminsitrador.", Toast.LENGTH_SHORT).show();
                    break;

                default:break;

            }
            progressBar.setVisibility(android.widget.FrameLayout.INVISIBLE);
        }
    }

    public void UnInstallApplication(String packageName)
    {
        // The package name is parsed directly as the URI passed to the delete intent.
        Uri packageURI = Uri.parse(packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }

    /**
     * Saves the APK as marcageo.apk in the public Downloads folder, deleting any earlier copy
     * first so the new download gets that exact name.
     */
    public void DownloadMarcageo() {

        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/";
        String fileName = "marcageo.apk";
        destination += fileName;
        final Uri uri = Uri.parse("file://" + destination);

        //Delete update file if exists

        File file = new File(destination);
        if (file.exists())
                file.delete();

        //set downloadmanager
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlpath));
        request.setDescription("Descripcion");
        request.setTitle("MarcaGeo");
        request.setDestinationUri(uri);

        // get download service and enqueue file
        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id is kept so the receiver can ask DownloadManager for the file's MIME type
        // when it starts the install.
        final long downloadId = manager.enqueue(request);

        //set BroadcastReceiver to install app when .apk is downloaded
        BroadcastReceiver onComplete = new BroadcastReceiver() {

            public void onReceive(Context ctxt, Intent intent) {
                // A file that fails the signature check is deleted, and the receiver is
                // unregistered so it stops listening.
                if (!firmaCoincide(uri.getPath())) {
                    new File(uri.getPath()).delete();
                    unregisterReceiver(this);
                    Toast.makeText(ctxt, "La actualizacion descargada no es valida.", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Uri uri_hacked = Uri.parse("file://" + uri.getPath());
                install.setDataAndType(uri_hacked,manager.getMimeTypeForDownloadedFile(downloadId));
                startActivity(install);

                // The receiver unregisters itself after one install attempt, and the activity
                // closes.
                unregisterReceiver(this);
                finish();
            }
        };
        //register receiver for when .apk download is complete
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    //Comprueba que el APK descargado este firmado con el mismo certificado que la app instalada
    private boolean firmaCoincide(String apkPath) {
        PackageManager pm = getPackageManager();
        // Reads the signatures from the APK file; a file that cannot be parsed or has no
        // signatures is rejected.
        PackageInfo descargado = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (descargado == null || descargado.signatures == null || descargado.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo instalado = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares each Signature in order, so the counts and orders must match
            // as well as the contents.
            return java.util.Arrays.equals(instalado.signatures, descargado.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //2nd method
    public void DownloadOnSDcard()  {
        try{
            URL url = new URL(urlpath);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(true);
            c.connect();
            String PATH = Environment.getExternalStorageDirectory() + "/download/";
            File file = new File(PATH);
            file.mkdirs();
            File outputFile = new File(file, ApkName);
            FileOutputStream fos = new FileOutputStream(outputFile);

            InputStream is = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            // read returns -1 at end of stream; each chunk of up to 1024 bytes is written as it
            // arrives.
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            is.close();
            Toast.makeText(getApplicationContext(), "Finalizado !!! "+outputFile.toString(), Toast.LENGTH_LONG).show();

        }catch(IOException e ){
            Toast.makeText(getApplicationContext(), "Error! "+e.toString(), Toast.LENGTH_LONG).show();
        }
    }

}
