package com.example.mysql.background;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.mysql.CGlobals;
import com.example.mysql.Estacion;
import com.example.mysql.Principal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a user going through the app's screens against the server stand-in (Estacion). It
 * lives in this package so that it can run the app's IntentServices on the test thread.
 */
public class Flujo {

    /** Starts the server stand-in and sets what the login and the settings would (admin's menu). */
    public static Object iniciar() throws Exception {
        Object server = Estacion.iniciar();
        CGlobals.usuario = "admin";
        CGlobals.id_aplicacion = 1;
        CGlobals.bombas_muestra = "0";
        CGlobals.modelo = 2;
        CGlobals.logo = 0;
        CGlobals.swMultiforma = 0;
        CGlobals.swNfcEnable = 0;
        CGlobals.PreguntaImprimeTicket = 0;
        CGlobals.FacturaTime = 0;
        CGlobals.ImprimeQRG500 = 0;
        CGlobals.VentaProductos = 1;
        CGlobals.FacturaProductos = 0;
        CGlobals.TicketProducto1 = CGlobals.TicketProducto2 = CGlobals.TicketProducto3 = 1;
        CGlobals.conceptos.clear();
        CGlobals.Formas_pago.clear();
        return server;
    }

    public static <T extends Activity> T abrir(Class<T> pantalla, Intent intent) {
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    /** Clicks each button in turn, once it shows on the screen (lists fill in when the server answers). */
    public static void clic(Activity a, String... textos) throws Exception {
        for (String texto : textos) {
            View[] boton = new View[1];
            Estacion.esperar(() -> (boton[0] = buscar(a.getWindow().getDecorView(), texto, true)) != null);
            boton[0].performClick();
        }
    }

    /** Waits until the screen shows the text. */
    public static void muestra(Activity a, String texto) throws Exception {
        Estacion.esperar(() -> buscar(a.getWindow().getDecorView(), texto, false) != null);
    }

    /** The visible view (a button, when boton) showing texto, or null. */
    public static View buscar(View v, String texto, boolean boton) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && (!boton || v instanceof Button) && ((TextView) v).getText().toString().equals(texto)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View encontrada = buscar(((ViewGroup) v).getChildAt(i), texto, boton);
            if (encontrada != null) {
                return encontrada;
            }
        }
        return null;
    }

    public static void escribir(Activity a, int campo, String texto) {
        ((EditText) a.findViewById(campo)).setText(texto);
    }

    /** The intent of the screen the app opens next. */
    public static Intent abierta() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Estacion.esperar(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** The screen the app opens next, built as Android would. */
    public static Activity siguiente() throws Exception {
        Intent intent = abierta();
        return abrir(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Runs the service the app starts next on this thread, as Android would on its own; returns its intent. */
    public static Intent servicio() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Estacion.esperar(() -> app.peekNextStartedService() != null);
        Intent intent = app.getNextStartedService();
        Service s = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
        if (s instanceof BackGroundService) {
            ((BackGroundService) s).onHandleIntent(intent);
        } else if (s instanceof BackGroundImpresion) {
            ((BackGroundImpresion) s).onHandleIntent(intent);
        } else {
            ((impresionTrasaccion) s).onHandleIntent(intent);
        }
        return intent;
    }

    /** Follows the command that the screen sent (its BackGroundService); the menu opens again; the server's message. */
    public static String resultado() throws Exception {
        siguiente();
        servicio();
        Intent menu = abierta();
        if (!menu.getComponent().getClassName().equals(Principal.class.getName())) {
            throw new AssertionError(menu.getComponent().getShortClassName() + ": " + menu.getStringExtra("error"));
        }
        return aviso();
    }

    /** The latest toast, once the main looper ran. */
    public static String aviso() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
