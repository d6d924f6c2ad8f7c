/*
 * Lists ComprobantesPO records in a RecyclerView using the items_comprobantes row layout, and
 * writes six text fields of each record into the row's views. Each row is inflated with this
 * adapter as its click handler. onClick relays the tap to the listener set through
 * setOnClickListener, and EntregasMaps uses this to open a delivery status dialog for the tapped
 * row. The adapter keeps a reference to the record list, so the list's order decides which record
 * each row position shows.
 */
package com.peltalor.geomark;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AdapterComprobantes extends RecyclerView.Adapter<AdapterComprobantes.ViewHolderComprobantes> implements View.OnClickListener {

    ArrayList<ComprobantesPO> comprobantes;
    private View.OnClickListener listener;

    public AdapterComprobantes(ArrayList<ComprobantesPO> comprobantes) {
        this.comprobantes = comprobantes;
    }

    @Override
    public AdapterComprobantes.ViewHolderComprobantes onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.items_comprobantes,parent,false);
        // Registering the handler here, not in onBindViewHolder, sets it once for each row view,
        // and it stays valid when the view is recycled for other positions.
        view.setOnClickListener(this);

        return new ViewHolderComprobantes(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterComprobantes.ViewHolderComprobantes holder, int position) {

        // Each holder view takes the getter with the same name, for example nroreal takes
        // getNroreal. monto arrives already formatted by the caller, so it is shown as given.
        holder.razonsoc.setText(comprobantes.get(position).getRazonsoc());
        holder.cliente.setText(comprobantes.get(position).getCliente());
        holder.nroreal.setText(comprobantes.get(position).getNroreal());
        holder.tipocomp.setText(comprobantes.get(position).getTipocomp());
        holder.cantidad.setText(comprobantes.get(position).getCantidad());
        holder.monto.setText(comprobantes.get(position).getMonto());
    }

    @Override
    public int getItemCount() {
        // The size of the shared list, so an empty list gives no rows.
        return comprobantes.size();
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.listener=listener;
    }
    @Override
    public void onClick(View v) {

        // Taps are dropped while no listener is set, and the listener receives the row view, not a
        // position.
        if(listener!=null){
            listener.onClick(v);
        }

    }

    public class ViewHolderComprobantes extends RecyclerView.ViewHolder {
        TextView razonsoc,cliente,tipocomp,nroreal,cantidad,monto;
        public ViewHolderComprobantes(@NonNull View itemView) {
            super(itemView);
            razonsoc=itemView.findViewById(R.id.razonsoc);
            cliente=itemView.findViewById(R.id.cliente);
            tipocomp=itemView.findViewById(R.id.tipocomp);
            nroreal=itemView.findViewById(R.id.nroreal);
            cantidad=itemView.findViewById(R.id.cantidad);
            monto=itemView.findViewById(R.id.monto);
        }
    }
}
