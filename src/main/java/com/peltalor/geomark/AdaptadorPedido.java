/*
 * Shows a list of items_pedido entries in a RecyclerView, one items_pedido row per entry, and
 * copies six text fields from each entry's getters into that row. The adapter makes itself the
 * click handler of every row it inflates. onClick passes each tap on to the listener given through
 * setOnClickListener, so callers get the tapped row view and can find its position themselves.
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

public class AdaptadorPedido extends RecyclerView.Adapter<AdaptadorPedido.ViewHolderPedido> implements View.OnClickListener{
    /**
     * The adapter keeps a reference to this list, not a copy, so changes the caller makes to it
     * appear once the RecyclerView rebinds.
     */
    ArrayList<items_pedido> listapedidos;
    private View.OnClickListener listener;

    public AdaptadorPedido(ArrayList<items_pedido> listapedidos) {
        this.listapedidos = listapedidos;
    }

    @Override
    public AdaptadorPedido.ViewHolderPedido onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself. The
        // parent is still passed so the row's layout params are resolved against it.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.items_pedido,parent,false);
        // The handler is set once for each created row view and stays valid when that view is
        // recycled for other positions.
        view.setOnClickListener(this);
        return new ViewHolderPedido(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdaptadorPedido.ViewHolderPedido holder, int position) {
        // Each line reads the entry at position again, and the six fields map one to one onto the
        // holder's views.
        holder.codproducto.setText(listapedidos.get(position).getCodigo());
        holder.producto.setText(listapedidos.get(position).getProducto());
        holder.cantidad.setText(listapedidos.get(position).getCantidad());
        holder.fecha.setText(listapedidos.get(position).getFecha());
        holder.unidad.setText(listapedidos.get(position).getUnidad());
        holder.lote.setText(listapedidos.get(position).getLote());

    }

    @Override
    public int getItemCount() {
        return listapedidos.size();
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.listener=listener;
    }
    @Override
    public void onClick(View v) {

        // With no listener registered, a tap on a row does nothing.
        if(listener!=null){
            listener.onClick(v);
        }

    }

    /**
     * Looks up the row's views once when the holder is created, so binding only needs setText
     * calls.
     */
    public class ViewHolderPedido extends RecyclerView.ViewHolder {
        TextView codproducto,producto,cantidad,fecha,unidad,lote;
        ImageView icono;
        public ViewHolderPedido(@NonNull View itemView) {
            super(itemView);
            codproducto=itemView.findViewById(R.id.textCodigo);
            producto=itemView.findViewById(R.id.textProducto);
            cantidad=itemView.findViewById(R.id.textCantidad);
            fecha=itemView.findViewById(R.id.fecha_item);
            unidad=itemView.findViewById(R.id.textUnidad);
            lote=itemView.findViewById(R.id.lote);

        }
    }
}
