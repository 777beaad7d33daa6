/*
 * Calls impresionTrasaccion directly, without its print loop, to check the licence failure path
 * and three ticket methods on the built-in printer. The helper imprimir reaches into the server's
 * tables by reflection, edits their first records, then calls a private method by name for
 * transaction 5001 and reads the printer's output. It waits for the transaction record's impreso
 * field to become 1. Whether the test passes or fails, it resets imprime_qr and stops the server.
 */
package com.example.mysql.background;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.device.DeviceFiles;

import org.robolectric.RuntimeEnvironment;

import com.example.mysql.CGlobals;
import com.example.mysql.Estacion;
import com.example.mysql.error_licencia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class impresionTrasaccionTest {
    /**
     * A new folder for each test; only imprimir sets device.dir to it.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void licenciaRechazadaAbreErrorLicencia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started with Estacion.iniciar alone, so none of the flags that Flujo.iniciar sets are
        // applied here.
        Object server = Estacion.iniciar();
        try {
            // A saved session, which the licence failure must remove.
            app.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit().putString("sesion", "{}").commit();
            CGlobals.proceso_impresion = 1;
            impresionTrasaccion servicio = Robolectric.buildService(impresionTrasaccion.class).create().get();
            // An empty intent is enough for the licence check to run.
            servicio.onHandleIntent(new Intent());

            Intent error = shadowOf(app).getNextStartedActivity();
            assertEquals(error_licencia.class.getName(), error.getComponent().getClassName());
            assertEquals("El servidor contesto con un codigo de error", error.getStringExtra("error"));
            assertEquals(0, CGlobals.proceso_impresion);
            assertFalse(app.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).contains("sesion"));
        } finally {
            Estacion.detener(server);
        }
    }

    /**
     * Behind the licence, as its print loop would: transaction 5001's ticket by the given method, veces times, on
     * the built-in printer, with the fields (table, field, value) set on the server's first records; each is
     * printed, the transaction is marked printed; the pages.
     */
    @SuppressWarnings("unchecked")
    private String imprimir(String metodo, int veces, String... datos) throws Exception {
        Object server = Flujo.iniciar();
        try {
            System.setProperty("device.dir", carpeta.getRoot().getPath());
            CGlobals.modelo = 1;
            // tablas maps each table name to its records, each record a map from field to value;
            // only a table's first record is edited.
            Field f = server.getClass().getDeclaredField("tablas");
            f.setAccessible(true);
            Map<String, List<Map<String, String>>> tablas = (Map<String, List<Map<String, String>>>) f.get(server);
            // Taken before the edits, so that the wait below can watch its impreso field change.
            Map<String, String> transaccion = tablas.get("transaccion").get(0);
            // datos comes in triples of table, field and value; for example, transaccion,
            // ticket_copia, 1 sets ticket_copia to 1 on the first transaction.
            for (int i = 0; i < datos.length; i += 3) {
                tablas.get(datos[i]).get(0).put(datos[i + 1], datos[i + 2]);
            }
            impresionTrasaccion servicio = Robolectric.buildService(impresionTrasaccion.class).create().get();
            // Looked up by name, with one int parameter; setAccessible lets a non-public method be
            // invoked.
            Method m = impresionTrasaccion.class.getDeclaredMethod(metodo, int.class);
            m.setAccessible(true);
            for (int i = 0; i < veces; i++) {
                m.invoke(servicio, 5001);
            }
            // One such line per printing, so the count must equal veces.
            assertEquals(veces, Collections.frequency(DeviceFiles.lines("printer.out"), "== gray 0"));
            Estacion.esperar(() -> "1".equals(transaccion.get("impreso")));
            return String.join("\n", DeviceFiles.lines("printer.out"));
        } finally {
            // Reset here because ticketConQRImprimeSusDosCodigos sets it before calling.
            CGlobals.imprime_qr = 0;
            Estacion.detener(server);
        }
    }

    @Test
    public void reimpresionConCopiaSeImprimeUnaVezSeMarcaYLaSiguienteTambien() throws Exception {
        // With ticket_copia set to 1 the method is called twice; each call must print once, and
        // the transaction is marked.
        imprimir("consultar_ticket_imprimir", 2, "transaccion", "ticket_copia", "1");
    }

    @Test
    public void ticketConQRImprimeSusDosCodigos() throws Exception {
        CGlobals.imprime_qr = 1;
        String pagina = imprimir("consultar_ticket_transaccion", 1, "estacion", "tipo_e", "1", "transaccion", "monto", "470.00",
                "transaccion", "forma_pago", "01 - Efectivo");
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one is the
        // number of QR images: two images give three parts.
        assertEquals(2, pagina.split("\\[image 200x200]", -1).length - 1);
    }

    @Test
    public void ticketRemotoConFirmaConservaSuTexto() throws Exception {
        // The value 77 in ws_transaccion shows on the printed line Control rmto:77.
        String pagina = imprimir("consultar_ticket_transaccion_remota", 1, "transaccion", "ticket_firma", "1", "transaccion", "ws_transaccion", "77");
        assertTrue(pagina, pagina.contains("Control rmto:77\n"));
    }
}
