package com.peltalor.geomark;

/**
 * Small helpers shared by the screens.
 */
public class herramientas {

    // dd/MM/yyyy (as the date pickers write it) -> yyyy-MM-dd (for SQLite date() and the server)
    public String fechainvertida(String fecha) {
        String[] partes = fecha.split("/");
        return partes[2] + "-" + partes[1] + "-" + partes[0];
    }
}
