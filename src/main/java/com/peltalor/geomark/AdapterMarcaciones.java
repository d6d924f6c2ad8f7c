/*
 * Shows MarcacionesPO records in items_marcaciones rows: five text fields plus an image taken from
 * each record. The adapter makes itself the click handler of every row it inflates. onClick
 * forwards the tapped row view to the listener set through setOnClickListener, and the caller can
 * turn that view back into a position. The adapter keeps a reference to the record list, not a
 * copy, so row positions follow that list's order.
 */
package com.peltalor.geomark;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AdapterMarcaciones extends RecyclerView.Adapter<AdapterMarcaciones.MarcacionViewHolder> implements View.OnClickListener {

    ArrayList<MarcacionesPO> marcaciones;
    private View.OnClickListener listener;

    public AdapterMarcaciones(ArrayList<MarcacionesPO> marcaciones) {
        this.marcaciones = marcaciones;
    }

    @NonNull
    @Override
    public MarcacionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to its parent itself.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.items_marcaciones,parent,false);
        // The handler is set once for each created row view, not on every bind, and stays valid
        // across recycling.
        view.setOnClickListener(this);
        return new MarcacionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MarcacionViewHolder holder, int position) {

        // The phone number goes into the view with id numero, and the name goes into the view with
        // id promotor.
        holder.numero.setText(marcaciones.get(position).getTelefono());
        holder.nombre.setText(marcaciones.get(position).getNombre());
        holder.tipo.setText(marcaciones.get(position).getTipo());
        holder.hora.setText(marcaciones.get(position).getHora());
        holder.lugar.setText(marcaciones.get(position).getLugar());
        // getIcono must hold a drawable resource id, because setImageResource loads the image by
        // id.
        holder.imagen.setImageResource(marcaciones.get(position).getIcono());

    }

    @Override
    public int getItemCount() {
        return marcaciones.size();
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.listener=listener;
    }
    @Override
    public void onClick(View v) {

        // While no listener is set, taps on rows are ignored.
        if(listener!=null){
            listener.onClick(v);
        }

    }

    /**
     * Finds the five text views and the image view once for each row view, so binding only sets
     * content.
     */
    public class MarcacionViewHolder extends RecyclerView.ViewHolder {
        TextView numero,nombre,tipo,hora,lugar;
        ImageView imagen;
        public MarcacionViewHolder(@NonNull View itemView) {
            super(itemView);
            numero=itemView.findViewById(R.id.numero);
            nombre=itemView.findViewById(R.id.promotor);
            tipo=itemView.findViewById(R.id.tipo);
            hora=itemView.findViewById(R.id.hora);
            lugar=itemView.findViewById(R.id.lugar);
            imagen=itemView.findViewById(R.id.imagen_asistencia);
        }
    }
}
