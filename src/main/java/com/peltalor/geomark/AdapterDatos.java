/*
 * Binds datos_consulta entries to the items_list row layout, writing date, time, type, place and
 * state into five columns in that order. Unlike the other adapters here, it gives its inflated
 * rows no click handler. The holder also provides cargardatos, which fills the same five columns
 * from plain strings.
 */
package com.peltalor.geomark;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AdapterDatos extends RecyclerView.Adapter<AdapterDatos.ViewHolderDatos> implements View.OnClickListener{

    /**
     * The adapter keeps a reference to this list, not a copy, and getItemCount follows its current
     * size.
     */
    ArrayList<datos_consulta> listDatos;
    private View.OnClickListener listener;

    public AdapterDatos(ArrayList<datos_consulta> listDatos) {
        this.listDatos = listDatos;
    }

    @Override
    public AdapterDatos.ViewHolderDatos onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // passed only so the row's layout params are resolved.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.items_list,parent,false);
        return new ViewHolderDatos(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterDatos.ViewHolderDatos holder, int position) {

        // Columns 1 to 5 follow the same order as the parameters of cargardatos, so both ways of
        // filling a row put each value in the same place.
        holder.column1.setText(listDatos.get(position).getFecha());
        holder.column2.setText(listDatos.get(position).getHora());
        holder.column3.setText(listDatos.get(position).getTipo());
        holder.column4.setText(listDatos.get(position).getLugar());
        holder.column5.setText(listDatos.get(position).getEstado());

    }

    @Override
    public int getItemCount() {
        return listDatos.size();
    }

    /**
     * Looks up the five column views once when the holder is created, so binding only sets text.
     */
    public class ViewHolderDatos extends RecyclerView.ViewHolder {
        TextView column1;
        TextView column2;
        TextView column3;
        TextView column4;
        TextView column5;
        public ViewHolderDatos(@NonNull View itemView) {
            super(itemView);
            column1= itemView.findViewById(R.id.columna1);
            column2= itemView.findViewById(R.id.columna2);
            column3= itemView.findViewById(R.id.columna3);
            column4= itemView.findViewById(R.id.columna4);
            column5= itemView.findViewById(R.id.columna5);
        }
        /**
         * Writes the five strings straight into the columns without changing listDatos, so a later
         * rebind of this row replaces them with the list entry's values.
         */
        public void cargardatos(String fecha,String hora, String tipo,String lugar, String estado) {
            column1.setText(fecha);
            column2.setText(hora);
            column3.setText(tipo);
            column4.setText(lugar);
            column5.setText(estado);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
