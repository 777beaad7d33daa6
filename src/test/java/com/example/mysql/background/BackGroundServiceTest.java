/*
 * Runs sales and commands through the app's background services on the test thread, then checks
 * what reaches the built-in printer's output file and the server. Each test starts from
 * Flujo.iniciar's flags and a new device.dir folder. venta walks a cash sale of pump 1 from the
 * menu and returns the live dispatcher count, which the tests compare once the services have run.
 * Services the app starts are taken from Robolectric's started-service queue and run by hand, in
 * the order they were started.
 */
package com.example.mysql.background;

import android.app.Activity;
import android.content.Intent;
import android.device.DeviceFiles;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.mysql.CGlobals;
import com.example.mysql.Estacion;
import com.example.mysql.Principal;
import com.example.mysql.R;
import com.example.mysql.configuracion;
import com.example.mysql.error;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.example.mysql.background.Flujo.abierta;
import static com.example.mysql.background.Flujo.abrir;
import static com.example.mysql.background.Flujo.aviso;
import static com.example.mysql.background.Flujo.clic;
import static com.example.mysql.background.Flujo.resultado;
import static com.example.mysql.background.Flujo.servicio;
import static com.example.mysql.background.Flujo.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sale's ticket on the built-in printer chosen in the settings, a printer out of paper, two tickets in a row, and a command whose result can't be had. */
@RunWith(RobolectricTestRunner.class)
public class BackGroundServiceTest {
    /**
     * A new folder for each test, handed to the app as device.dir in setUp.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    private Object server;

    @Before
    public void setUp() throws Exception {
        server = Flujo.iniciar();
        System.setProperty("device.dir", carpeta.getRoot().getPath());
    }

    @After
    public void tearDown() throws Exception {
        Estacion.detener(server);
    }

    @Test
    public void laVentaSeImprimeEnLaImpresoraInternaYSeMarca() throws Exception {
        // The url that iniciar set is typed back into the settings, so they keep pointing at the
        // same server.
        String url = CGlobals.url;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Activity ajustes = abrir(configuracion.class, new Intent());
        ((EditText) ajustes.findViewById(R.id.txtUrl)).setText(url);
        ((Spinner) ajustes.findViewById(R.id.cmbLogo)).setSelection(1);
        ((Spinner) ajustes.findViewById(R.id.cmbModelo)).setSelection(1);
        // Saving with the logo and model spinners at position 1 picks the built-in printer and a
        // logo; the logo shows on the ticket below as a 96x48 image.
        clic(ajustes, "Aceptar");
        assertEquals("com.example.mysql.MainActivity", abierta().getComponent().getClassName()); // the login, after the settings
        long antes = venta();
        // The ticket service's intent carries the QR code text, which is printed after WebId.
        Intent ticket = servicio();
        assertEquals(Arrays.asList("t00100000500449"), ticket.getStringArrayListExtra("codigo_qr1_arr"));

        // The mark toast and the printer output both arrive after the service returns, so the test
        // waits for both.
        Estacion.esperar(() -> "Transaccion marcada".equals(aviso()) && DeviceFiles.lines("printer.out").size() > 0);
        Estacion.esperar(() -> Estacion.despachadores() <= antes); // the report's queue stops once answered
        String impreso = String.join("\n", DeviceFiles.lines("printer.out"));
        // The logo, the text of the ticket without its tags, and its QR code.
        assertTrue(impreso, impreso.contains("[image 96x48]\n\n**Estacion de Servicio Ejemplo\nES 0101\n"));
        assertTrue(impreso, impreso.contains("TOTAL: $ 470.00\nEfectivo  $ 470.00\nWebId: t00100000500449\n"));
        assertTrue(impreso, impreso.contains("[image 200x200]"));
    }

    /** A printer out of paper prints nothing, and the sale is not reported printed. */
    @Test
    public void sinPapelLaVentaNoSeMarca() throws Exception {
        // Written to printer.in before the sale, so it is already there when the ticket is
        // handled.
        DeviceFiles.append("printer.in", "-1");
        CGlobals.modelo = 1;
        long antes = venta();
        servicio();
        // Checked at once, against the count taken right after the sale.
        assertTrue(Estacion.despachadores() <= antes); // no request was sent
        assertTrue(DeviceFiles.lines("printer.out").isEmpty());
    }

    /** Two tickets queued on the built-in printer: the second is handled once the first is printed. */
    @Test
    public void dosTicketsSeguidosSeImprimenLosDos() throws Exception {
        CGlobals.modelo = 1;
        // Each BackGroundService handles its ticket by starting a BackGroundImpresion, which waits
        // in Robolectric's queue until it is taken below.
        for (int id : new int[]{5001, 5003}) {
            Intent ticket = new Intent().putExtra("tipo", "ticket_transaccion").putExtra("id_transaccion", id);
            Robolectric.buildService(BackGroundService.class, ticket).create().get().onHandleIntent(ticket);
        }
        BackGroundImpresion impresion = Robolectric.buildService(BackGroundImpresion.class).create().get();
        // Robolectric hands out started services in the order they were started, so 5001's intent
        // is handled before 5003's.
        impresion.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        impresion.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Estacion.esperar(() -> DeviceFiles.lines("printer.out").contains("Transaccion: 5003"));
        String impreso = String.join("\n", DeviceFiles.lines("printer.out"));
        // (?s) lets .* cross newlines; the pattern requires the line for 5001 to come before the
        // line for 5003.
        assertTrue(impreso, impreso.matches("(?s).*Transaccion: 5001\n.*Transaccion: 5003\n.*"));
    }

    /** Sells pump 1's fuel from the menu, paid in cash; the live Volley dispatchers before its ticket. */
    private long venta() throws Exception {
        CGlobals.PrincipalVenta = 1;
        clic(abrir(Principal.class, new Intent()), "Venta");
        clic(siguiente(), "Bombas");
        clic(siguiente(), "Bomba 1");
        clic(siguiente(), "Aceptar");
        clic(siguiente(), "0 - Público en general");
        clic(siguiente(), "01 - Efectivo");
        clic(siguiente(), "Aceptar");
        // Pump 1's fuel alone totals 470.00, paid in full in cash.
        assertEquals("Venta registrada: transaccion 5004, total $ 470.00", resultado());
        // Read after the sale and before its ticket's service runs.
        return Estacion.despachadores();
    }

    @Test
    public void sinRespuestaDelServidorAbreElError() throws Exception {
        CGlobals.CorteTurno = 1;
        clic(abrir(Principal.class, new Intent()), "Corte de turno");
        siguiente();
        // The url changes only once the service is queued. When servicio runs it, the result can't
        // be fetched from localhost:1, and the error screen opens.
        Estacion.esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        CGlobals.url = "http://localhost:1/";
        servicio();
        Intent pantalla = abierta();
        assertEquals(error.class.getName(), pantalla.getComponent().getClassName());
        assertTrue(pantalla.getStringExtra("error"), pantalla.getStringExtra("error").startsWith("Error al consultar el resultado"));
    }
}
