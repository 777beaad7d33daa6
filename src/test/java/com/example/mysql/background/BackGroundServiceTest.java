package com.example.mysql.background;

import android.content.Intent;
import android.device.DeviceFiles;

import com.example.mysql.CGlobals;
import com.example.mysql.Estacion;
import com.example.mysql.Principal;
import com.example.mysql.error;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The ticket of a transaction on the built-in printer (A17), and a command the server does not know. */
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

    private static void ejecutar(Intent intent) {
        Robolectric.buildService(BackGroundService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void imprimeElTicketEnLaImpresoraInternaYMarcaLaTransaccion() throws Exception {
        CGlobals.modelo = 1;
        CGlobals.logo = 1;
        ejecutar(new Intent().putExtra("tipo", "ticket_transaccion").putExtra("id_transaccion", 5001));
        Intent ticket = Flujo.servicio();
        assertEquals(Arrays.asList("t00100000500158"), ticket.getStringArrayListExtra("codigo_qr1_arr"));
        assertEquals(Principal.class.getName(), Flujo.abierta().getComponent().getClassName());

        Estacion.esperar(() -> "Transaccion marcada".equals(Flujo.aviso()) && DeviceFiles.lines("printer.out").size() > 0);
        String impreso = String.join("\n", DeviceFiles.lines("printer.out"));
        // The logo, the text of the ticket without its tags, and its QR code.
        assertTrue(impreso, impreso.contains("[image 96x48]\n\n**Estacion de Servicio Ejemplo\nES 0101\n"));
        assertTrue(impreso, impreso.contains("TOTAL: $ 470.00\n01 - Efectivo  $ 470.00\nWebId: t00100000500158\n"));
        assertTrue(impreso, impreso.contains("[image 200x200]"));
    }

    @Test
    public void unComandoQueElServidorNoConoceAbreElError() throws Exception {
        ejecutar(new Intent().putExtra("tipo", "corte_turno").putExtra("secuencia", 99));
        Intent pantalla = Flujo.abierta();
        assertEquals(error.class.getName(), pantalla.getComponent().getClassName());
        assertEquals("No existe la secuencia 99", pantalla.getStringExtra("error"));
    }
}
