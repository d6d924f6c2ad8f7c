/*
 * Holds one receipt record shown by AdapterComprobantes. Every field is a String, including
 * quantity and amount, so this class stores the values exactly as given and never parses or checks
 * them.
 */
package com.peltalor.geomark;

public class ComprobantesPO {

    private String tipocomp;
    private String nroreal;
    private String cliente;
    private String razonsoc;
    private String cantidad;
    private String monto;

    /**
     * Every field stays null until its setter runs.
     */
    public ComprobantesPO() {
    }

    /**
     * The parameter order differs from the order the values appear in a row. EntregasMaps passes
     * cursor columns 2, 3, 0, 1 and 14 and then the formatted amount, matching tipocomp, nroreal,
     * cliente, razonsoc, cantidad and monto.
     */
    public ComprobantesPO(String tipocomp, String nroreal, String cliente, String razonsoc, String cantidad, String monto) {

        this.tipocomp = tipocomp;
        this.nroreal = nroreal;
        this.cliente = cliente;
        this.razonsoc = razonsoc;
        this.cantidad = cantidad;
        this.monto = monto;
    }

    public String getTipocomp() {
        return tipocomp;
    }

    public void setTipocomp(String tipocomp) {
        this.tipocomp = tipocomp;
    }

    public String getNroreal() {
        return nroreal;
    }

    public void setNroreal(String nroreal) {
        this.nroreal = nroreal;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getRazonsoc() {
        return razonsoc;
    }

    public void setRazonsoc(String razonsoc) {
        this.razonsoc = razonsoc;
    }

    public String getCantidad() {
        return cantidad;
    }

    public void setCantidad(String cantidad) {
        this.cantidad = cantidad;
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }
}
