/*
 * Base class for every Robolectric test here. Before each test it starts a ServidorWeb from
 * stubs/server/datos.json and points the JVM's HTTP proxy properties at it; after the test it
 * stops the server and clears them. The UI helpers click, pick drawer items, accept dialogs and
 * fire pull-to-refresh, and all but deslizar then idle the main looper so posted work runs. The
 * database helpers open db_local through the app's database class to seed parametros and marcacion
 * rows and read single values. esperar polls a condition about every 20 ms for up to 500 rounds.
 */
package com.peltalor.geomark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import webserv.ServidorWeb;

/** Runs each test with the web-service replacement from stubs/ on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

    /**
     * A new server per test; subclasses read its marcas() to see what the app posted.
     */
    protected ServidorWeb servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new ServidorWeb(new File("stubs/server/datos.json"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        // iniciar's result is used as the port. The proxy properties send plain-HTTP java.net
        // connections to the local server whatever host the URL names.
        System.setProperty("http.proxyPort", String.valueOf(servidor.iniciar()));
    }

    @After
    public void detenerServidor() {
        servidor.detener();
        // Clearing these keeps a later test from being routed to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Idles the main looper until the condition holds (the server's answers arrive on it). */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // The condition is checked once before any sleep, so an already-true condition costs
        // nothing.
        boolean cumplida = condicion.getAsBoolean();
        // Limited to 500 rounds of 20 ms sleep plus idling, about 10 seconds, before the assert
        // fails.
        for (int i = 0; i < 500 && !cumplida; i++) {
            Thread.sleep(20);
            // Runs callbacks that background work posted to the main thread, such as server
            // answers.
            shadowOf(Looper.getMainLooper()).idle();
            cumplida = condicion.getAsBoolean();
        }
        assertTrue("la condicion no se cumplio a tiempo", cumplida);
    }

    protected static void esperarToast(String texto) throws InterruptedException {
        // showedToast looks at every toast since the last reset, not only the latest one.
        esperar(() -> ShadowToast.showedToast(texto));
    }

    protected static void pulsar(Activity actividad, int id) {
        actividad.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the main screen's drawer. */
    protected static void menu(principalActivity actividad, int item) {
        NavigationView menu = actividad.findViewById(R.id.nav_view);
        // Runs the item's action as if it had been chosen in the drawer, without opening it.
        menu.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the newest dialog's message and presses its positive button. */
    protected static void aceptarDialogo(String mensaje) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking isShowing guards against acting on an older, already dismissed dialog.
        assertTrue(dialogo.isShowing());
        assertEquals(mensaje, ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls a list down, as a user does: the indicator spins and the list reloads. */
    protected static SwipeRefreshLayout deslizar(Activity actividad, int id) throws Exception {
        SwipeRefreshLayout deslizar = actividad.findViewById(id);
        deslizar.setRefreshing(true);
        // SwipeRefreshLayout has no public way to fire its listener, and setRefreshing(true) alone
        // does not call it. The private field is read instead, and this throws
        // NoSuchFieldException if the library renames it.
        Field oyente = SwipeRefreshLayout.class.getDeclaredField("mListener");
        oyente.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) oyente.get(deslizar)).onRefresh();
        return deslizar;
    }

    /** The next activity the given one started, past the permission request the app makes beside it. */
    protected static Intent iniciada(Activity actividad) {
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        // Intents without a component, such as the permission request, are skipped. Each call
        // consumes what it reads, and null comes back once none are left.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(actividad).getNextStartedActivity();
        }
        return intent;
    }

    /** The row view at that position of a list, once the list is laid out. */
    protected static View fila(RecyclerView lista, int posicion) {
        // The list only binds view holders once measured and laid out. A position that does not
        // fit in the 460-pixel height has no holder, and reading its itemView then throws a
        // NullPointerException.
        lista.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(460, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 320, 460);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    /** The first text view under the given one whose text starts with the given prefix. */
    protected static TextView texto(View vista, String prefijo) {
        // Depth-first, with the view itself checked before its children. An empty prefix returns
        // the first TextView found.
        if (vista instanceof TextView && ((TextView) vista).getText().toString().startsWith(prefijo)) return (TextView) vista;
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                TextView encontrado = texto(((ViewGroup) vista).getChildAt(i), prefijo);
                if (encontrado != null) return encontrado;
            }
        }
        return null;
    }

    protected static SQLiteDatabase bd() {
        // Each call builds a new helper on db_local, and every seeding and query helper below goes
        // through it, so they all see the same file.
        return new database(RuntimeEnvironment.getApplication(), "db_local", null, 1).getWritableDatabase();
    }

    protected static void usuario(String usuarioid, String imei, int conectado, int distancia) {
        ContentValues fila = new ContentValues();
        // The test reads this Usuario-plus-id text back in the drawer header.
        fila.put("usuario", "Usuario " + usuarioid);
        fila.put("usuarioid", usuarioid);
        fila.put("phoneimei", imei);
        fila.put("conectado", conectado);
        fila.put("distancia", distancia);
        fila.put("tiempo_localizacion", 0);
        bd().insert("parametros", null, fila);
    }

    protected static long marca(String usuarioid, String fecha, String tipomarca, String lugar) {
        ContentValues fila = new ContentValues();
        fila.put("usuario", usuarioid);
        fila.put("latitud", -25.2637);
        fila.put("longitud", -57.5759);
        fila.put("fechaalta", fecha);
        // fechaservidor copies fechaalta. integrado 0 keeps the row pending until the app sends
        // it.
        fila.put("fechaservidor", fecha);
        fila.put("integrado", 0);
        fila.put("comentario", lugar);
        fila.put("bateria", 80);
        fila.put("tipomarca", tipomarca);
        // Returns the new row id, or -1 if the insert fails.
        return bd().insert("marcacion", null, fila);
    }

    protected static String valor(String sql, String... args) {
        Cursor c = bd().rawQuery(sql, args);
        // Reads only the first column of the first row, returning null when there are no rows.
        // Numbers come back as text, so count(*) gives "0", not 0.
        String valor = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return valor;
    }
}
