/*
 * Robolectric tests for deliveries. The comprobante helper stores invoices with a chosen client,
 * number, estado and monto. From principalActivity's fab, the clients' map shows only clients with
 * pending invoices. A client opens EntregasMaps, where picking an invoice and a state closes just
 * that invoice and marks it for sending. Other cases cover a swipe reload that empties the list
 * once everything is closed, and a database at version 19 or 20 gaining the delivery tables.
 */
package com.peltalor.geomark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class EntregasTest extends Prueba {

    private static void comprobante(String cliente, String razonsoc, String nroreal, int estado, String monto) {
        // Every invoice gets type FAC, integrado 1, the same coordinates and quantity 3; only the
        // arguments differ.
        ContentValues fila = new ContentValues();
        fila.put("cliente", cliente);
        fila.put("razonsoc", razonsoc);
        fila.put("tipocomp", "FAC");
        fila.put("nroreal", nroreal);
        fila.put("fecemision", "2026-12-16");
        fila.put("estado", estado);
        fila.put("integrado", 1);
        fila.put("latitud", -25.30);
        fila.put("longitud", -57.60);
        fila.put("cantidad", "3");
        fila.put("monto", monto);
        bd().insert("comprobantes", null, fila);
    }

    @Test
    public void desdeElMapaDeClientesSeCierraSoloElComprobanteElegido() {
        usuario("201", "imei-promotor-201", 1, 1);
        comprobante("C001", "Almacen Don Jose", "001-001-0000123", 0, "1500000");
        comprobante("C001", "Almacen Don Jose", "001-001-0000124", -1, "250000");
        comprobante("C002", "Kiosko Maria", "001-001-0000200", 0, "99000");
        // Estado 1 counts as closed, so Bodega Cerrada must not appear on the map.
        comprobante("C003", "Bodega Cerrada", "001-001-0000300", 1, "10000");
        // Adds a Rechazado state with code 30. The dialog lists it after the built-in "10 |
        // Entrega Exitosa!", at position 1.
        bd().execSQL("insert into tablagenerica (descripcion,tipo,valor1char) values ('Rechazado','estados','30')");
        // Location permission is granted before principalActivity starts, so the fab click below
        // leads to the clients' map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        principalActivity principal = Robolectric.buildActivity(principalActivity.class).setup().get();
        principal.findViewById(R.id.fab).performClick();
        service_place_maps mapa = Robolectric.buildActivity(service_place_maps.class, iniciada(principal)).setup().get();
        View vista = mapa.getWindow().getDecorView();
        assertTrue(texto(vista, "Kiosko Maria") != null);
        assertNull(texto(vista, "Bodega Cerrada"));
        texto(vista, "Almacen Don Jose").performClick();

        Intent entregas = iniciada(mapa);
        // The marker's snippet, the client code, becomes the codcliente extra.
        assertEquals("C001", entregas.getStringExtra("codcliente"));
        EntregasMaps actividad = Robolectric.buildActivity(EntregasMaps.class, entregas).setup().get();
        // Opening the client's deliveries sets iniciovisita on both of C001's pending invoices.
        assertEquals("2", valor("select count(iniciovisita) from comprobantes where cliente='C001'"));
        RecyclerView lista = actividad.findViewById(R.id.comprobantes);
        assertEquals(2, lista.getAdapter().getItemCount());
        // The row order is not fixed, so the row showing invoice 0000124 is looked up.
        View elegido = texto(fila(lista, 0), "001-001-0000124") != null ? fila(lista, 0) : fila(lista, 1);
        // The monto 250000 is shown with a thousands separator and the Gs. prefix.
        assertTrue(texto(elegido, "Gs. 250,000") != null);

        elegido.performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner estados = dialogo.findViewById(R.id.spinner_entregas);
        assertEquals("10 | Entrega Exitosa!", estados.getItemAtPosition(0));
        estados.setSelection(1);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the chosen invoice is closed: estado 1, motivoid 30 and motivo Rechazado, with
        // integrado 0 so it waits to be sent, and finvisita set.
        assertEquals("1|30|Rechazado|0", valor("select estado||'|'||motivoid||'|'||motivo||'|'||integrado from comprobantes where nroreal='001-001-0000124' and finvisita is not null"));
        assertEquals("0", valor("select estado from comprobantes where nroreal='001-001-0000123'"));
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void deslizarRecargaLosPendientesYDetieneElIndicador() throws Exception {
        comprobante("C002", "Kiosko Maria", "001-001-0000200", 0, "99000");
        EntregasMaps actividad = Robolectric.buildActivity(EntregasMaps.class, new Intent().putExtra("codcliente", "C002")).setup().get();
        RecyclerView lista = actividad.findViewById(R.id.comprobantes);
        assertTrue(texto(fila(lista, 0), "001-001-0000200") != null);

        // Once every invoice is closed, the swipe reload finds none pending, so the list ends
        // empty and the indicator is off.
        bd().execSQL("update comprobantes set estado=1");
        SwipeRefreshLayout deslizar = deslizar(actividad, R.id.swipeRefreshLayoutcomprobates);
        assertFalse(deslizar.isRefreshing());
        assertEquals(0, lista.getChildCount());
    }

    @Test
    public void unaBaseDeLaVersion19o20RecibeLasTablasDeEntregas() {
        for (int version : new int[]{19, 20}) {
            // Each round starts from a new file, so the previous version's tables do not remain.
            RuntimeEnvironment.getApplication().deleteDatabase("db_local");
            SQLiteDatabase anterior = RuntimeEnvironment.getApplication().openOrCreateDatabase("db_local", 0, null);
            anterior.execSQL("create table parametros (id integer primary key autoincrement, usuarioid text)");
            anterior.execSQL("create table marcacion (id integer primary key autoincrement, usuario text)");
            // The version is stored as the database's user_version; the app opens db_local with an
            // open helper, which compares against this number.
            anterior.setVersion(version);
            anterior.close();
            // The query succeeds only if comprobantes and marcacion_entregas now exist; "0|0"
            // shows both are empty.
            assertEquals("0|0", valor("select (select count(*) from comprobantes)||'|'||(select count(*) from marcacion_entregas)"));
        }
    }
}
