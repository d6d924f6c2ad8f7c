/*
 * Checks principalActivity. The drawer header shows the parametros user inserted last, or Demo
 * when there is none. On opening, unsent marcacion rows are offered for sending through a dialog,
 * or sent without asking when auto_envio is 1. The drawer's send, sync and event items talk to the
 * stub server, whose received marks are read from servidor. Logging out empties parametros.
 */
package com.peltalor.geomark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;


import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PrincipalTest extends Prueba {

    private static final String IMEI = "imei-promotor-201";

    private static principalActivity abrir() {
        return Robolectric.buildActivity(principalActivity.class).setup().get();
    }

    private static String cabecera(principalActivity actividad, int id) {
        NavigationView menu = actividad.findViewById(R.id.nav_view);
        return ((TextView) menu.getHeaderView(0).findViewById(id)).getText().toString();
    }

    private static String pendientes() {
        // A mark counts as pending while integrado is 0; sending is expected to set it.
        return valor("select count(*) from marcacion where integrado=0");
    }

    @Test
    public void laCabeceraMuestraElUsuarioMasNuevoODemo() {
        ActivityController<principalActivity> controlador = Robolectric.buildActivity(principalActivity.class).setup();
        assertEquals("Demo", cabecera(controlador.get(), R.id.nombre_menu));
        assertEquals("Demo", cabecera(controlador.get(), R.id.usuario));

        usuario("200", "x", 0, 0);
        usuario("201", IMEI, 0, 0);
        // Pausing and resuming makes the header refresh; 201 was inserted after 200, so it is the
        // one shown.
        controlador.pause().resume();
        // nombre_menu shows the usuario column, which the helper fills as Usuario plus the id,
        // while the usuario view shows the bare id.
        assertEquals("Usuario 201", cabecera(controlador.get(), R.id.nombre_menu));
        assertEquals("201", cabecera(controlador.get(), R.id.usuario));
    }

    @Test
    public void alVolverOfreceEnviarLasMarcasPendientesYLasEnvia() throws Exception {
        usuario("201", IMEI, 1, 0);
        marca("201", "2026-12-17 08:00:00", "I", "Deposito");
        marca("201", "2026-12-17 17:00:00", "S", "Deposito");
        abrir();

        // The dialog opens by itself on start because two unsent marks exist.
        aceptarDialogo("Existen registros pendientes para sincronizar, desea enviarlos ahora?");
        esperar(() -> "0".equals(pendientes()));
        assertEquals(2, servidor.marcas().size());
        // The server receives marks as JSON, with the stored comentario under the key lugar.
        assertEquals("Deposito", servidor.marcas().get(0).optString("lugar"));
    }

    @Test
    public void conEnvioAutomaticoLasMarcasSeEnvianSinPreguntar() throws Exception {
        usuario("202", "imei-promotor-202", 1, 0);
        // With auto_envio set, no dialog is expected; sending simply starts.
        bd().execSQL("update parametros set auto_envio=1");
        marca("202", "2026-12-17 08:00:00", "A", "Cliente");
        abrir();

        esperar(() -> "0".equals(pendientes()));
        assertEquals(1, servidor.marcas().size());
    }

    @Test
    public void enviarSinConexionRegistraElUsuarioEnElServidor() throws Exception {
        // conectado 0 makes send register the user first; the check below expects it to be set to
        // 1.
        usuario("201", IMEI, 0, 0);
        principalActivity actividad = abrir();

        menu(actividad, R.id.send);
        esperarToast("Usuario registrado correctamente.");
        assertEquals("1", valor("select conectado from parametros"));
    }

    @Test
    public void elServidorRechazaMarcasDeUnUsuarioDesconocidoODeOtroTelefono() throws Exception {
        usuario("999", IMEI, 1, 0);
        marca("999", "2026-12-17 08:00:00", "I", "Deposito");
        principalActivity actividad = abrir();
        menu(actividad, R.id.send);
        esperarToast("El usuario no es valido.");

        // A second user row is added with a phone id the server refuses. Both marks must stay
        // pending and the server must have received none.
        usuario("201", "otro-telefono", 1, 0);
        marca("201", "2026-12-17 08:00:00", "I", "Deposito");
        menu(actividad, R.id.send);
        esperarToast("Los datos de conexion no son correctos");
        assertEquals("2", pendientes());
        assertEquals(0, servidor.marcas().size());
    }

    @Test
    public void sincronizarLlenaLaTablaGenericaConLasFilasDelUsuario() throws Exception {
        usuario("201", IMEI, 1, 0);
        principalActivity actividad = abrir();

        menu(actividad, R.id.sync);
        // The sync answers asynchronously, so this polls until the expected six rows have arrived.
        esperar(() -> "6".equals(valor("select count(*) from tablagenerica")));
        assertEquals("Harina 000 x 1kg", valor("select descripcion from tablagenerica where tipo='producto' and valor1char='A12'"));
    }

    private static void sincronizarSinFilas(principalActivity actividad) throws InterruptedException {
        // Resetting lets the wait below see only a toast produced by this sync.
        ShadowToast.reset();
        menu(actividad, R.id.sync);
        esperarToast("No existen parametros para el usuario.");
        // A sync with no rows must leave the seeded Caja row in place.
        assertEquals("Caja", valor("select group_concat(descripcion) from tablagenerica"));
    }

    /**
     * Send, sync and event requests are interleaved, so a stale answer read by a later request
     * would show up as a wrong toast, a changed table or an extra started activity.
     */
    @Test
    public void cadaPedidoAlServidorLeeSoloSuRespuesta() throws Exception {
        usuario("200", "imei-supervisor-200", 1, 0);
        // Seeding Caja shows whether an empty sync wrongly clears the table.
        bd().execSQL("insert into tablagenerica (descripcion,tipo,valor1char) values ('Caja','unidades','CJ')");
        principalActivity actividad = abrir();

        sincronizarSinFilas(actividad);
        marca("200", "2026-12-17 08:00:00", "I", "Oficina");
        menu(actividad, R.id.send);
        esperar(() -> "0".equals(pendientes()));
        sincronizarSinFilas(actividad);

        menu(actividad, R.id.event);
        // getNextStartedActivity consumes the started activity, so the later null check only sees
        // activities started after this one.
        esperar(() -> shadowOf(actividad).getNextStartedActivity() != null);
        assertEquals("Caja", valor("select group_concat(descripcion) from tablagenerica"));
        sincronizarSinFilas(actividad);
        // The following sync must not start the event screen again.
        assertNull(iniciada(actividad));
        marca("200", "2026-12-17 12:00:00", "A", "Cliente");
        menu(actividad, R.id.send);
        esperar(() -> "0".equals(pendientes()));
        assertEquals(2, servidor.marcas().size());
    }

    @Test
    public void cerrarSesionVaciaLosParametros() {
        usuario("201", IMEI, 1, 0);
        principalActivity actividad = abrir();

        menu(actividad, R.id.nav_send);
        aceptarDialogo("Esta seguro que desea cerrar su sesion?");
        assertEquals("0", valor("select count(*) from parametros"));
        assertEquals("Demo", cabecera(actividad, R.id.nombre_menu));
        // Logging out must not try the server and fail with a connection error.
        assertFalse(ShadowToast.showedToast("Ocurrio un error al intentar conectarse. Verifique su conexion."));
    }
}
