/*
 * Robolectric tests for the supervisors' abm screen, reached from principalActivity's event menu
 * item. Marks made by other phones are first sent over HTTP to the stub server whose port is in
 * http.proxyPort. A test then opens abm as supervisor 200 and picks it in the spinner. The
 * promoters' list is compared as one string of "name|type|place;" rows, and each check waits
 * because the list loads asynchronously. Other cases cover the filter dialog, the per-promoter
 * report, adding a novelty, closing the novelty dialog mid-request, and a non-supervisor being
 * refused.
 */
package com.peltalor.geomark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peltalor.geomark.ui.abm.AbmFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbmTest extends Prueba {

    /**
     * Today's date in yyyy-MM-dd form, as the server expects it; it is computed once, when the
     * class loads.
     */
    private static final String HOY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * Runs before each test, so a filter picked in one test, such as the one at position 4 below,
     * does not carry over into the next.
     */
    @Before
    public void filtroInicial() {
        // the chosen filter is kept in a static field, as long as the process lives
        AbmFragment.filtro_marcaciones = "Todos";
    }

    /** A mark of today that another phone sent to the server. */
    private void marcaRecibida(String usuarioid, String hora, String tipo, String lugar) throws Exception {
        // %20 encodes the space between date and time. The imei is built from the user id, and
        // every mark sends id=1.
        String consulta = "usuarioid=" + usuarioid + "&fecha=" + HOY + "%20" + hora + "&latitud=-25.28&longitud=-57.63"
                + "&fechaserver=" + HOY + "%20" + hora + "&bateria=90&tipomarcacion=" + tipo + "&imei=imei-promotor-" + usuarioid
                + "&id=1&lugar=" + lugar;
        try (InputStream respuesta = new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort")
                + "/webserv/webService_marcacionesv3.php?" + consulta).openStream()) {
            // Reading the whole reply makes the server finish storing the mark before the screen
            // asks for it.
            respuesta.readAllBytes();
        }
    }

    private static principalActivity novedades(String usuarioid) {
        // Registers the given user before principalActivity starts, so the screen reads that
        // user's data.
        usuario(usuarioid, "imei-supervisor-" + usuarioid, 1, 0);
        principalActivity principal = Robolectric.buildActivity(principalActivity.class).setup().get();
        menu(principal, R.id.event);
        return principal;
    }

    /** Opens abm as the supervisor and chooses it in the supervisors' spinner. */
    private static abm abrirAbm() throws Exception {
        principalActivity principal = novedades("200");
        Intent[] intent = new Intent[1];
        // The intent is kept in a one-element array because the lambda may only capture
        // effectively final locals.
        esperar(() -> (intent[0] = iniciada(principal)) != null);
        assertEquals(abm.class.getName(), intent[0].getComponent().getClassName());
        abm actividad = Robolectric.buildActivity(abm.class, intent[0]).setup().get();
        Spinner supervisores = actividad.findViewById(R.id.cod_supervisor);
        // The spinner is filled asynchronously, so the test waits for its two entries, with
        // supervisor 200 at position 1.
        esperar(() -> supervisores.getCount() == 2);
        assertEquals("200| Benitez, Carlos", supervisores.getItemAtPosition(1));
        supervisores.setSelection(1, false);
        // Idling lets the selection listener run, and whatever it posts, before the caller reads
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    private static RecyclerView marcas(abm actividad) {
        return actividad.findViewById(R.id.marcas);
    }

    /** "name|type|place" of each row of the promoters' list. */
    private static String lista(abm actividad) {
        // Example: a present promoter and an absent one give "Acosta, Ana|Ingreso|Deposito;Duarte,
        // Pedro|Ausente|;". A field is followed by ";" after lugar and by "|" otherwise.
        StringBuilder filas = new StringBuilder();
        for (int i = 0; i < marcas(actividad).getAdapter().getItemCount(); i++) {
            View fila = fila(marcas(actividad), i);
            for (int id : new int[]{R.id.promotor, R.id.tipo, R.id.lugar}) {
                filas.append(((TextView) fila.findViewById(id)).getText()).append(id == R.id.lugar ? ";" : "|");
            }
        }
        return filas.toString();
    }

    private static void esperarLista(abm actividad, String filas) throws InterruptedException {
        // The adapter is null until the first load ends; checking it first keeps lista from
        // failing on a null adapter.
        esperar(() -> marcas(actividad).getAdapter() != null && lista(actividad).equals(filas));
    }

    @Test
    public void elSupervisorVeElDiaDeSusPromotoresYLosFiltra() throws Exception {
        // One Ingreso for 201 makes Acosta present while Duarte, who has no mark, shows as
        // Ausente.
        marcaRecibida("201", "08:00:00", "I", "Deposito");
        abm actividad = abrirAbm();
        esperarLista(actividad, "Acosta, Ana|Ingreso|Deposito;Duarte, Pedro|Ausente|;");
        assertEquals(R.drawable.ic_presente, shadowOf(((ImageView) fila(marcas(actividad), 0).findViewById(R.id.imagen_asistencia)).getDrawable()).getCreatedFromResId());

        actividad.findViewById(R.id.filtromarca).performClick();
        AlertDialog filtro = (AlertDialog) ShadowDialog.getLatestDialog();
        // Filter entry 1 leaves only the absent promoter, now shown with the ic_ausente icon.
        filtro.getListView().performItemClick(null, 1, 1);
        esperarLista(actividad, "Duarte, Pedro|Ausente|;");
        assertEquals(R.drawable.ic_ausente, shadowOf(((ImageView) fila(marcas(actividad), 0).findViewById(R.id.imagen_asistencia)).getDrawable()).getCreatedFromResId());

        actividad.findViewById(R.id.filtromarca).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        esperarToast("No se encontraron registros.");
        // Clearing the toasts ensures that the next wait sees only the toast raised by the swipe
        // refresh.
        ShadowToast.reset();
        SwipeRefreshLayout deslizar = deslizar(actividad, R.id.swipeRefreshLayout);
        esperarToast("No se encontraron registros.");
        assertEquals(0, marcas(actividad).getAdapter().getItemCount());
        assertFalse(deslizar.isRefreshing());
    }

    @Test
    public void elMapaDelPromotorMuestraSusMarcasDeHoyOAusenteYLlama() throws Exception {
        // With two marks from 201, the list shows only the later one, the 12:30 Visita.
        marcaRecibida("201", "08:00:00", "I", "Deposito");
        marcaRecibida("201", "12:30:00", "A", "Cliente%20Sol");
        abm actividad = abrirAbm();
        esperarLista(actividad, "Acosta, Ana|Visita|Cliente Sol;Duarte, Pedro|Ausente|;");

        fila(marcas(actividad), 0).performClick();
        Intent intent = iniciada(actividad);
        // The row click carries the promoter's phone number, which the report dials after
        // prefixing +595, giving tel:+595981201201.
        assertEquals("981201201", intent.getStringExtra("num_promotor"));
        reporte_marcas reporte = Robolectric.buildActivity(reporte_marcas.class, intent).setup().get();
        esperar(() -> texto(reporte.getWindow().getDecorView(), "Cliente Sol - Visita: 12:30:00") != null);
        assertTrue(texto(reporte.getWindow().getDecorView(), "Deposito - Ingreso: 08:00:00") != null);
        reporte.findViewById(R.id.llamar).performClick();
        Intent llamada = shadowOf(reporte).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:+595981201201", llamada.getDataString());

        fila(marcas(actividad), 1).performClick();
        reporte_marcas ausente = Robolectric.buildActivity(reporte_marcas.class, iniciada(actividad)).setup().get();
        // A promoter with no marks today gets a single "AUSENTE - Sin marcas" entry.
        esperar(() -> texto(ausente.getWindow().getDecorView(), "AUSENTE - Sin marcas") != null);
    }

    @Test
    public void laNovedadRegistradaApareceEnLaListaYSinDatosNoSeEnvia() throws Exception {
        abm actividad = abrirAbm();
        esperarLista(actividad, "Acosta, Ana|Ausente|;Duarte, Pedro|Ausente|;");
        actividad.findViewById(R.id.btn_novedad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        Spinner promotores = dialogo.findViewById(R.id.cod_promotor);
        Spinner novedades = dialogo.findViewById(R.id.cod_novedad);
        // Both spinners are filled from the server, so the test waits until they hold 3 and 4
        // entries.
        esperar(() -> promotores.getCount() == 3 && novedades.getCount() == 4);

        // With nothing chosen, sending only shows a toast.
        dialogo.findViewById(R.id.btn_novedad).performClick();
        assertEquals("Por favor seleccione todos los datos necesarios para enviar la nota.", ShadowToast.getTextOfLatestToast());

        // Promoter entry 2 and novelty entry 1 become "Duarte, Pedro" with "Vacaciones", as the
        // final list check shows.
        promotores.setSelection(2);
        novedades.setSelection(1);
        // The dates are typed in dd/MM/yyyy, the form the date fields use.
        String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        ((EditText) dialogo.findViewById(R.id.fecha_desde1)).setText(hoy);
        ((EditText) dialogo.findViewById(R.id.fecha_hasta1)).setText(hoy);
        shadowOf(Looper.getMainLooper()).idle();
        dialogo.findViewById(R.id.btn_novedad).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        aceptarDialogo("La novadad fue agregada correctamente.");

        // The new novelty appears only after a swipe refresh reloads the list.
        deslizar(actividad, R.id.swipeRefreshLayout);
        esperarLista(actividad, "Acosta, Ana|Ausente|;Duarte, Pedro|Novedad|Vacaciones;");
    }

    @Test
    public void cerrarLaNovedadAntesDeLasRespuestasLasDescarta() throws Exception {
        abm actividad = abrirAbm();
        esperarLista(actividad, "Acosta, Ana|Ausente|;Duarte, Pedro|Ausente|;");
        List<Socket> conexiones = new CopyOnWriteArrayList<>();
        // Port 0 takes a free port. This server accepts connections and never replies, so the
        // dialog's requests stay pending.
        try (ServerSocket lento = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) conexiones.add(lento.accept());
                } catch (IOException cerrado) {
                    // the test is over with this server
                }
            }).start();
            // Pointing the proxy port here sends the dialog's next requests to the silent server.
            System.setProperty("http.proxyPort", String.valueOf(lento.getLocalPort()));
            actividad.findViewById(R.id.btn_novedad).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The novelty dialog opens two connections, one for each spinner's data, before it is
            // closed.
            esperar(() -> conexiones.size() == 2);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnsalir).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Closing the sockets makes the pending requests fail after the dialog is gone.
        for (Socket conexion : conexiones) conexion.close();
        // Twenty-five rounds of 20 ms, about half a second, give late callbacks time to reach the
        // main looper and run.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No connection-error toast means the answers arriving after the dialog closed were
        // ignored.
        assertFalse(ShadowToast.showedToast("Ocurrio un error al intentar conectarse al servidor."));
    }

    @Test
    public void quienNoEsSupervisorNoEntra() throws Exception {
        // User 201 is refused with a toast, and no activity is started.
        principalActivity principal = novedades("201");
        esperarToast("Usted no esta habilitado para esta opcion.");
        assertNull(iniciada(principal));
    }
}
