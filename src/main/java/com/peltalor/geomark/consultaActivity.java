/*
 * Shows a one-column history of the device's stored check-ins or sent notes between two dates the
 * user picks. The two image buttons open date pickers that write dd/MM/yyyy text into the from and
 * to fields. The query button checks that both fields are filled and then calls cargargrilla. That
 * method reads the radio buttons to choose a query, runs it on the local database with the two
 * dates as bound arguments, turns each row into a list item and replaces the RecyclerView adapter.
 */
package com.peltalor.geomark;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

public class consultaActivity extends AppCompatActivity  implements View.OnClickListener, AdapterView.OnItemClickListener {

    RecyclerView recycler;
    EditText desdeFecha,hastaFecha;
    Button btnconsulta;
    ImageButton ibObtenerFechadesde,ibObtenerFechahasta;
    RadioButton reporte_marcaciones,reporte_notas;
    TextView tituloreporte;
    /**
     * Rebuilt on each check-in query and filled in the newest-first order returned by the SQL.
     */
    ArrayList<datos_consulta> listaDatos;

    // Constantes
    private static final String CERO = "0";
    private static final String BARRA = "/";

    // Calendario para obtener la fecha actual
    public final Calendar c = Calendar.getInstance();

    /**
     * Read once when the activity object is built, so both pickers open on that day even after a
     * date was already chosen. mes stays zero-based, which is the form DatePickerDialog expects.
     */
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);

    //notas en historial
    ArrayList<notas_consulta> listaNotas;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta);

        recycler=findViewById(R.id.grillaconsulta);
        // A grid with a single span lays the items out as a plain vertical list.
        recycler.setLayoutManager(new GridLayoutManager(this,1));
        desdeFecha = findViewById(R.id.fecha_desde); //txt desde
        hastaFecha = findViewById(R.id.fecha_hasta); //txt hasta
        btnconsulta = findViewById(R.id.consulta);//boton para consultar
        reporte_marcaciones=findViewById(R.id.rep_marcacion);
        reporte_notas=findViewById(R.id.rep_notas);
        tituloreporte=findViewById(R.id.tituloconsulta);

        ibObtenerFechadesde = findViewById(R.id.ib_desde);
        ibObtenerFechahasta = findViewById(R.id.ib_hasta);
        // Each radio click clears the other one, so at most one report is checked. cargargrilla
        // runs the notes query whenever reporte_marcaciones is not checked, including when neither is.
        reporte_marcaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reporte_notas.setChecked(false);
                tituloreporte.setText("Detalles de marcaciones");
            }
        });
        reporte_notas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reporte_marcaciones.setChecked(false);
                tituloreporte.setText("Notas enviadas");
            }
        });

        ibObtenerFechadesde.setOnClickListener(this);
        ibObtenerFechahasta.setOnClickListener(this);

        btnconsulta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked. A from date later than the to date passes this check,
                // returns no rows from BETWEEN, and so shows the empty-period toast.
                if(desdeFecha.getText().toString().isEmpty())
                {
                    Toast.makeText(getApplicationContext(), "Por favor seleccione una fecha (Desde) correcta.", Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(hastaFecha.getText().toString().isEmpty())
                {
                    Toast.makeText(getApplicationContext(), "Por favor seleccione una fecha (Hasta) correcta.", Toast.LENGTH_SHORT).show();
                    return;
                }

                cargargrilla();

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Shared handler for the two date buttons. Clicks from any other view that uses this
        // listener fall through and do nothing.
        switch (v.getId()) {
            case R.id.ib_desde:
                obtenerFechadesde();
                break;
            case R.id.ib_hasta:
                obtenerFechahasta();
                break;

        }
    }

    private void cargargrilla()
    {

        // The helper's constructor ignores the name and version given here and always opens
        // db_local at its own version. The first getWritableDatabase call may therefore run
        // onCreate or onUpgrade.
        database admin= new database(this,"db_local",null,1);
        SQLiteDatabase bd=admin.getWritableDatabase();

        herramientas fec = new herramientas();

        // The notes query is the default: it runs whenever the check-ins radio is unchecked.
        if(reporte_marcaciones.isChecked())
        {
            // The join keeps only rows whose usuario equals the usuarioid of the parametros row
            // with the highest id, so rows of other users are left out. A tipomarca other than I,
            // S or A, or an integrado other than 0 or 1, comes back as NULL. The bound values are
            // the field texts after fec.fechainvertida; if SQLite's date() cannot parse one, it
            // yields NULL and no row matches.
            Cursor fila=bd.rawQuery("select date(fechaalta), time(fechaalta) as hora,  case tipomarca  " +
                        "when 'I' then ' Ingreso '  when 'S' then ' Salida   '  when 'A' then ' Visita '  end as Tipo, reg.comentario as lugar, " +
                        "case integrado  when 0 then ' Pendiente '  when 1 then ' Enviado   '  end as estado " +
                        "from marcacion as reg inner join " +
                        " parametros as p on p.usuarioid=reg.usuario and p.id=(select max(id) from parametros) "+
                        " where (date(fechaalta) between date(?) and date(?)) " +
                        "order by fechaalta DESC"
                    ,new String[]{fec.fechainvertida(desdeFecha.getText().toString()),fec.fechainvertida(hastaFecha.getText().toString())});

            // Column indexes 0 to 4 are passed in select order: date, hora, Tipo, lugar, estado.
            listaDatos = new ArrayList<>();

            if( fila.moveToFirst() ) {
                do {
                    listaDatos.add(new datos_consulta(fila.getString(0),fila.getString(1), fila.getString(2),fila.getString(3),fila.getString(4)));

                } while( fila.moveToNext() );
            }
            else
            {   Toast.makeText(this, "No existen registros en el periodo seleccionado. Desde:"+
                    fec.fechainvertida(desdeFecha.getText().toString())+" , Hasta:"+fec.fechainvertida(hastaFecha.getText().toString()), Toast.LENGTH_SHORT).show();

            }
            // The adapter is set even when nothing matched, so an empty result clears the rows
            // left from the previous query.
            AdapterDatos adapter = new AdapterDatos(listaDatos);
            recycler.setAdapter(adapter);
            fila.close();
        }
        else
        {
            // Uses the same user and date filter as the check-in query, but on the nota table.
            // asunto is aliased as lugar, so it gets the same column name as a check-in's place.
            Cursor fila=bd.rawQuery("select nota.id, date(fechaalta), time(fechaalta) as hora,  tiponota,  asunto as lugar, nota, codentidad, valor, " +
                        "case integrado  when 0 then ' Pendiente '  when 1 then ' Enviado   '  end as estado, p.usuario " +
                        "from nota " +
                        "inner join " +
                        " parametros as p on p.usuarioid=nota.usuario and p.id=(select max(id) from parametros) "+
                        " where (date(fechaalta) between date(?) and date(?)) " +
                        "order by fechaalta DESC"
                    ,new String[]{fec.fechainvertida(desdeFecha.getText().toString()),fec.fechainvertida(hastaFecha.getText().toString())});

            listaNotas = new ArrayList<>();

            if( fila.moveToFirst() ) {
                do {

                    // Indexes 0 to 8 are passed in select order, from nota.id through estado.
                    listaNotas.add(new notas_consulta(fila.getString(0),fila.getString(1), fila.getString(2),fila.getString(3),
                            fila.getString(4),fila.getString(5),fila.getString(6),fila.getString(7),fila.getString(8)));
                } while( fila.moveToNext() );
            }
            else
            {   Toast.makeText(this, "No existen registros en el periodo seleccionado. Desde:"+
                    fec.fechainvertida(desdeFecha.getText().toString())+" , Hasta:"+fec.fechainvertida(hastaFecha.getText().toString()), Toast.LENGTH_SHORT).show();

            }
            // This copy compiles only because notas_consulta is a subtype of datos_consulta, so
            // the shared AdapterDatos shows notes through that type.
            recycler.setAdapter(new AdapterDatos(new ArrayList<datos_consulta>(listaNotas)));
            fila.close();
        }

        // Closed after the cursor is done, which means the database is reopened on every query.
        bd.close();

    }

    private void obtenerFechadesde(){

        // For example, picking day 7 of the ninth month gives month 8, which the listener turns
        // into 07/09 followed by the four-digit year. The picker starts at anio, mes and dia, not
        // at the text already in the field.
        DatePickerDialog recogerFechadesde = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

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

            //Al colocar esos valores Haces que aparezca la fecha actual

        }, anio, mes, dia);

        recogerFechadesde.show();

    }


    private void obtenerFechahasta(){

        // Uses the same formatting as obtenerFechadesde but writes into the to field.
        DatePickerDialog recogerFechahasta = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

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

            //Al colocar esos valores Haces que aparezca la fecha actual

        }, anio, mes, dia);

        recogerFechahasta.show();

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
}
