/*
 * Checks the order screen pedidoActivity, opened from the main drawer's nav_pedido item with the
 * intent the main screen started. Each test first seeds tablagenerica with two products and two
 * units. Adding a line writes a detallenota row under notaid 0, numbered by item. Tapping a row
 * and accepting the dialog removes that row and renumbers the rest, and a reopened screen reloads
 * the remaining rows from the database. An unknown code, or a quantity of zero, empty or a lone
 * dot, adds nothing.
 */
package com.peltalor.geomark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PedidoTest extends Prueba {

    @Before
    public void tablaGenerica() {
        // Product rows carry their code in valor1char (A12, B07), and unit rows carry their unit
        // code (KG, CJ).
        bd().execSQL("insert into tablagenerica (descripcion,tipo,valor1char) values ('Harina 000 x 1kg','producto','A12'),"
                + "('Azucar x 1kg','producto','B07'),('Kilogramo','unidades','KG'),('Caja','unidades','CJ')");
    }

    private static pedidoActivity abrir() {
        principalActivity principal = Robolectric.buildActivity(principalActivity.class).setup().get();
        menu(principal, R.id.nav_pedido);
        // Passing the started intent gives pedidoActivity whatever extras the main screen put on
        // it.
        return Robolectric.buildActivity(pedidoActivity.class, iniciada(principal)).setup().get();
    }

    private static void agregar(pedidoActivity actividad, String codigo, String cantidad, String fecha, String unidad, String lote) {
        // With a null code, the field keeps what the product spinner already filled in.
        if (codigo != null) ((EditText) actividad.findViewById(R.id.codigoitem)).setText(codigo);
        ((TextView) actividad.findViewById(R.id.cant_item)).setText(cantidad);
        ((EditText) actividad.findViewById(R.id.fecha)).setText(fecha);
        ((EditText) actividad.findViewById(R.id.spinner_unidad)).setText(unidad);
        ((EditText) actividad.findViewById(R.id.lote)).setText(lote);
        // add_item is pressed after every field is set, then the looper is idled so the new row
        // and list update are in place.
        actividad.findViewById(R.id.add_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView lineas(pedidoActivity actividad) {
        return actividad.findViewById(R.id.detallepedido);
    }

    @Test
    public void cadaToqueQuitaSuPropiaLineaTambienAlReabrir() {
        pedidoActivity actividad = abrir();
        ((Spinner) actividad.findViewById(R.id.spinner)).setSelection(1);
        // Idling lets the spinner's selection listener run; selecting index 1 is expected to put
        // A12 in the code field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A12", ((EditText) actividad.findViewById(R.id.codigoitem)).getText().toString());
        // The date is left empty, so the check below expects today's date in yyyy-MM-dd form, and
        // quantity 5 comes back as 5.0.
        agregar(actividad, null, "5", "", "KG", "");
        agregar(actividad, "B07", "2", "2026-12-20", "CJ", "L-77");

        assertEquals(2, lineas(actividad).getAdapter().getItemCount());
        assertTrue(texto(fila(lineas(actividad), 1), "Azucar x 1kg") != null);
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        View primera = fila(lineas(actividad), 0);
        assertTrue(texto(primera, hoy) != null);
        // The row must fill the list's full width after fila lays the list out at 320 pixels.
        assertEquals(lineas(actividad).getWidth(), primera.getWidth());
        assertEquals("A12|5.0|" + hoy + "|KG", valor("select codigo||'|'||cantidad||'|'||fechaitem||'|'||unidad from detallenota where notaid=0 and item=0"));

        fila(lineas(actividad), 0).performClick();
        aceptarDialogo("Desea quitar  el item 0 de la lista?");
        assertEquals(1, lineas(actividad).getAdapter().getItemCount());
        // Removing item 0 must keep B07's date, unit and lot untouched.
        assertEquals("B07|2026-12-20|CJ|L-77", valor("select codigo||'|'||fechaitem||'|'||unidad||'|'||lote from detallenota"));

        agregar(actividad, "A12", "1", "", "KG", "");
        // After the removal B07 was renumbered to item 0, so the new A12 line takes item 1.
        assertEquals("B07|0,A12|1", valor("select group_concat(codigo||'|'||item) from detallenota where notaid=0"));
        fila(lineas(actividad), 0).performClick();
        aceptarDialogo("Desea quitar  el item 0 de la lista?");
        assertEquals(1, lineas(actividad).getAdapter().getItemCount());
        // Tapping position 0 must remove B07, the row actually tapped, and A12 moves from item 1
        // to item 0.
        assertEquals("A12|1.0|0", valor("select group_concat(codigo||'|'||cantidad||'|'||item) from detallenota where notaid=0"));

        // A fresh screen must rebuild the list from detallenota, not from memory.
        RecyclerView reabierta = lineas(abrir());
        assertEquals(1, reabierta.getAdapter().getItemCount());
        assertTrue(texto(fila(reabierta, 0), "A12") != null);
        fila(reabierta, 0).performClick();
        aceptarDialogo("Desea quitar  el item 0 de la lista?");
        assertEquals(0, reabierta.getAdapter().getItemCount());
        assertEquals("0", valor("select count(*) from detallenota"));
    }

    @Test
    public void unCodigoSinProductoOUnaCantidadCeroNoAgreganNada() {
        pedidoActivity actividad = abrir();
        // Z99 has no producto row in tablagenerica.
        agregar(actividad, "Z99", "3", "", "KG", "");
        assertEquals("Por favor selecciones un codigo de item valido.", ShadowToast.getTextOfLatestToast());
        agregar(actividad, "A12", "0", "", "KG", "");
        assertEquals("La cantidad debe ser superior a 0 (Cero).", ShadowToast.getTextOfLatestToast());
        // Resetting means the same message can only be the latest toast if this attempt showed it
        // again; otherwise the latest toast is null.
        ShadowToast.reset();
        agregar(actividad, "A12", "", "", "KG", "");
        assertEquals("La cantidad debe ser superior a 0 (Cero).", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        agregar(actividad, "A12", ".", "", "KG", "");
        assertEquals("La cantidad debe ser superior a 0 (Cero).", ShadowToast.getTextOfLatestToast());
        // None of the four attempts may write a row.
        assertEquals("0", valor("select count(*) from detallenota"));
    }
}
