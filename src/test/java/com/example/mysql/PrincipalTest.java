/*
 * Tests the Principal menu with the station server running. Each button is shown or gone according
 * to its CGlobals flag, and Venta clears the concept and payment lists before the sale screen.
 * Preset, jarreo, consignación, the raffle ticket, the shift close and points each run to a result
 * text, built for the chosen pump's pending sale or the shift.
 */
package com.example.mysql;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.mysql.background.BackGroundImpresion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.example.mysql.background.Flujo.abierta;
import static com.example.mysql.background.Flujo.clic;
import static com.example.mysql.background.Flujo.escribir;
import static com.example.mysql.background.Flujo.iniciar;
import static com.example.mysql.background.Flujo.resultado;
import static com.example.mysql.background.Flujo.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu and the jobs that go from it straight to the pumps or to Proceso. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    private Object server;

    @Before
    public void setUp() throws Exception {
        server = iniciar();
    }

    @After
    public void tearDown() throws Exception {
        Estacion.detener(server);
    }

    private Principal menu() {
        // A fresh menu on each call, so the flags set just before it decide which buttons it
        // shows.
        return Robolectric.buildActivity(Principal.class).setup().get();
    }

    @Test
    public void muestraCadaBotonPorSuPermisoYUnaVentaEmpiezaVacia() throws Exception {
        // btnFactura stays gone although PrincipalFactura is 1, because FacturaBombas is 0.
        // btnFacturaTickets shows with FacturaTickets at 1.
        CGlobals.PrincipalVenta = 1;
        CGlobals.PrincipalFactura = 1;
        CGlobals.FacturaBombas = 0;
        CGlobals.FacturaTickets = 1;
        CGlobals.CorteTurno = 0;
        Principal p = menu();
        assertEquals(View.VISIBLE, p.findViewById(R.id.btnVenta).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.btnFactura).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.btnFacturaTickets).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.btnCorteTurno).getVisibility());

        // Leftover entries in both lists must be gone once Venta has opened the sale screen.
        CGlobals.conceptos.add(new Concepto());
        CGlobals.Formas_pago.add(new Formas_pago());
        clic(p, "Venta");
        assertEquals(venta.class.getName(), abierta().getComponent().getClassName());
        assertTrue(CGlobals.conceptos.isEmpty() && CGlobals.Formas_pago.isEmpty());
    }

    @Test
    public void presetDeMontoEnUnaBomba() throws Exception {
        CGlobals.PrincipalPreset = 1;
        clic(menu(), "Preset");
        clic(siguiente(), "Bomba 1");
        clic(siguiente(), "Premium");
        clic(siguiente(), "Monto");
        // Keys 5, 0 and 0 make an amount of 500, shown as $ 500.00 for Premium at pump 1.
        clic(siguiente(), "5", "0", "0", "Aceptar");
        assertEquals("Preset bomba 1: Premium $ 500.00", resultado());
    }

    @Test
    public void jarreoDeLaVentaPendienteDeUnaBomba() throws Exception {
        CGlobals.Jarreo = 1;
        clic(menu(), "Jarreo");
        clic(siguiente(), "Bomba 3");
        // Jarreo needs only the pump. Its pending sale 9103 supplies the product and the 50.000
        // litres.
        assertEquals("Jarreo bomba 3: Diesel 50.000 L (venta 9103)", resultado());
    }

    @Test
    public void consignacionConSuTransaccionPemex() throws Exception {
        CGlobals.Consignacion = 1;
        clic(menu(), "Consignación");
        Activity venta = siguiente();
        // In a consignment the products button is invisible, so only a pump sale can be taken.
        assertEquals(View.INVISIBLE, venta.findViewById(R.id.btnProductosFacturar).getVisibility());
        clic(venta, "Bombas");
        clic(siguiente(), "Bomba 2");
        clic(siguiente(), "Aceptar");
        Activity asignar = siguiente();
        // The PEMEX transaction is typed before the client is picked, and it appears last in the
        // result.
        escribir(asignar, R.id.txtDato, "P-778899");
        clic(asignar, "45 - Distribuidora del Centro SA");
        assertEquals("Consignacion bomba 2: Premium 30.000 L (venta 9102), Distribuidora del Centro SA, PEMEX P-778899", resultado());
    }

    @Test
    public void boletoDeRifaSeImprime() throws Exception {
        CGlobals.TicketRifa = 1;
        clic(menu(), "Rifa");
        clic(siguiente(), "Bomba 1");
        // The raffle number R-5004 matches the new transaction, and the printing service receives
        // the same 5004 as id_transaccion.
        assertEquals("Boleto de rifa R-5004, bomba 1: Magna 20.000 L (venta 9101)", resultado());
        Intent ticket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackGroundImpresion.class.getName(), ticket.getComponent().getClassName());
        // The print list keeps the <BC> prefix on the raffle line, and the check includes the
        // line's newline.
        assertTrue(ticket.getStringArrayListExtra("impresion").contains("<BC>BOLETO DE RIFA R-5004\n"));
        assertEquals(5004, ticket.getIntExtra("id_transaccion", 0));
    }

    @Test
    public void corteDeTurno() throws Exception {
        CGlobals.CorteTurno = 1;
        clic(menu(), "Corte de turno");
        // Closing shift 1 as admin counts 3 transactions totalling $ 1721.00.
        assertEquals("Corte del turno 1 por admin: 3 transacciones, $ 1721.00", resultado());
    }

    @Test
    public void puntosDeLaVentaDeUnaBombaParaUnCliente() throws Exception {
        CGlobals.PrincipalPuntos = 1;
        clic(menu(), "Puntos");
        clic(siguiente(), "Bomba 2");
        clic(siguiente(), "27 - Transportes del Norte SA de CV");
        // Sale 9102 of 30.000 L at pump 2 earns the client 77 points. The running total is also
        // 77, so the client had none before.
        assertEquals("Puntos: Transportes del Norte SA de CV suma 77 por la venta 9102 de la bomba 2 (30.000 L); total 77", resultado());
    }
}
