package com.peltalor.geomark;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PrincipalTest extends Prueba {

    private static String cabecera(principalActivity actividad, int id) {
        NavigationView menu = actividad.findViewById(R.id.nav_view);
        return ((TextView) menu.getHeaderView(0).findViewById(id)).getText().toString();
    }

    @Test
    public void laCabeceraMuestraElUsuarioMasNuevoODemo() {
        ActivityController<principalActivity> controlador = Robolectric.buildActivity(principalActivity.class).setup();
        assertEquals("Demo", cabecera(controlador.get(), R.id.nombre_menu));
        assertEquals("Demo", cabecera(controlador.get(), R.id.usuario));

        usuario("200", "x", 0, 0);
        usuario("201", "y", 0, 0);
        controlador.pause().resume();
        assertEquals("Usuario 201", cabecera(controlador.get(), R.id.nombre_menu));
        assertEquals("201", cabecera(controlador.get(), R.id.usuario));
    }
}
