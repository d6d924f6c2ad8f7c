/*
 * Immutable row model for one promoter: telefono, nombre, tipo, hora and lugar are text, and icono
 * is an int. Every field is set once in the constructor and then only read through getters, so a
 * new object is needed whenever a row changes.
 */
package com.peltalor.geomark;

/**
 * A promoter's state of the day as listed by AdapterMarcaciones. icono is a drawable resource id.
 */
public class MarcacionesPO {

    private String telefono;
    private String nombre;
    private String tipo;
    private String hora;
    private String lugar;
    private int icono;

    public MarcacionesPO(String telefono, String nombre, String tipo, String hora, String lugar, int icono) {
        this.telefono = telefono;
        this.nombre = nombre;
        this.tipo = tipo;
        this.hora = hora;
        this.lugar = lugar;
        this.icono = icono;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getNombre() {
        return nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public String getHora() {
        return hora;
    }

    public String getLugar() {
        return lugar;
    }

    public int getIcono() {
        return icono;
    }
}
