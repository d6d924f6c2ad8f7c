/*
 * Immutable order-line model: six text fields and a long id, all set once in the constructor and
 * then only read through getters.
 */
package com.peltalor.geomark;

/**
 * One order line (detallenota) as listed by AdaptadorPedido.
 */
public class items_pedido {

    private String codigo;
    private String producto;
    private String cantidad;
    private String fecha;
    private String unidad;
    private String lote;
    /**
     * Only id is numeric; cantidad and the other values are kept as the text they were given.
     */
    private long id;

    public items_pedido(String codigo, String producto, String cantidad, String fecha, String unidad, String lote, long id) {
        this.codigo = codigo;
        this.producto = producto;
        this.cantidad = cantidad;
        this.fecha = fecha;
        this.unidad = unidad;
        this.lote = lote;
        this.id = id;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getProducto() {
        return producto;
    }

    public String getCantidad() {
        return cantidad;
    }

    public String getFecha() {
        return fecha;
    }

    public String getUnidad() {
        return unidad;
    }

    public String getLote() {
        return lote;
    }

    public long getId() {
        return id;
    }
}
