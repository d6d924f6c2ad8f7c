/*
 * Lets the user build a list of pending order lines: a product picked from a spinner or typed as a
 * code, with a quantity and an optional date, unit and lot. onCreateView binds the views, fills
 * the product and unit pickers from tablagenerica, and reloads lines already stored in detallenota
 * with notaid 0. The add button checks the code and quantity, then llenarpedidos inserts the row
 * and appends it to ItemsPedidos. mostrarpedidos rebuilds the RecyclerView adapter, whose click
 * handler asks before removing a line from both the list and the table, so ItemsPedidos and the
 * notaid 0 rows are kept in step.
 */
package com.peltalor.geomark;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ItemsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ItemsFragment extends Fragment  implements AdapterView.OnItemSelectedListener{
    String[] options;
    Spinner spinner;
    /**
     * Backs the adapter built in mostrarpedidos; each entry carries its detallenota row id so a
     * removal can find the stored row.
     */
    ArrayList<items_pedido> ItemsPedidos ;
    RecyclerView recyclerpedido;
    /**
     * Zero pad and separator that the date picker uses to write its text as yyyy-MM-dd.
     */
    private static final String CERO="0";
    private static final String BARRA = "-";
    /**
     * Read once when the fragment object is created, so the date picker opens on that day rather
     * than on the day it is shown; mes is zero-based, as DatePickerDialog expects.
     */
    public final Calendar c = Calendar.getInstance();
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);
    EditText codigo,fecha,lote;
    TextView cantidades;
    ImageView add_item,quitar_item;
    View view;
     MaterialBetterSpinner unidades;

    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view= inflater.inflate(R.layout.fragment_items, container, false);

        cantidades = view.findViewById(R.id.cant_item);
        ItemsPedidos = new ArrayList<items_pedido>();
        recyclerpedido= view.findViewById(R.id.detallepedido);
        recyclerpedido.setLayoutManager(new LinearLayoutManager(getContext()));
       add_item= view.findViewById(R.id.add_item);
        spinner=view.findViewById(R.id.spinner);
        codigo= view.findViewById(R.id.codigoitem);
        fecha= view.findViewById(R.id.fecha);
        lote= view.findViewById(R.id.lote);
        unidades=view.findViewById(R.id.spinner_unidad);
        // On each press the code is resolved to a description and the quantity must parse to a
        // number above zero; only then is the line stored. Quantity, date and lot are cleared
        // afterwards whether or not a line was added, while code and unit stay for the next line.
        add_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               String item= buscar_item(codigo.getText().toString());
                // buscar_item returns the literal NO when the code has no producto row.
                if(item!="NO") {
                    if (!(cantidades.getText().toString().isEmpty() )) {
                        // A negative value such as -2 fails here too, and gets the same message as
                        // an empty field.
                        if (cantidad(cantidades.getText().toString()) > 0) {
                            llenarpedidos(codigo.getText().toString(), item, cantidades.getText().toString(),fecha.getText().toString(),unidades.getText().toString(),lote.getText().toString());
                        } else {
                            Mensaje("La cantidad debe ser superior a 0 (Cero).");
                        }
                    } else {
                        Mensaje("La cantidad debe ser superior a 0 (Cero).");
                    }
                }else{
                    Mensaje("Por favor selecciones un codigo de item valido.");
                }
                cantidades.setText("");
                fecha.setText("");
                lote.setText("");
                cantidades.setFocusable(true);
                cantidades.setSelectAllOnFocus(true);
            }
        });

        fecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtenerfecha();
            }
        });
        // Fills the product spinner and registers its listener, then fills the unit dropdown; KG
        // is shown as the unit until the user picks another.
        cargarlista();
        cargarunidades();
        unidades.setText("KG");
        // This must run after the list and RecyclerView are set up above, because it adds to
        // ItemsPedidos and sets the adapter.
        cargaritemspendientes();
        return view;
    }

    /**
     * Rebuilds ItemsPedidos from stored lines not yet tied to a note, then shows them. The inner
     * join leaves out any stored line whose code has no tablagenerica row, so such a row stays in
     * the table but is not listed.
     */
    private void cargaritemspendientes() {
        database admin=new database(getContext(),"db_local",null,26);
        SQLiteDatabase bd=admin.getWritableDatabase();
        //items pendientes (notaid=0) con su descripcion
        Cursor fila=bd.rawQuery("select detallenota.codigo,tablagenerica.descripcion,detallenota.cantidad,detallenota.fechaitem,detallenota.unidad,detallenota.lote,detallenota.id from detallenota  inner join tablagenerica on detallenota.codigo=tablagenerica.valor1char where notaid=0",null);
        if(fila.moveToFirst()){

            do{
                // Columns are read by position in the select order: code, description, quantity,
                // date, unit, lot, row id.
                ItemsPedidos.add(new items_pedido(fila.getString(0),fila.getString(1),fila.getString(2),fila.getString(3),fila.getString(4),fila.getString(5),fila.getLong(6)));
            }while(fila.moveToNext());
        }
        fila.close();
        bd.close();
        mostrarpedidos();
    }

    /**
     * Fills the unit dropdown from tablagenerica rows of tipo unidades, showing valor1char as the
     * option text.
     */
    private void cargarunidades() {
        ArrayList<String> lista = new ArrayList<String>();
        database admin=new database(getContext(),"db_local",null,13);
        SQLiteDatabase bd=admin.getWritableDatabase();
        String tipos="unidades";
        Cursor fila=bd.rawQuery("select valor1char from tablagenerica where tipo=?",new String[] {tipos});
        if(fila.moveToFirst()){
            do
            {
                lista.add(fila.getString(0));
            }while(fila.moveToNext());
        }else{
           // With no "unidades" rows, KG is the only option, so the default set in onCreateView is always
           // in the list.
           lista.add("KG");
        }
        fila.close();
        bd.close();
        ArrayAdapter<String> adaptador =new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line,lista);
        unidades.setAdapter(adaptador);

    }

    /**
     * Looks up a producto description by its code. On a match, focus moves to the product spinner
     * and the description is returned; otherwise the string NO. Both paths close the cursor and
     * database before returning.
     */
    private String buscar_item(String codigoitem) {
        database admin=new database(getContext(),"db_local",null,13);
        SQLiteDatabase bd=admin.getWritableDatabase();
        String tipos="producto";
        Cursor fila=bd.rawQuery("select (descripcion) as producto from tablagenerica where tipo=? and valor1char=?",new String[]{tipos,codigoitem});
        if(fila.moveToFirst()){
            spinner.requestFocus();
            String producto = fila.getString(0);
            fila.close();
            bd.close();
            return producto;
        }else {
            fila.close();
            bd.close();
            return "NO";
        }
    }

    /**
     * Forwards a Uri to the host activity only while attached, since mListener is null after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Stores one pending line and appends it to ItemsPedidos with the new row id, which later
     * removal uses to target that row.
     */
    public void llenarpedidos(String codigo, String item, String cant, String fecha_item, String unidad, String lote) {
        database admin=new database(getContext(),"db_local",null,26);
        SQLiteDatabase bd=admin.getWritableDatabase();
        String fecha;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        // An empty date field falls back to today in yyyy-MM-dd, the same shape the picker writes.
        if(fecha_item.isEmpty()){
           fecha =dateFormat.format(date);
        }else{
            fecha =fecha_item;
        }
       ContentValues registro =new ContentValues();
       registro.put("notaid",0);
       // The item number is the list size before the add below, so it equals the position the new
       // entry takes. Removal matches the row's own id and moves the later lines up one number.
       registro.put("item",ItemsPedidos.size());
       registro.put("codigo",codigo);
       registro.put("cantidad",cant);
       registro.put("fechaitem",fecha);
       // The unit is written to both the imagen and unidad columns.
       registro.put("imagen",unidad);
       registro.put("unidad",unidad);
       registro.put("lote",lote);
       registro.put("integrado",0);
            // insert returns the new row id, or -1 on failure, and the list entry keeps that
            // value.
            long id=bd.insert("detallenota",null,registro);
            bd.close();
            ItemsPedidos.add(new items_pedido(codigo,item,cant,fecha,unidad,lote,id));
        mostrarpedidos();
    }

    // A fresh adapter with the remove-on-click handler, for the reloaded lines and on every add.
    private void mostrarpedidos() {
        final AdaptadorPedido adaptador = new AdaptadorPedido(ItemsPedidos);
        adaptador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message shows the zero-based adapter position, so the first line reads as
                // item 0.
                AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
                builder.setMessage("Desea quitar  el item " +recyclerpedido.getChildAdapterPosition(view)+" de la lista?")
                        .setTitle("Atencion");

                // The position is captured when the dialog opens; it removes the list entry and
                // that line's own stored row.
                final int finalPos = recyclerpedido.getChildAdapterPosition(view);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The list entry is removed and the adapter told first; the table is then
                        // updated using the removed entry's row id.
                        long idfila=ItemsPedidos.remove(finalPos).getId();
                        adaptador.notifyItemRemoved(finalPos);
                        database admin=new database(getContext(),"db_local",null,1);
                        SQLiteDatabase bd=admin.getWritableDatabase();
                       // The renumbering must run before the delete, because its subquery looks up
                       // the removed line's item number by id; after the delete it would find
                       // nothing and no numbers would move. Removing item 1 from items 0, 1, 2
                       // turns 2 into 1.
                       bd.execSQL("update detallenota set item=item-1 where notaid=0 and item>(select item from detallenota where id=?)",new Object[]{idfila});
                       bd.delete("detallenota","notaid=0 and id=?",new String[]{String.valueOf(idfila)});
                       bd.close();
                    }
                });

                // Cancel only closes the dialog; the list and table stay as they were.
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                AlertDialog dialog=builder.create();
                dialog.show();
            }
        });
        recyclerpedido.setAdapter(adaptador);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback the host activity implements to receive the Uri passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Fills the product spinner with a placeholder and then one code | description entry per
     * producto row, and registers this fragment as its selection listener.
     */
    private void cargarlista() {
        ArrayList<String> lista = new ArrayList<String>();
        ArrayList<items_pedido> datosItems =new ArrayList<items_pedido>();
        database admin=new database(getContext(),"db_local",null,13);
        SQLiteDatabase bd=admin.getWritableDatabase();
        String tipos="producto";
        // The placeholder's code part is 0, which onItemSelected copies into the code field like
        // any other entry.
        lista.add("0 | Seleccionar...");
        Cursor fila=bd.rawQuery("select (descripcion)as producto,(valor1char) as codproducto from tablagenerica where tipo=?",new String[]{tipos});
        if(fila.moveToFirst()){
            do
            {
                lista.add(fila.getString(1)+" | "+fila.getString(0));
            }while(fila.moveToNext());

        }
        fila.close();
        bd.close();
        ArrayAdapter<String> adaptador =new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line,lista);
        spinner.setAdapter(adaptador);
        spinner.setOnItemSelectedListener(this);
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keeps the text before the space and bar: for A12 | Flour, indexOf finds the bar at 4, so
        // substring(0,3) gives A12. This relies on the space before the bar that cargarlista puts
        // in every entry. Focus then moves to the quantity.
        codigo.setText(parent.getItemAtPosition(position).toString().substring(0,parent.getItemAtPosition(position).toString().indexOf("|")-1));
        cantidades.setSelectAllOnFocus(true);
        cantidades.requestFocus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    /**
     * Opens a date picker preset to anio, mes and dia and writes the chosen day into the date
     * field.
     */
    private void obtenerfecha() {
        DatePickerDialog recogerfecha = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
// Esto es lo que hace que escriba la fecha cuando escojamos el dia. update Textview
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months start at 0, so month 2 becomes 3; with day 5 the padding gives
                // 03 and 05.
                int mesActual = month + 1;
                //Formateo el dia obtenido
                String diaFormateado = (dayOfMonth < 10)? CERO + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                //Formateo el mes obtenido
                String mesFormateado = (mesActual < 10)? CERO + String.valueOf(mesActual):String.valueOf(mesActual);
                //Muestro la fecha con el formato deseado
                fecha.setText(year + BARRA + mesFormateado + BARRA + diaFormateado);

            }


            //Estos valores deben ir en ese orden, de lo contrario no mostrara la fecha actual
        },anio, mes, dia);
        //Muestro el widget
        recogerfecha.show();

    }
    // A quantity that is not a number, such as a lone ".", counts as 0.
    private double cantidad(String texto) {
        try {
            return Double.parseDouble(texto);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shows a long toast; every validation message from the add button goes through here.
     */
    public void Mensaje(String mensaje){
        Toast.makeText(getContext(),mensaje,Toast.LENGTH_LONG).show();
    }
}
