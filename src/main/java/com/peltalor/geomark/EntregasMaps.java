/*
 * Shows the pending receipts of one client from the local SQLite table comprobantes and lets the
 * user record a delivery outcome for one of them. onCreate reads the client code from the intent
 * extras into clientefiltro, stamps the visit start time on that client's pending rows, then loads
 * those rows into the RecyclerView. Tapping a row opens a dialog with a spinner of outcome codes.
 * Confirming writes the chosen code, description and finish time to that receipt, sets its estado
 * to 1 and closes the screen. listacomprobantes is shared between the loading code and the tap
 * handler, which uses it to map a row back to its receipt.
 */
package com.peltalor.geomark;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EntregasMaps extends AppCompatActivity {
    /**
     * cargar_comprobantes only appends to this list, so it must be cleared before each reload. The
     * tap handler indexes it by adapter position.
     */
    ArrayList<ComprobantesPO> listacomprobantes=new ArrayList<>();
    RecyclerView recycler_comprobantes;
    Bundle parametros =null;
    SwipeRefreshLayout swipeRefreshLayout1;
    Button recargar;
    View view;

    /**
     * clientefiltro limits every query and update in this screen to one client.
     */
    String clientefiltro,fechafiltro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entregas_maps);

        swipeRefreshLayout1=findViewById(R.id.swipeRefreshLayoutcomprobates);
        recycler_comprobantes=findViewById(R.id.comprobantes);
        recycler_comprobantes.setLayoutManager(new LinearLayoutManager(this));
        swipeRefreshLayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first is needed because cargar_comprobantes only appends. Without it, a
                // refresh would list every receipt twice.
                listacomprobantes.clear();
                cargar_comprobantes();
                // The load runs synchronously and has finished by this point, so the refresh
                // indicator can be stopped right away.
                swipeRefreshLayout1.setRefreshing(false);
            }
        });

        listacomprobantes.clear();
        Bundle extras =getIntent().getExtras();
        parametros = extras;
        if (extras != null){
            // Without extras, clientefiltro stays null, and String.valueOf later binds it as the
            // text null.
            clientefiltro=extras.getString("codcliente");
        }
        // Must run after clientefiltro is read from the extras, because both calls filter on it.
        marca_inicio_visita();
        cargar_comprobantes();

        // The up arrow sends android.R.id.home, and onOptionsItemSelected handles that by
        // finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle("MarcaGeo");
    }


    private void marca_inicio_visita() {
        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        // The 24-hour pattern writes five past two in the afternoon as 14:05:00. Its fixed-width
        // fields make the stored text sort in time order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String fecha = dateFormat.format(date);

        ContentValues cv = new ContentValues();
        cv.put("iniciovisita", fecha);
        // Only this client's rows that are still pending (estado -1 or 0) get the start time, and
        // opening the screen again overwrites it.
        bd.update("comprobantes", cv, "cliente=? and estado in (-1,0)", new String[]{String.valueOf(clientefiltro)});
    }
    /**
     * id_motivo and motivo come from splitting the spinner text and still carry spaces around the
     * separator, which the trim calls remove.
     */
    private void marca_fin_visita(String codcliente,String nroreal,String id_motivo,String motivo) {
        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String fecha = dateFormat.format(date);

        ContentValues cv = new ContentValues();
        cv.put("motivoid", id_motivo.trim());
        cv.put("motivo", motivo.trim());
        cv.put("integrado",0);
        cv.put("finvisita", fecha);
        // Setting estado to 1 takes the row out of the pending filter (-1, 0) used by
        // cargar_comprobantes. integrado is reset to 0 at the same time.
        cv.put("estado", 1);
        // Matches both client and receipt number, so only this client's rows with the tapped
        // receipt number change.
        bd.update("comprobantes", cv, "cliente=? and nroreal=?", new String[]{String.valueOf(codcliente), String.valueOf(nroreal)});
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Only the up arrow is handled here, and every other item goes to the default handling.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the menu is shown, though nothing is inflated into it.
        return true;
    }

    private void cargar_comprobantes() {
        database admin = new database(this, "db_local", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        String str_query;

        // Columns are later read by position, so the indices depend on the table's column order
        // and on totales coming after all of the table's columns.
        str_query="select *,cast(monto as decimal)as totales from comprobantes where estado in (-1,0) and cliente=? order by razonsoc";

        Cursor filas = bd.rawQuery(str_query,new String[]{String.valueOf(clientefiltro)});
             if (filas.moveToFirst()) {
                 do {
                     // The amount is grouped by thousands, for example 1500000 becomes Gs.
                     // 1,500,000 in a locale that groups with commas. The default locale chooses
                     // the separator.
                     listacomprobantes.add(new ComprobantesPO(filas.getString(2), filas.getString(3), filas.getString(0), filas.getString(1), filas.getString(14), "Gs. "+String.format("%,d",filas.getLong(16))));
                 } while (filas.moveToNext());
                 // When no rows match, the else branch below sets an empty adapter.
                 AdapterComprobantes adapter=new AdapterComprobantes(listacomprobantes);
                 adapter.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         // The options are rebuilt on every tap, so they reflect tablagenerica at
                         // that moment.
                         ArrayList<String> estado_entregas = new ArrayList<>();

                         database datos = new database(getApplicationContext(), "db_local", null, 13);
                         SQLiteDatabase db = datos.getWritableDatabase();

                         String tipo="estados";

                         // This fixed option is always added first, so it is the spinner's default
                         // selection.
                         estado_entregas.add("10 | Entrega Exitosa!");

                         Cursor fila = db.rawQuery("select valor1char,descripcion from tablagenerica where tipo=? order by descripcion",new String[]{tipo});
                         if (fila.moveToFirst()) {
                             do {
                                 // Each entry has the form code | description, which the OK
                                 // handler splits at the first |.
                                 estado_entregas.add(fila.getString(0)+" | "+fila.getString(1));
                             } while (fila.moveToNext());
                         }
                         fila.close();
                         db.close();

                         ArrayAdapter<String> adaptador = new ArrayAdapter<>(getApplicationContext(),android.R.layout.simple_dropdown_item_1line,estado_entregas);

                         AlertDialog.Builder builder = new AlertDialog.Builder(EntregasMaps.this);
                         // Inflated without a parent because the dialog provides the container
                         // once setView attaches it.
                         View mView = getLayoutInflater().inflate(R.layout.dialog_entregas, null);
                         builder.setTitle("Seleccione una estado de entrega");

                         Spinner mspinner = mView.findViewById(R.id.spinner_entregas);
                         mspinner.setAdapter(adaptador);

                         // On OK, the selected text is split at the first |. For "10 | Entrega
                         // Exitosa!", the part before it, "10 ", becomes the motivo id, and "
                         // Entrega Exitosa!" becomes the motivo. marca_fin_visita trims both.
                         builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int id) {
                                 // The position is looked up from the tapped view when OK is
                                 // pressed. It indexes listacomprobantes, so the list and the
                                 // adapter must stay in the same order.
                                 marca_fin_visita(clientefiltro,listacomprobantes.get(recycler_comprobantes.getChildAdapterPosition(v)).getNroreal(),mspinner.getSelectedItem().toString().substring(0,mspinner.getSelectedItem().toString().indexOf("|")),mspinner.getSelectedItem().toString().substring(mspinner.getSelectedItem().toString().indexOf("|")+1 ,mspinner.getSelectedItem().toString().length()));
                                 // The screen closes right after the update instead of reloading
                                 // the list.
                                 finish();
                             }
                         });
                         builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int id) {
                                 // User cancelled the dialog
                             }
                         });
                         builder.setView(mView);
                         AlertDialog dialog = builder.create();
                         dialog.show();


                     }
                 });
                 recycler_comprobantes.setAdapter(adapter);
             } else {
                 // Setting an adapter even when there are no rows clears any rows left on screen
                 // from an earlier load during a refresh.
                 recycler_comprobantes.setAdapter(new AdapterComprobantes(listacomprobantes));
             }
             // The cursor is closed before the database that produced it.
             filas.close();
             bd.close();

    }

    public void Mensaje(String cadena) {
        // Shows cadena as a long toast on this activity.
        Toast.makeText(this, cadena, Toast.LENGTH_LONG).show();
    }

}
