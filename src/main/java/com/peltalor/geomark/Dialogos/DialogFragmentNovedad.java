/*
 * Shows a dialog where the user picks a promoter, a novelty type and a from/to date range, then
 * sends them to a web service. On creation it reads the newest row of the local parametros table
 * and, if that row marks the user as connected, queues two GET requests (tipo=1 and tipo=2) whose
 * JSON answers fill the promoter and novelty spinners. The shared field llamada_response tells the
 * single onResponse/onErrorResponse pair which kind of call is pending: 1 for the list loads, 2
 * for the submission. The spinner listeners keep the chosen ids, which the send button checks
 * before calling enviar_novedades. After a successful save, both lists are cleared and loaded
 * again.
 */
package com.peltalor.geomark.Dialogos;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltalor.geomark.R;
import com.peltalor.geomark.database;
import com.peltalor.geomark.herramientas;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own Volley listener for every request it queues, so the answers of all three
 * calls arrive in the same two callbacks.
 */
public class DialogFragmentNovedad extends DialogFragment  implements Response.ErrorListener, Response.Listener<JSONObject> {

    EditText desdeFecha;
    EditText hastaFecha;
    ImageButton ibObtenerFechadesde;
    ImageButton ibObtenerFechahasta;
    Spinner promotores,supervisores,novedades;
    Button btnnovedad;
    ImageButton btnsalir;
    /**
     * Holds a prompt at position 0, then "id| apellido, nombre" entries; the listeners rely on
     * that layout to map position 0 to "0" and to cut the id at the bar.
     */
    private ArrayList<String> combopromotores= new ArrayList<>() ;
    /**
     * Same layout as combopromotores: a prompt at position 0, then "id| nombre_novedad" entries.
     */
    private ArrayList<String> combonovedad= new ArrayList<>() ;
    RequestQueue request;
    JsonObjectRequest jsonObjectRequest;
    String userid;
    /**
     * "0" means nothing chosen; the send button refuses to submit while either id is still "0".
     */
    String idpromotor="0",idnovedad="0",idsupervisor="";
    ProgressBar progreso;
    /**
     * 0 means no call is pending or the user is offline, 1 means a list load and 2 means a
     * submission; it is set just before queuing and read in the callbacks, so a later call
     * overwrites the value of an earlier one.
     */
    int llamada_response=0 ;
    private static final String CERO = "0";
    private static final String BARRA = "/";
    //Calendario para obtener fecha & hora
    public final Calendar c = Calendar.getInstance();
    //Variables para obtener la fecha
    final int mes = c.get(Calendar.MONTH);
    /**
     * These are computed once, when the fragment is built, so both pickers open at that day; mes
     * stays 0-based, which is what DatePickerDialog takes.
     */
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {




        // The whole dialog, with its views and listeners, comes from crearDialogonovedad.
        return crearDialogonovedad();
    }

    private AlertDialog crearDialogonovedad() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater= getActivity().getLayoutInflater();
        View v =inflater.inflate(R.layout.fragment_dialog_fragment_novedad,null);
        builder.setView(v);
        desdeFecha =v.findViewById(R.id.fecha_desde1);
        hastaFecha =v.findViewById(R.id.fecha_hasta1);
        ibObtenerFechadesde = v.findViewById(R.id.ib_desde1);
        ibObtenerFechahasta = v.findViewById(R.id.ib_hasta1);
        btnnovedad=v.findViewById(R.id.btn_novedad);
        // The queue must exist before carga_promotores and carga_novedades run below, because both
        // add requests to it.
        request = Volley.newRequestQueue(getContext());
        btnsalir=v.findViewById(R.id.btnsalir);
        promotores = v.findViewById(R.id.cod_promotor);
        novedades = v.findViewById(R.id.cod_novedad);
        progreso = v.findViewById(R.id.progreso1);
        // The bar is shown only while a submission is pending, in enviar_novedades.
        progreso.setVisibility(View.INVISIBLE);
        idsupervisor="0";


        // Both loads set llamada_response to 1, so onResponse tells their answers apart by the cod
        // of the rows, and either may arrive first.
        carga_promotores();
        carga_novedades();

