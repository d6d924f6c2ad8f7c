/*
 * Checks attendance marking in MapsActivity1, reached from the main screen's floating button. The
 * first test grants fine location, fixes the last GPS position and the battery level, then presses
 * salida. It expects one stored marcacion row, a toast, the activity finishing and the main screen
 * offering to send. The second test expects nothing stored and the screen left open when there is
 * no user, or no location.
 */
package com.peltalor.geomark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MarcarTest extends Prueba {

    /**
     * Builds the activity from the given intent, types the place, presses the button and idles the
     * main looper so the press's posted work runs before the asserts.
     */
    private static MapsActivity1 marcar(Intent intent, int boton, String lugar) {
        MapsActivity1 actividad = Robolectric.buildActivity(MapsActivity1.class, intent).setup().get();
        ((EditText) actividad.findViewById(R.id.lugar)).setText(lugar);
        actividad.findViewById(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    @Test
    public void elBotonFlotanteAbreElMapaYUnaSalidaQuedaPendienteDeEnvio() {
        usuario("201", "imei-promotor-201", 1, 0);
        Context app = RuntimeEnvironment.getApplication();
        // Without this grant the app may not read a position, and the expected coordinates below
        // would never be stored.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-25.2867);
        aqui.setLongitude(-57.6470);
        // The marking should store this fix: -25.2867 and -57.6470 reappear in the row checked
        // below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
        // The capacity of 76 comes back from the bateria column as 76.0.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);

        principalActivity principal = Robolectric.buildActivity(principalActivity.class).setup().get();
        principal.findViewById(R.id.fab).performClick();
        // iniciada skips the component-less permission intent, so this is the map screen's intent
        // and is passed straight to marcar.
        Intent mapa = iniciada(principal);
        assertEquals(MapsActivity1.class.getName(), mapa.getComponent().getClassName());

        MapsActivity1 actividad = marcar(mapa, R.id.salida, "Sucursal Centro");
        assertEquals("Marcacion registrada correctamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(actividad.isFinishing());
        // SQLite prints the stored real -57.6470 as -57.647. integrado 0 marks the row as not yet
        // sent, and tipomarca S goes with the salida button.
        assertEquals("201|-25.2867|-57.647|0|Sucursal Centro|76.0|S",
                valor("select usuario||'|'||latitud||'|'||longitud||'|'||integrado||'|'||comentario||'|'||bateria||'|'||tipomarca from marcacion"));
        // datetime(x) equals x only when x is already in the canonical YYYY-MM-DD HH:MM:SS form,
        // so this also checks the stored date format.
        assertTrue(valor("select fechaalta = fechaservidor and fechaalta = datetime(fechaalta) from marcacion").equals("1"));

        // A fresh main screen finds the unsent row and is expected to open the send dialog.
        Robolectric.buildActivity(principalActivity.class).setup();
        AlertDialog oferta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Existen registros pendientes para sincronizar, desea enviarlos ahora?",
                ((TextView) oferta.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sinUbicacionOSinUsuarioNoRegistraNada() {
        // No parametros row exists yet, so the missing-user message is expected ahead of any
        // location message.
        marcar(new Intent(), R.id.ingreso, "Deposito");
        assertEquals("Por favor, primero ingreses los datos del usuario provistos por el administrador.", ShadowToast.getTextOfLatestToast());

        usuario("201", "imei-promotor-201", 1, 0);
        MapsActivity1 actividad = marcar(new Intent(), R.id.ingreso, "Deposito");
        // The user now exists, but no permission or fix was set up, so the location message is
        // shown instead.
        assertEquals("No se pudo obtener la ubicacion actual. Verifique el GPS.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", valor("select count(*) from marcacion"));
        assertTrue(!actividad.isFinishing());
    }
}
