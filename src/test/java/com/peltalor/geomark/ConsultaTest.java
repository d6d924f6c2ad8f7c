/*
 * Robolectric tests for consultaActivity's two reports. Rows are written straight into the local
 * database, either marks through marca or notes through bd(). The screen is then opened as user
 * 201, a date range is picked or typed in dd/MM/yyyy, and the grid is checked column by column.
 * Only the user's rows inside the range are listed, newest first, with integrado shown as Enviado
 * or Pendiente. Missing dates and empty ranges each end in a toast.
 */
package com.peltalor.geomark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowToast;

public class ConsultaTest extends Prueba {

    private static consultaActivity abrir() {
        // The reports are filtered by the user registered here, so marks of 202 never show.
        usuario("201", "imei-promotor-201", 1, 0);
        return Robolectric.buildActivity(consultaActivity.class).setup().get();
    }

    private static void fechas(consultaActivity actividad, String desde, String hasta) {
        ((EditText) actividad.findViewById(R.id.fecha_desde)).setText(desde);
        ((EditText) actividad.findViewById(R.id.fecha_hasta)).setText(hasta);
    }

    /** The five columns of a row of the grid, joined by "|". */
    private static String columnas(consultaActivity actividad, int posicion) {
        // Example: the row "2026-12-09|18:10:00| Salida   |Deposito| Pendiente |" has a "|" after
        // every column, the last one included.
        View vista = fila((RecyclerView) actividad.findViewById(R.id.grillaconsulta), posicion);
        StringBuilder columnas = new StringBuilder();
        for (int id : new int[]{R.id.columna1, R.id.columna2, R.id.columna3, R.id.columna4, R.id.columna5}) {
            columnas.append(((TextView) vista.findViewById(id)).getText()).append('|');
        }
        return columnas.toString();
    }

    /**
     * DatePickerDialog months start at zero, so month 11 is December; the field then shows
     * dd/MM/yyyy, as checked below.
     */
    private static void elegirFecha(consultaActivity actividad, int boton, int anio, int mes, int dia) {
        pulsar(actividad, boton);
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        dialogo.updateDate(anio, mes, dia);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void elReporteDeMarcasListaLasDelUsuarioEntreLasFechasElegidas() {
        // Marks fall before, inside and after the 5th-to-9th range, plus one from another user;
        // only the two of 201 inside the range remain.
        marca("201", "2026-12-03 07:59:00", "I", "Antes");
        marca("201", "2026-12-05 08:00:00", "I", "Deposito");
        marca("201", "2026-12-09 18:10:00", "S", "Deposito");
        marca("202", "2026-12-06 08:00:00", "I", "Otro usuario");
        marca("201", "2026-12-10 08:00:00", "A", "Despues");
        // Only the mark on the 5th is flagged as sent, so the grid shows Enviado for it and
        // Pendiente for the mark on the 9th.
        bd().execSQL("update marcacion set integrado=1 where fechaalta like '2026-12-05%'");
        consultaActivity actividad = abrir();

        elegirFecha(actividad, R.id.ib_desde, 2026, 11, 5);
        elegirFecha(actividad, R.id.ib_hasta, 2026, 11, 9);
        assertEquals("05/12/2026", ((EditText) actividad.findViewById(R.id.fecha_desde)).getText().toString());
        pulsar(actividad, R.id.consulta);

        assertEquals(2, ((RecyclerView) actividad.findViewById(R.id.grillaconsulta)).getAdapter().getItemCount());
        // Newest first: the Salida on the 9th comes before the Ingreso on the 5th.
        assertEquals("2026-12-09|18:10:00| Salida   |Deposito| Pendiente |", columnas(actividad, 0));
        assertEquals("2026-12-05|08:00:00| Ingreso |Deposito| Enviado   |", columnas(actividad, 1));
    }

    @Test
    public void elReporteDeNotasMuestraLasNotasEnLaGrilla() {
        ContentValues nota = new ContentValues();
        nota.put("usuario", "201");
        nota.put("fechaalta", "2026-12-07 10:30:00");
        nota.put("tiponota", "Pedido");
        nota.put("asunto", "Supermercado Sol");
        nota.put("nota", "Reponer gondola");
        nota.put("integrado", 1);
        bd().insert("nota", null, nota);
        consultaActivity actividad = abrir();

        pulsar(actividad, R.id.rep_notas);
        // Pressing rep_notas switches both the title and the data source of the grid to notes.
        assertEquals("Notas enviadas", ((TextView) actividad.findViewById(R.id.tituloconsulta)).getText().toString());
        fechas(actividad, "01/12/2026", "31/12/2026");
        pulsar(actividad, R.id.consulta);
        // The note's tiponota fills the tipo column and its asunto fills the lugar column.
        assertEquals("2026-12-07|10:30:00|Pedido|Supermercado Sol| Enviado   |", columnas(actividad, 0));
    }

    @Test
    public void sinFechaOSinRegistrosAvisa() {
        consultaActivity actividad = abrir();
        // An empty Desde date stops the query with a toast.
        fechas(actividad, "", "31/12/2026");
        pulsar(actividad, R.id.consulta);
        assertEquals("Por favor seleccione una fecha (Desde) correcta.", ShadowToast.getTextOfLatestToast());

        fechas(actividad, "01/01/2026", "31/01/2026");
        pulsar(actividad, R.id.consulta);
        // The toast shows the range turned into yyyy-MM-dd, so 01/01/2026 becomes 2026-01-01.
        assertEquals("No existen registros en el periodo seleccionado. Desde:2026-01-01 , Hasta:2026-01-31", ShadowToast.getTextOfLatestToast());
    }
}