        novedades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {

                if (!(position == 0)) {
                    // The id is the text before the first "|"; for example "7| Vacaciones" gives
                    // "7". Position 0 holds the prompt, so it maps back to "0".
                    idnovedad = parent.getItemAtPosition(position).toString().substring(0, parent.getItemAtPosition(position).toString().indexOf("|"));

                } else {
                    idnovedad = "0";

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        promotores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {

                if (!(position == 0)) {
                    // Same extraction as for novedades; "12| Perez, Ana" gives idpromotor "12".
                    idpromotor = parent.getItemAtPosition(position).toString().substring(0, parent.getItemAtPosition(position).toString().indexOf("|"));

                } else {
                    idpromotor = "0";

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        eventosBotones();


        return   builder.create() ;
    }
    /**
     * Long toast, used by the send button check and by onErrorResponse.
     */
    public void Mensaje(String cadena){
        Toast.makeText(getContext(), cadena, Toast.LENGTH_LONG).show();
    }

    private void eventosBotones() {
        btnsalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog leads to onDestroyView, which cancels any request still in
                // the queue.
                dismiss();
            }
        });

        ibObtenerFechadesde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtenerFechadesde();
            }
        });
        ibObtenerFechahasta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtenerFechahasta();
            }
        });

        btnnovedad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All four inputs are needed: both spinners past their prompt and both date fields
                // filled by the pickers; otherwise only a message is shown and nothing is sent.
                if(idnovedad=="0" || idpromotor=="0" || desdeFecha.getText().toString().isEmpty() || hastaFecha.getText().toString().isEmpty())
                {
                    Mensaje("Por favor seleccione todos los datos necesarios para enviar la nota.");
                }
                else
                {
                    /*ENVIO AL SERVER*/
                    enviar_novedades();
                }
            }
        });


    }

    /**
     * Requests the novelty list (tipo=2). Column 0 of the newest parametros row is conectado and
     * column 1 is usuarioid. When conectado is 0 nothing is requested and no message is shown;
     * when the table has no row, a toast asks for the user data.
     */
    private void carga_novedades()
    {

        database admin = new database(getContext(), "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();


        llamada_response=0;

        // Ordering by id descending with limit 1 takes the most recently inserted row.
        Cursor estado_user = bd.rawQuery("select conectado,usuarioid,phoneimei,tiempo_localizacion from parametros order by id DESC limit 1", null);
        if (estado_user.moveToFirst()) {


            if (estado_user.getInt(0)==0) {

                llamada_response=0;

            }
            else
            {
                llamada_response=1;
                userid=estado_user.getString(1);

                String URL = "http://api.servidor.example/webserv/webService_novedad.php?usuarioid="+userid+"&tipo=2";
                // Only spaces are escaped; any other character in userid goes into the URL as it
                // is.
                URL= URL.replace(" ", "%20");

                jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, this, this);
                request.add(jsonObjectRequest);


            }




            // The cursor is closed on both branches before the database is closed at the end.
            estado_user.close();



        } else {

            estado_user.close();
            Toast.makeText(getContext(), "Por favor, primero ingreses los datos del usuario provistos por el administrador.", Toast.LENGTH_SHORT).show();

        }
        bd.close();
    }

    /**
     * Sends the chosen promoter, novelty and date range with llamada_response set to 2, behind the
     * same parametros check as the list loads. Each date field holds dd/MM/yyyy text from the
     * pickers and is passed through fec.fechainvertida before it is appended to the URL.
     */
    private void enviar_novedades()
    {

        database admin = new database(getContext(), "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();


        llamada_response=0;

        herramientas fec =new herramientas();

        Cursor estado_user = bd.rawQuery("select conectado,usuarioid,phoneimei,tiempo_localizacion from parametros order by id DESC limit 1", null);
        if (estado_user.moveToFirst()) {


            if (estado_user.getInt(0)==0) {

                llamada_response=0;

            }
            else
            {

                // The bar appears only on this connected path; onErrorResponse hides it, and so do
                // the validacion 0 to 4 branches of onResponse.
                progreso.setVisibility(View.VISIBLE);
                llamada_response=2;
                userid=estado_user.getString(1);

                String URL = "http://api.servidor.example/webserv/webService_abmnovedad.php?usuarioid="+userid+"&id_promotor="+idpromotor+"&id_novedad="+idnovedad+"&fecha_desde="+fec.fechainvertida(desdeFecha.getText().toString())+"&fecha_hasta="+fec.fechainvertida(hastaFecha.getText().toString())+"";
                URL= URL.replace(" ", "%20");

                jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, this, this);
                request.add(jsonObjectRequest);


            }




            estado_user.close();



        } else {

            estado_user.close();
            Toast.makeText(getContext(), "Por favor, primero ingreses los datos del usuario provistos por el administrador.", Toast.LENGTH_SHORT).show();

        }
        bd.close();
    }

    /**
     * Same steps as carga_novedades, but with tipo=1, which loads the promoter list.
     */
    private void carga_promotores()
    {

        database admin = new database(getContext(), "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();


        llamada_response=0;

        Cursor estado_user = bd.rawQuery("select conectado,usuarioid,phoneimei,tiempo_localizacion from parametros order by id DESC limit 1", null);
        if (estado_user.moveToFirst()) {


            if (estado_user.getInt(0)==0) {

                llamada_response=0;

            }
            else
            {
                llamada_response=1;
                userid=estado_user.getString(1);

                String URL = "http://api.servidor.example/webserv/webService_novedad.php?usuarioid="+userid+"&tipo=1";
                URL= URL.replace(" ", "%20");

                jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, this, this);
                request.add(jsonObjectRequest);


            }




            estado_user.close();



        } else {

            estado_user.close();
            Toast.makeText(getContext(), "Por favor, primero ingreses los datos del usuario provistos por el administrador.", Toast.LENGTH_SHORT).show();

        }
        bd.close();
    }
    /**
     * Opens a picker at the day stored when the fragment was built and writes the choice into
     * desdeFecha as dd/MM/yyyy; for example, dayOfMonth 5 and month index 2 give "05" and "03".
     */
    private void obtenerFechadesde() {
        DatePickerDialog recogerFecha = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                //Esta variable lo que realiza es aumentar en uno el mes ya que comienza desde 0 = enero
                final int mesActual = month + 1;
                //Formateo el día obtenido: antepone el 0 si son menores de 10
                String diaFormateado = (dayOfMonth < 10)? CERO + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                //Formateo el mes obtenido: antepone el 0 si son menores de 10
                String mesFormateado = (mesActual < 10)? CERO + String.valueOf(mesActual):String.valueOf(mesActual);
                //Muestro la fecha con el formato deseado
                desdeFecha.setText(diaFormateado + BARRA + mesFormateado + BARRA + year);
            }
            //Estos valores deben ir en ese orden
        }, anio, mes, dia);
        //Muestro el widget
        recogerFecha.show();

    }
    /**
     * Same formatting as obtenerFechadesde, but it fills hastaFecha.
     */
    private void obtenerFechahasta() {
        DatePickerDialog recogerFecha = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                //Esta variable lo que realiza es aumentar en uno el mes ya que comienza desde 0 = enero
                final int mesActual = month + 1;
                //Formateo el día obtenido: antepone el 0 si son menores de 10
                String diaFormateado = (dayOfMonth < 10)? CERO + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                //Formateo el mes obtenido: antepone el 0 si son menores de 10
                String mesFormateado = (mesActual < 10)? CERO + String.valueOf(mesActual):String.valueOf(mesActual);
                //Muestro la fecha con el formato deseado
                hastaFecha.setText(diaFormateado + BARRA + mesFormateado + BARRA + year);
            }
            //Estos valores deben ir en ese orden
        }, anio, mes, dia);
        //Muestro el widget
        recogerFecha.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is the content of the AlertDialog built in onCreateDialog; a view returned
        // here would be set on that dialog as well.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers that arrive after the dialog is closed would reach a fragment without a context.
        request.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> peticion) {
                // Returning true for every request drops both list loads and any pending
                // submission alike.
                return true;
            }
        });
        // The queue is created only in crearDialogonovedad, so once stopped here it is not used
        // again.
        request.stop();
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Hidden for either kind of call; when llamada_response is 0 nothing else happens.
        progreso.setVisibility(View.INVISIBLE);

        if(llamada_response==1)
        {
            Mensaje("Ocurrio un error al intentar conectarse al servidor.");
        }

        if(llamada_response==2)
        {
            Mensaje("Ocurrio un error al intentar conectarse al servidor.");
        }


    }

    /**
     * List answers (1) carry a "tabla" array. field1 of the first row works as a status: 1, 2 and
     * 3 show messages, and any other value builds the lists. The cod of the first row picks which
     * prompt is added, each row is appended to the list of its own cod, and the cod of the last
     * row picks which spinner gets a new adapter.
     */
    @Override
    public void onResponse(JSONObject response) {

        if(llamada_response==1)
        {

            try {
                Integer validacion=0;
                // If "tabla" is missing, the JSONException is caught by the outer handler and the
                // spinners stay as they were.
                JSONArray json = response.getJSONArray("tabla");

                JSONObject jsonObject =null;

                try {
                    jsonObject = json.getJSONObject(0);
                    // optInt gives 0 when field1 is absent, so plain list rows fall through to the
                    // list-building branch.
                    validacion=jsonObject.optInt("field1");
                } catch (JSONException e) {
                    e.printStackTrace();

                }

                if (validacion==1)
                {
                    Toast.makeText(getContext(), "Datos imcompletos peticion http.", Toast.LENGTH_SHORT).show();
                }
                else if(validacion==2)
                {
                    Toast.makeText(getContext(), "El usuario no esta registrado en el servidor.", Toast.LENGTH_SHORT).show();
                }
                else if(validacion==3)
                {
                    Toast.makeText(getContext(), "Usted no esta habilitado para esta opción.", Toast.LENGTH_SHORT).show();
                }
                else {


                    // The prompt is added before the rows, so it sits at position 0, as the
                    // spinner listeners expect.
                    jsonObject = json.getJSONObject(0);
                    if (jsonObject.getInt("cod") == 1) {
                        combopromotores.add("Seleccione un promotor");
                    }
                    if (jsonObject.getInt("cod") == 2) {
                        combonovedad.add("Seleccione una novedad");
                    }
                    for (int i = 0; i < json.length(); i++) {
                        jsonObject = json.getJSONObject(i);
                        if (jsonObject.getInt("cod") == 1) {
                            combopromotores.add(jsonObject.getString("id") + "| " + jsonObject.getString("apellido") + ", " + jsonObject.getString("nombre"));
                        }
                        if (jsonObject.getInt("cod") == 2) {
                            combonovedad.add(jsonObject.getString("id") + "| " + jsonObject.getString("nombre_novedad"));
                        }

                    }
                    // jsonObject now holds the last row of the loop.
                    if (jsonObject.getInt("cod") == 1) {
                        try {


                            // A new adapter is built over the same list; after clear and reload,
                            // the spinner shows the rebuilt entries.
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, combopromotores);
                            promotores.setAdapter(spinnerArrayAdapter);

                        } catch (Error e) {
                            e.printStackTrace();
                        }

                    }
                    if (jsonObject.getInt("cod") == 2) {
                        try {


                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, combonovedad);
                            novedades.setAdapter(spinnerArrayAdapter);

                        } catch (Error e) {
                            e.printStackTrace();
                        }

                    }
                }

            } catch (Error e) {

                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Submission answers (2): field1 of the first row is 0 for a failed save, 1 to 3 for the
        // same messages as the list loads, and 4 for success.
        if (llamada_response==2)
        {


            try {
                Integer validacion=0;


                JSONObject jsonObject =null;

                try {
                    // If "tabla" or its first row is missing, validacion stays 0 and the failure
                    // toast is shown.
                    jsonObject = response.getJSONArray("tabla").getJSONObject(0);
                    validacion=jsonObject.optInt("field1");
                } catch (JSONException e) {
                    e.printStackTrace();

                }

                if (validacion==0)
                {
                    Toast.makeText(getContext(), "Ocurrio algunos errores al registrar las novedades, consulta en la paltaforma.", Toast.LENGTH_SHORT).show();
                    progreso.setVisibility(View.INVISIBLE);
                }
                else if (validacion==1)
                {
                    Toast.makeText(getContext(), "Datos imcompletos peticion http.", Toast.LENGTH_SHORT).show();
                    progreso.setVisibility(View.INVISIBLE);
                }
                else if(validacion==2)
                {
                    Toast.makeText(getContext(), "El usuario no esta registrado en el servidor.", Toast.LENGTH_SHORT).show();
                    progreso.setVisibility(View.INVISIBLE);
                }
                else if(validacion==3)
                {
                    Toast.makeText(getContext(), "Usted no esta habilitado para esta opción.", Toast.LENGTH_SHORT).show();
                    progreso.setVisibility(View.INVISIBLE);
                }
                else if(validacion==4)
                {
                    progreso.setVisibility(View.INVISIBLE);

                    // Confirms the save; pressing Ok resets the form.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                     builder.setMessage("La novadad fue agregada correctamente.")
                            .setTitle("Atención");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Emptying the dates and both lists before the reload keeps old
                            // entries from being appended twice by onResponse.
                            desdeFecha.setText("");
                            hastaFecha.setText("");
                            combonovedad.clear();
                            combopromotores.clear();

                            carga_promotores();
                            carga_novedades();
                        }
                    });


                    androidx.appcompat.app.AlertDialog dialog = builder.create();

                    dialog.show();

                }




            } catch (Error e) {
                // The bar is also hidden when an Error is thrown while handling the answer.
                progreso.setVisibility(View.INVISIBLE);
                e.printStackTrace();
            }



        }

    }
}
