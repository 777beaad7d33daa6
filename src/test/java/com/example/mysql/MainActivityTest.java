/*
 * Tests the login screen against the station server. With no url saved it opens configuracion.
 * Good credentials start the printing service, open Principal showing the user, set the CGlobals
 * flags checked below and keep a session that skips the login on the next start. Wrong ones show
 * the server's message and open nothing. setUp saves the server's url in preferenciasConfig, where
 * MainActivity looks for it.
 */
package com.example.mysql;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.mysql.background.impresionTrasaccion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Object server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Estacion.iniciar();
        // commit rather than apply, so the url is stored before the activity under test starts.
        app.getSharedPreferences("preferenciasConfig", Context.MODE_PRIVATE).edit().putString("url", CGlobals.url).commit();
    }

    @After
    public void tearDown() throws Exception {
        Estacion.detener(server);
    }

    private MainActivity entrar(String usuario, String password) {
        // Builds MainActivity through its lifecycle, fills in both fields and calls the click
        // handler entrar directly with null as its view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.txtUsuario)).setText(usuario);
        ((EditText) main.findViewById(R.id.txtPassword)).setText(password);
        main.entrar(null);
        return main;
    }

    @Test
    public void sinUrlAbreConfiguracion() {
        // Clearing preferenciasConfig removes the url, so start-up goes to configuracion instead
        // of the login.
        app.getSharedPreferences("preferenciasConfig", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(configuracion.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginCorrectoAbrePrincipalConElUsuario() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        MainActivity main = entrar("despachador", "4321");
        // The login answer arrives asynchronously, so the test waits until MainActivity is
        // finishing.
        Estacion.esperar(main::isFinishing);

        // The printing service is read from the started-service queue and Principal from the
        // started-activity queue.
        assertEquals(impresionTrasaccion.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        Intent principal = shadowApp.getNextStartedActivity();
        assertEquals(Principal.class.getName(), principal.getComponent().getClassName());
        // The flags this user gets: sales on, invoices off, the third product ticket off and the
        // printing process set to 1.
        assertEquals(1, CGlobals.PrincipalVenta);
        assertEquals(0, CGlobals.PrincipalFactura);
        assertEquals(0, CGlobals.TicketProducto3);
        assertEquals(1, CGlobals.proceso_impresion);
        // A non-empty sesion in preferenciasLogin is what lets the later start go straight to
        // Principal.
        assertNotEquals("", app.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("sesion", ""));
        // Principal built from the captured intent shows the user name that was carried in it.
        Principal menu = Robolectric.buildActivity(Principal.class, principal).setup().get();
        assertEquals("despachador", ((TextView) menu.findViewById(R.id.txtUsuario)).getText().toString());

        // The kept session skips the login on the next start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Principal.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginIncorrectoMuestraElMensajeDelServidor() throws Exception {
        entrar("admin", "0000");
        Estacion.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        // Nothing was started, so the failed login stays on MainActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
