// Start example: does the host's part. Robolectric starts the app's launcher screen (principalActivity)
// with the web-service replacement from stubs/ on 127.0.0.1, prints what the main screen shows and
// saves a picture of it in target/pantalla-principal.png.
// Run: mvn -B test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.peltalor.geomark.R;
import com.peltalor.geomark.principalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import webserv.ServidorWeb;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        // Starts the stub server with the replies stored in stubs/server/datos.json; the number
        // iniciar returns is then used as the proxy port.
        ServidorWeb servidor = new ServidorWeb(new File("stubs/server/datos.json"));
        // Java's HTTP client sends plain http URLs through http.proxyHost and http.proxyPort, so
        // the app's web-service calls reach the local stub server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.iniciar()));

        // setup drives the activity through create, start and resume and makes it visible, so its
        // views are laid out before they are read.
        principalActivity actividad = Robolectric.buildActivity(principalActivity.class).setup().get();
        DrawerLayout drawer = actividad.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is fully open at once; idling
        // the main looper then runs whatever the open posted.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();

        NavigationView menu = actividad.findViewById(R.id.nav_view);
        // The navigation view has one header, at index 0, which holds the user's name and id.
        View cabecera = menu.getHeaderView(0);
        System.out.println("MarcaGeo - pantalla principal");
        System.out.println("  Nombre:  " + ((TextView) cabecera.findViewById(R.id.nombre_menu)).getText());
        System.out.println("  Usuario: " + ((TextView) cabecera.findViewById(R.id.usuario)).getText());
        System.out.println("  Menu:");
        // Menu titles print with the given prefix; each submenu level adds two spaces before it,
        // so "    - " becomes "      - ".
        imprimir(menu.getMenu(), "    - ");

        View pantalla = actividad.getWindow().getDecorView();
        // createBitmap throws when the width or height is zero, so the decor view must already be
        // laid out, which setup above ensures.
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        File png = new File("target/pantalla-principal.png");
        try (FileOutputStream salida = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("  Imagen:  " + png.getAbsolutePath());
        // Stops the stub server once the picture is written.
        servidor.detener();
    }

    private static void imprimir(Menu menu, String sangria) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println(sangria + item.getTitle());
            if (item.hasSubMenu()) imprimir(item.getSubMenu(), "  " + sangria);
        }
    }
}
