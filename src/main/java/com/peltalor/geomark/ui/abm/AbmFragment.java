/*
 * Shows attendance marks fetched from a web service, filtered by a chosen supervisor and a mark
 * type. On view creation it reads the newest row of the local parametros table for the connection
 * flag and user id, then queues a supervisor-list request (tipo=4) and a marks request (tipo=3) on
 * one Volley queue. Both answers reach the same onResponse, which sorts each row by its "cod"
 * field, while the shared llamada_response field decides which branch of onResponse and
 * onErrorResponse runs. Swipe-to-refresh, the supervisor spinner and the filter dialog each clear
 * listamarcaciones before reloading, because onResponse only appends. Tapping a mark opens
 * reporte_marcas for that person.
 */
package com.peltalor.geomark.ui.abm;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltalor.geomark.AdapterMarcaciones;
import com.peltalor.geomark.Dialogos.DialogFragmentNovedad;
import com.peltalor.geomark.MarcacionesPO;
import com.peltalor.geomark.R;
import com.peltalor.geomark.database;
import com.peltalor.geomark.reporte_marcas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbmFragment extends Fragment implements Response.ErrorListener,Response.Listener<JSONObject> {

    ImageButton filtros;
    /**
     * Static, so the chosen filter is shared by every instance and survives view recreation. It
     * holds one of the dialog labels and is sent as the filtro parameter, so "Ingresos y Salidas"
     * goes out as "Ingresos%20y%20Salidas" after the space replacement.
     */
    public static String  filtro_marcaciones="Todos";
    private SwipeRefreshLayout swipeRefreshLayout;
    View view;
    private ArrayList<MarcacionesPO> listamarcaciones;
    Spinner promotores,novedades,supervisores;
    ProgressBar progreso;
    JsonObjectRequest jsonObjectRequest;
    RequestQueue request;
    private ArrayList<String> combopromotores = new ArrayList<String>();
    Button btnnovedad;
    private ArrayList<String> combonovedad = new ArrayList<String>();
    private ArrayList<String> combosupervisores = new ArrayList<String>();
    EditText desdeFecha,hastaFecha;
    /**
     * "0" for idsupervisor means no supervisor is chosen, and cargar_marcaciones then asks for one
     * instead of sending a request.
     */
    String idpromotor="0",idnovedad="0",idsupervisor="";
    /**
     * Set to 0 when no request is sent and to 1 when cargar_marcaciones or carga_supervisores
     * queues one. The value 2 selects the novelty-registration branch of onResponse and
     * onErrorResponse.
     */
    int llamada_response=0;
    String userid;
    private RecyclerView recycler_marcaciones;
    public static AbmFragment newInstance() {
        return new AbmFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=  inflater.inflate(R.layout.abm_fragment, container, false);
        swipeRefreshLayout= view.findViewById(R.id.swipeRefreshLayout);
        btnnovedad=view.findViewById(R.id.btn_novedad);
        supervisores=view.findViewById(R.id.cod_supervisor);
        filtros=view.findViewById(R.id.filtromarca);
        // A new queue is built for each view, because onDestroyView cancels and stops the previous
        // one.
        request = Volley.newRequestQueue(getContext());
        listamarcaciones= new ArrayList<>();
        recycler_marcaciones=view.findViewById(R.id.marcas);
        recycler_marcaciones.setLayoutManager(new LinearLayoutManager(getContext()));
        // Resetting to "0" on each view creation means the first cargar_marcaciones below shows
        // the supervisor prompt rather than loading marks.
        idsupervisor="0";

        // The list is cleared first because onResponse adds rows to whatever listamarcaciones
        // already holds.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            public void onRefresh() {
                listamarcaciones.clear();
                cargar_marcaciones();
            }
        });
        // Both calls set llamada_response to 1, so their answers can arrive in either order and
        // are told apart only by the cod values in the rows.
        carga_supervisores();
        cargar_marcaciones();
        supervisores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "Seleccione un supervisor" placeholder that onResponse puts
                // before the real rows. For an item "12| apellido, nombre", the text before "|"
                // gives idsupervisor "12".
                if(position!=0){

                    // the item text starts with the supervisor id followed by "|"
                    idsupervisor=supervisores.getItemAtPosition(position).toString().substring(0,supervisores.getItemAtPosition(position).toString().indexOf("|"));

                }
                else{

                    idsupervisor="0";
                }
                // Every selection reloads, including a return to the placeholder, which then only
                // shows the prompt.
                listamarcaciones.clear();
                cargar_marcaciones();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        filtros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Seleccione una opcion")
                        .setIcon(R.mipmap.icon);
                // These labels are sent as the filtro value exactly as written.
                final CharSequence[] opciones ={"Todos","Ausentes","Ingresos y Salidas","Ingresos","Salidas","Novedades","Visitas"};
                builder.setItems(opciones, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Concatenating with "" turns the CharSequence into a String for the
                        // static field.
                        filtro_marcaciones=""+opciones[which];
                        listamarcaciones.clear();
                        cargar_marcaciones();
                    }
                });


                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        btnnovedad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragmentNovedad dialogFragment = new DialogFragmentNovedad();
                // The dialog fragment handles the new novelty itself, and nothing here reloads the
                // list when it closes.
                dialogFragment.show(getFragmentManager(), "Nueva Novedad");

            }
        });

        return view;
    }

    /**
     * Loads marks only when the newest parametros row exists and its conectado flag is non-zero.
     * With no row, it shows a toast asking for the user data. With the flag at 0, it sends nothing
     * and leaves llamada_response at 0. Otherwise it stores userid and, when a supervisor is
     * chosen, queues a tipo=3 GET whose answer onResponse turns into listamarcaciones rows.
     */
    private void cargar_marcaciones(){

        // The database is opened on each call and closed at the end, after the cursor is closed.
        database admin = new database(getContext(), "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        llamada_response=0;
        // "order by id DESC limit 1" reads only the most recent parameter row. Column 0 is
        // conectado and column 1 is usuarioid.
        Cursor estado_user=bd.rawQuery("select conectado,usuarioid,phoneimei,tiempo_localizacion from parametros order by id DESC limit 1",null);
        if(estado_user.moveToFirst()){
            if(estado_user.getInt(0)==0){

                llamada_response=0;

            }
            else{
                llamada_response=1;
                userid=estado_user.getString(1);
                if(idsupervisor!="0"){
                    String URL="http://www.marcaciones.example/webserv/webService_novedad.php?usuarioid="+userid+"&tipo=3&supervisor="+idsupervisor+"&filtro="+filtro_marcaciones;
                    // Only spaces are encoded, because the filter labels contain spaces. Any other
                    // character in userid or the filter goes out unchanged.
                    URL=URL.replace(" ","%20");

                    // The fragment is both the success listener and the error listener, so every
                    // answer from this queue arrives at onResponse or onErrorResponse.
                    jsonObjectRequest= new JsonObjectRequest(Request.Method.GET,URL,null,this,this);
                    request.add(jsonObjectRequest); //agregar a la cola de peticiones
                }
                else{

                    Mensaje("Seleccione un supervisor las marcaciones.");
                    // No request will end the refresh animation on this path, so it is stopped
                    // here.
                    swipeRefreshLayout.setRefreshing(false);
                }

            }

            estado_user.close();
        }
        else{
            // The cursor is closed on both paths before the database is closed.
            estado_user.close();
            Toast.makeText(getContext(),"Por favor, primero ingreses los datos del usuario provistos por el administrador.",Toast.LENGTH_SHORT).show();

        }
        bd.close();
    }

    public void Mensaje(String cadena){
        Toast.makeText(getContext(),cadena, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers that arrive after this would reach a fragment without a context.
        request.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> peticion) {
                // Returning true for every request cancels all of them, whichever method queued
                // them.
                return true;
            }
        });
        // Stopping the queue halts its dispatch threads. onCreateView creates a fresh queue for
        // the next view.
        request.stop();
    }

    /**
     * Same parameter check as cargar_marcaciones, but it asks for tipo=4 with no supervisor or
     * filter. The answer's cod 4 rows fill combosupervisores and the supervisor spinner.
     */
    private void carga_supervisores(){
        database admin = new database(getContext(), "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        llamada_response=0;
        Cursor estado_user=bd.rawQuery("select conectado,usuarioid,phoneimei,tiempo_localizacion from parametros order by id DESC limit 1",null);
        if(estado_user.moveToFirst()){
            if(estado_user.getInt(0)==0){

                llamada_response=0;

            }
            else{
                llamada_response=1;
                userid=estado_user.getString(1);
                String URL="http://www.marcaciones.example/webserv/webService_novedad.php?usuarioid="+userid+"&tipo=4";
                URL=URL.replace(" ","%20");

                jsonObjectRequest= new JsonObjectRequest(Request.Method.GET,URL,null,this,this);
                request.add(jsonObjectRequest); //agregar a la cola de peticiones

            }

            estado_user.close();
        }
        else{
            estado_user.close();
            Toast.makeText(getContext(),"Por favor, primero ingreses los datos del usuario provistos por el administrador.",Toast.LENGTH_SHORT).show();

        }
        bd.close();
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        // The refresh animation is ended on any failure, so the swipe gesture can be used again.
        swipeRefreshLayout.setRefreshing(false);
        if(progreso!=null)
            progreso.setVisibility(View.INVISIBLE);
        // The error toast appears only when a request was recorded as sent (1 or 2), not when
        // llamada_response is 0.
        if(llamada_response==1)
            Mensaje("Ocurrio un error al intentar conectarse al servidor.");
        if(llamada_response==2)
            Mensaje("Ocurrio un error al intentar conectarse al servidor.");
    }

    @Override
    public void onResponse(JSONObject response) {

        // "tabla" is an array whose first row carries the status in field1: 1 means incomplete
        // request data, 2 means unregistered user and 3 means no records. optInt returns 0 when
        // field1 is absent, so a data row falls through to the parsing below.
        if(llamada_response==1){
            JSONArray json=new JSONArray();
            JSONObject jsonObject=null;
            Integer retorno=0;
            try {
                json=response.getJSONArray("tabla");
                jsonObject=json.getJSONObject(0);
                retorno=jsonObject.optInt("field1");
            } catch (JSONException e) {
                // If "tabla" is missing or empty, json stays an empty array and retorno stays 0.
                // The getJSONObject(0) call below then throws a JSONException, which the catch
                // near the end handles by stopping the refresh.
                e.printStackTrace();
            }
            try{
                if(retorno==1){

                    Toast.makeText(getContext(),"Datos imcompletos peticion http.",Toast.LENGTH_SHORT).show();
                    return;

                }
                else if(retorno==2){

                    Toast.makeText(getContext(),"El usuario no esta registrado en el servidor.",Toast.LENGTH_SHORT).show();
                    return;


                }
                else if(retorno==3){
                    Toast.makeText(getContext(),"No se encontraron registros.",Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setRefreshing(false);
                    // listamarcaciones was cleared before the request, so this adapter shows an
                    // empty list in place of the previous rows.
                    AdapterMarcaciones adapter= new AdapterMarcaciones(listamarcaciones);
                    recycler_marcaciones.setAdapter(adapter);
                    return;
                }

                // The first row's cod decides which placeholder goes to the front of its combo
                // list, so a spinner's position 0 is always that placeholder.
                jsonObject=json.getJSONObject(0);
                if(jsonObject.getInt("cod")==1)
                    combopromotores.add("Seleccione un promotor");
                if(jsonObject.getInt("cod")==2)
                    combonovedad.add("Seleccione una novedad");
                if(jsonObject.getInt("cod")==4)
                    combosupervisores.add("Seleccione un supervisor");

                // Rows with cod 1 and 4 become "id| apellido, nombre" and rows with cod 2 become
                // "id| nombre_novedad". An id of 7 gives "7| " followed by the names, and the
                // spinner listener later reads back "7" from the text before "|".
                for(int i=0;i<json.length();i++){
                    jsonObject=json.getJSONObject(i);

                    if(jsonObject.getInt("cod")==1)
                        combopromotores.add(jsonObject.getString("id")+"| "+jsonObject.getString("apellido")+", "+jsonObject.getString("nombre"));
                    if(jsonObject.getInt("cod")==2)
                        combonovedad.add(jsonObject.getString("id")+"| "+jsonObject.getString("nombre_novedad"));
                    if(jsonObject.getInt("cod")==4)
                        combosupervisores.add(jsonObject.getString("id")+"| "+jsonObject.getString("apellido")+", "+jsonObject.getString("nombre"));


                    // Rows with cod 3 become MarcacionesPO entries whose icon depends on tipo.
                    // Ingreso and Salida use ic_presente, Ausente uses ic_ausente, Novedad uses
                    // ic_novedad, and any other value uses ic_calendar.
                    if(jsonObject.getInt("cod")==3){

                        switch(jsonObject.getString("tipo")){

                            case "Ingreso":

                                listamarcaciones.add(new MarcacionesPO(jsonObject.getString("nro_telefono"),jsonObject.getString("apellido")+", "+jsonObject.getString("nombre"),jsonObject.getString("tipo"),jsonObject.getString("hora"),jsonObject.getString("lugar"),R.drawable.ic_presente));
                                break;
                            case "Salida":

                                listamarcaciones.add(new MarcacionesPO(jsonObject.getString("nro_telefono"),jsonObject.getString("apellido")+", "+jsonObject.getString("nombre"),jsonObject.getString("tipo"),jsonObject.getString("hora"),jsonObject.getString("lugar"),R.drawable.ic_presente));
                                break;
                            case "Ausente":

                                listamarcaciones.add(new MarcacionesPO(jsonObject.getString("nro_telefono"),jsonObject.getString("apellido")+", "+jsonObject.getString("nombre"),jsonObject.getString("tipo"),jsonObject.getString("hora"),jsonObject.getString("lugar"),R.drawable.ic_ausente));
                                break;
                            case "Novedad":

                                listamarcaciones.add(new MarcacionesPO(jsonObject.getString("nro_telefono"),jsonObject.getString("apellido")+", "+jsonObject.getString("nombre"),jsonObject.getString("tipo"),jsonObject.getString("hora"),jsonObject.getString("lugar"),R.drawable.ic_novedad));
                                break;
                            default:
                                listamarcaciones.add(new MarcacionesPO(jsonObject.getString("nro_telefono"),jsonObject.getString("apellido")+", "+jsonObject.getString("nombre"),jsonObject.getString("tipo"),jsonObject.getString("hora"),jsonObject.getString("lugar"),R.drawable.ic_calendar));
                                break;

                        }



                    }
                }
                // jsonObject still holds the last row from the loop, so that row's cod chooses
                // which spinner or list gets a new adapter.
                if(jsonObject.getInt("cod")==1){
                    ArrayAdapter<String> combo= new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item,combopromotores);
                    promotores.setAdapter(combo);
                }
                if(jsonObject.getInt("cod")==2){
                    ArrayAdapter<String> combo= new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item,combonovedad);
                    novedades.setAdapter(combo);
                }
                if(jsonObject.getInt("cod")==4){
                    ArrayAdapter<String> combo= new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item,combosupervisores);
                    supervisores.setAdapter(combo);
                }
                // Only a marks answer stops the refresh animation. A supervisor-list answer leaves
                // it as it was.
                if(jsonObject.getInt("cod")==3){
                    swipeRefreshLayout.setRefreshing(false);
                    AdapterMarcaciones adapter= new AdapterMarcaciones(listamarcaciones);

                    // getChildAdapterPosition maps the tapped row view to its index, and that
                    // index matches listamarcaciones because the adapter was built from that list.
                    adapter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Date c = Calendar.getInstance().getTime();
                            // The pattern gives a day/month/four-digit-year string for today,
                            // using the device's default time zone.
                            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                            String formattedDate = df.format(c);
                            Intent reporte = new Intent(getContext(), reporte_marcas.class);
                            reporte.putExtra("promotor",listamarcaciones.get(recycler_marcaciones.getChildAdapterPosition(v)).getNombre() );
                            reporte.putExtra("num_promotor",listamarcaciones.get(recycler_marcaciones.getChildAdapterPosition(v)).getTelefono());
                            reporte.putExtra("fecha",formattedDate );
                            startActivityForResult(reporte,0);
                        }
                    });
                    recycler_marcaciones.setAdapter(adapter);
                }
            }catch(Error e){
                e.printStackTrace();
            }

            catch (JSONException e) {
                swipeRefreshLayout.setRefreshing(false);
                e.printStackTrace();
            }
        }

        // This branch reads the result of registering a novelty. field1 0 is a partial failure, 1
        // is incomplete data, 2 is an unregistered user, 3 means the option is not allowed, and 4
        // is success, which opens a confirmation dialog.
        if(llamada_response==2){
            JSONArray json=response.optJSONArray("tabla");
            JSONObject jsonObject=null;
            Integer retorno=0;
            try {
                jsonObject=json.getJSONObject(0);
                retorno=jsonObject.optInt("field1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try{
                if(retorno==0){
                    Toast.makeText(getContext(),"Ocurrio algunos errores al registrar las novedades, consulta en la paltaforma.",Toast.LENGTH_SHORT).show();
                    progreso.setVisibility(View.INVISIBLE);
                    return;
                }
                else if(retorno==1){

                    Toast.makeText(getContext(),"Datos imcompletos peticion http.",Toast.LENGTH_SHORT).show();
                    progreso.setVisibility(View.INVISIBLE);
                    return;

                }
                else if(retorno==2){

                    Toast.makeText(getContext(),"El usuario no esta registrado en el servidor.",Toast.LENGTH_SHORT).show();
                    progreso.setVisibility(View.INVISIBLE);
                    return;


                }
                else if(retorno==3){

                    Toast.makeText(getContext(),"Usted no esta habilitado para esta opción.",Toast.LENGTH_SHORT).show();
                    progreso.setVisibility(View.INVISIBLE);
                    return;
                }
                else if(retorno==4){
                    progreso.setVisibility(View.INVISIBLE);
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                    builder1.setMessage("La novadad fue agregada correctamente.").setTitle("Atención");
                    builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Pressing Ok clears the date fields and the combo and mark lists
                            // before reloading. cargar_marcaciones then resets llamada_response to
                            // 1, so the next answer is parsed as marks.
                            desdeFecha.setText("");
                            hastaFecha.setText("");
                            combonovedad.clear();
                            combopromotores.clear();
                            listamarcaciones.clear();
                            cargar_marcaciones();
                        }
                    });
                    AlertDialog dialog = builder1.create();

                    dialog.show();
                }
            }catch(Error e){
                progreso.setVisibility(View.INVISIBLE);
                e.printStackTrace();
            }

        }
    }
}
