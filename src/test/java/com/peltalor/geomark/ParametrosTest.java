/*
 * Checks the Parametros screen, which is opened with a chosen ANDROID_ID standing in for the phone
 * identifier. Saving typed user data must connect through the stub server, which is polled with
 * esperar. Reopening loads the row for editing, and borrar empties the table. A phone id the
 * server does not accept leaves the row saved but disconnected. The actualizar button must queue
 * one APK download, copy the database under the app's external files directory and delete a
 * downloaded file that is not a valid APK.
 */
package com.peltalor.geomark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class ParametrosTest extends Prueba {

    private static Parametros abrir(String telefono) {
        // ANDROID_ID is set before the activity is built because the screen reads it while
        // starting. The later phoneimei check shows it is stored as the phone id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, telefono);
        return Robolectric.buildActivity(Parametros.class).setup().get();
    }

    /**
     * Only types into the field; nothing is saved until a button is pressed.
     */
    private static void escribir(Parametros actividad, int id, String texto) {
        ((EditText) actividad.findViewById(id)).setText(texto);
    }

    private static String texto(Parametros actividad, int id) {
        // Cast to TextView so the same helper reads both labels and edit fields.
        return ((android.widget.TextView) actividad.findViewById(id)).getText().toString();
    }

    @Test
    public void guardarConectaEditarActualizaYBorrarVacia() throws Exception {
        Parametros actividad = abrir("imei-promotor-202");
        // showedToast matches any toast shown since the last reset, so a later toast cannot hide
        // this one.
        assertTrue(ShadowToast.showedToast("No existen datos de usuario aun."));
        escribir(actividad, R.id.id_name, "Pedro Duarte");
        escribir(actividad, R.id.id_tag, "202");
        escribir(actividad, R.id.id_distancia, "0");
        pulsar(actividad, R.id.retorno_principal);
        // The connection is answered off the main thread, so this polls until the status label
        // flips.
        esperar(() -> texto(actividad, R.id.id_estado).equals("ESTADO: CONECTADO!"));
        // After a successful connection conectado, auto_envio and tiempo_localizacion are each
        // expected to be 1, and phoneimei is taken from ANDROID_ID.
        assertEquals("1|1|1|imei-promotor-202", valor("select conectado||'|'||auto_envio||'|'||tiempo_localizacion||'|'||phoneimei from parametros"));
        assertEquals("1", texto(actividad, R.id.id_timeupdate));

        // A second activity over the same database must load the saved row back into the fields.
        Parametros edicion = abrir("imei-promotor-202");
        assertEquals("Pedro Duarte", texto(edicion, R.id.id_name));
        escribir(edicion, R.id.id_name, "Pedro R. Duarte");
        pulsar(edicion, R.id.retorno_principal);
        esperarToast("Usuario logueado correctamente con el servidor.");
        // A count of 1 shows that saving again updated the existing row instead of inserting
        // another.
        assertEquals("1|Pedro R. Duarte", valor("select count(*)||'|'||max(usuario) from parametros"));

        pulsar(edicion, R.id.id_borrar);
        assertEquals("0", valor("select count(*) from parametros"));
        // With the table now empty, pressing the status label must only report that no user data
        // exists.
        pulsar(edicion, R.id.id_estado);
        assertEquals("Por favor cargue los datos del usuario primero.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Por favor, primero ingreses los datos del usuario provistos por el administrador."));

        pulsar(edicion, R.id.id_volver);
        assertTrue(edicion.isFinishing());
    }

    @Test
    public void unTelefonoQueNoEsDelUsuarioNoConecta() throws Exception {
        // This phone id is one the stub server rejects, per the toast awaited below.
        Parametros actividad = abrir("telefono-ajeno");
        escribir(actividad, R.id.id_name, "Ana Acosta");
        escribir(actividad, R.id.id_tag, "201");
        pulsar(actividad, R.id.retorno_principal);
        esperarToast("Este telefono no esta registrado en portal, consulte con el administrador.");
        assertEquals("ESTADO: DESCONECTADO", texto(actividad, R.id.id_estado));
        // A result of 0 rather than null shows the row was still saved, only left disconnected.
        assertEquals("0", valor("select conectado from parametros"));
    }

    @Test
    public void actualizarDescargaLaAppCopiaLaBaseYRechazaUnArchivoNoFirmado() throws Exception {
        usuario("201", "imei-promotor-201", 1, 0);
        Parametros actividad = abrir("imei-promotor-201");
        // The tag is cleared first so the check below proves actualizar refills it, here with 201
        // from the stored user.
        escribir(actividad, R.id.id_tag, "");
        pulsar(actividad, R.id.id_actualizar);

        DownloadManager descargas = (DownloadManager) actividad.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued, with its destination in the public Downloads folder.
        assertEquals(1, shadowOf(descargas).getRequestCount());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "marcageo.apk");
        assertEquals(apk.getPath(), shadowOf(shadowOf(descargas).getRequest(0)).getDestination().getPath());
        assertEquals("201", texto(actividad, R.id.id_tag));
        // The database copy goes under the app-specific external files directory, not into a bd
        // folder at the storage root.
        assertTrue(new File(actividad.getExternalFilesDir(null), "bd/com.peltalor.geomark/db_local").length() > 0);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "bd").exists());

        // Stands in for a finished download: non-APK bytes at the expected path, followed by the
        // completion broadcast the activity listens for.
        apk.getParentFile().mkdirs();
        try (FileOutputStream salida = new FileOutputStream(apk)) {
            salida.write("no es un apk".getBytes());
        }
        actividad.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Idling lets the broadcast receiver run before the file and toast are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());
        assertEquals("La actualizacion descargada no es valida.", ShadowToast.getTextOfLatestToast());
    }
}
