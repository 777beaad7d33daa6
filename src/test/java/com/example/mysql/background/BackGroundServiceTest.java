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

/** A sale's ticket on the built-in printer chosen in the settings (A17), and a command whose result can't be had. */
@RunWith(RobolectricTestRunner.class)
public class BackGroundServiceTest {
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
        String url = CGlobals.url;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Activity ajustes = abrir(configuracion.class, new Intent());
        ((EditText) ajustes.findViewById(R.id.txtUrl)).setText(url);
        ((Spinner) ajustes.findViewById(R.id.cmbLogo)).setSelection(1);
        ((Spinner) ajustes.findViewById(R.id.cmbModelo)).setSelection(1);
        clic(ajustes, "Aceptar");
        assertEquals("com.example.mysql.MainActivity", abierta().getComponent().getClassName()); // the login, after the settings
        CGlobals.PrincipalVenta = 1;
        clic(abrir(Principal.class, new Intent()), "Venta");
        clic(siguiente(), "Bombas");
        clic(siguiente(), "Bomba 1");
        clic(siguiente(), "Aceptar");
        clic(siguiente(), "0 - Público en general");
        clic(siguiente(), "01 - Efectivo");
        clic(siguiente(), "Aceptar");
        assertEquals("Venta registrada: transaccion 5004, total $ 470.00", resultado());
        Intent ticket = servicio();
        assertEquals(Arrays.asList("t00100000500449"), ticket.getStringArrayListExtra("codigo_qr1_arr"));

        Estacion.esperar(() -> "Transaccion marcada".equals(aviso()) && DeviceFiles.lines("printer.out").size() > 0);
        String impreso = String.join("\n", DeviceFiles.lines("printer.out"));
        // The logo, the text of the ticket without its tags, and its QR code.
        assertTrue(impreso, impreso.contains("[image 96x48]\n\n**Estacion de Servicio Ejemplo\nES 0101\n"));
        assertTrue(impreso, impreso.contains("TOTAL: $ 470.00\nEfectivo  $ 470.00\nWebId: t00100000500449\n"));
        assertTrue(impreso, impreso.contains("[image 200x200]"));
    }

    @Test
    public void sinRespuestaDelServidorAbreElError() throws Exception {
        CGlobals.CorteTurno = 1;
        clic(abrir(Principal.class, new Intent()), "Corte de turno");
        siguiente();
        Estacion.esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        CGlobals.url = "http://localhost:1/";
        servicio();
        Intent pantalla = abierta();
        assertEquals(error.class.getName(), pantalla.getComponent().getClassName());
        assertTrue(pantalla.getStringExtra("error"), pantalla.getStringExtra("error").startsWith("Error al consultar el resultado"));
    }
}
