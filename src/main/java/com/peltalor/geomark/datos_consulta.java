/*
 * Immutable row model for the report grid: five text fields set once in the constructor and read
 * only through getters. notas_consulta reuses these same columns for notes.
 */
package com.peltalor.geomark;

/**
 * One row of the report grid (AdapterDatos): fecha, hora, tipo, lugar and estado.
 */
public class datos_consulta {

    private String fecha;
    private String hora;
    private String tipo;
    private String lugar;
    private String estado;

    public datos_consulta(String fecha, String hora, String tipo, String lugar, String estado) {
        this.fecha = fecha;
        this.hora = hora;
        this.tipo = tipo;
        this.lugar = lugar;
        this.estado = estado;
    }

    public String getFecha() {
        return fecha;
    }

    public String getHora() {
        return hora;
    }

    public String getTipo() {
        return tipo;
    }

    public String getLugar() {
        return lugar;
    }

    public String getEstado() {
        return estado;
    }
}
