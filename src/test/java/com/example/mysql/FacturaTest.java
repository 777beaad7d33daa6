/*
 * Drives the invoice screens end to end against the station server started in setUp and stopped
 * after each test. The flows covered are: a pump sale with a product invoiced from the menu,
 * tickets typed and scanned, a sale paid "Por definir" that is then invoiced, factura_ticket's
 * refusals of bad, copied, repeated or expired codes, stock limits on products, and the G500 QR.
 * Each test clicks through the screens by their button texts. It then checks the result text, a
 * toast, the intents started or CGlobals.conceptos.
 */
package com.example.mysql;

import android.app.Activity;
import android.content.Intent;

import com.example.mysql.background.BackGroundImpresion;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static com.example.mysql.background.Flujo.abierta;
import static com.example.mysql.background.Flujo.abrir;
import static com.example.mysql.background.Flujo.aviso;
import static com.example.mysql.background.Flujo.clic;
import static com.example.mysql.background.Flujo.escribir;
import static com.example.mysql.background.Flujo.iniciar;
import static com.example.mysql.background.Flujo.resultado;
import static com.example.mysql.background.Flujo.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invoices of a pump sale and of tickets, and factura_ticket's checks of a ticket's code. */
@RunWith(RobolectricTestRunner.class)
public class FacturaTest {
    private Object server;

    @Before
    public void setUp() throws Exception {
        server = iniciar();
        // The chained assignment sets all four flags to 1. This shows the menu's invoice button
        // and its pump, ticket and product options that the flows below click.
        CGlobals.PrincipalFactura = CGlobals.FacturaBombas = CGlobals.FacturaTickets = CGlobals.FacturaProductos = 1;
    }

    @After
    public void tearDown() throws Exception {
        Estacion.detener(server);
    }

    @Test
    public void facturaDeLaVentaDeUnaBombaYUnProducto() throws Exception {
        // The labels walk the flow in order: invoice, the client, pumps, pump 2, products, the
        // oil, quantity 2, accept, cash and then CFDI use G03.
        clic(abrir(Principal.class, new Intent()), "Factura");
        clic(siguiente(), "27 - Transportes del Norte SA de CV");
        clic(siguiente(), "Bombas");
        clic(siguiente(), "Bomba 2");
        clic(siguiente(), "Productos");
        clic(siguiente(), "Aceite 1L  $120.0  (10 PZA)");
        clic(siguiente(), "2", "Aceptar");
        clic(siguiente(), "Aceptar");
        clic(siguiente(), "01 - Efectivo");
        clic(siguiente(), "G03 - Gastos en general");
        assertEquals("Factura registrada: transaccion 5004", resultado());
        // The finished invoice also starts BackGroundImpresion. Its impresion list holds the
        // ticket lines, each ending in a newline, so contains must include it.
        Intent ticket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackGroundImpresion.class.getName(), ticket.getComponent().getClassName());
        assertTrue(ticket.getStringArrayListExtra("impresion").contains("Uso CFDI: G03\n"));
        assertTrue(ticket.getStringArrayListExtra("impresion").contains("Aceite 1L\n"));
    }

    @Test
    public void facturaDeUnTicketEscritoYOtroEscaneado() throws Exception {
        clic(abrir(Principal.class, new Intent()), "Factura tickets");
        clic(siguiente(), "45 - Distribuidora del Centro SA");
        Activity tickets = siguiente();
        escribir(tickets, R.id.txtTicket, "t00100000500158");
        clic(tickets, "Agregar");
        tickets = siguiente();
        clic(tickets, "Escanear");
        Intent escaner = abierta();
        assertEquals(CaptureActivity.class.getName(), escaner.getComponent().getClassName());
        Intent qr = new Intent().putExtra("SCAN_RESULT", "E0101ESt003000005003220992.00202501101200");
        // Hands the scan back as the result of the CaptureActivity intent with RESULT_OK, with the
        // code in SCAN_RESULT as the scanner returns it.
        shadowOf(tickets).receiveResult(escaner, Activity.RESULT_OK, qr);
        clic(siguiente(), "Aceptar");
        siguiente(); // FormaPago: the tickets' own payment form goes straight on to the CFDI use
        clic(siguiente(), "G01 - Adquisicion de mercancias");
        assertEquals("Factura registrada: transaccion 5004", resultado());
    }

    @Test
    public void elTicketDeUnaVentaPorDefinirPideLaFormaDePago() throws Exception {
        // A sale sent straight to FormaPago with no products, since the concept ids and quantities
        // are empty. Its 777.0 total is shown with two decimals in the result.
        Intent venta = new Intent().putExtra("origen", "venta").putExtra("id_venta", 9102).putExtra("id_isla", 1)
                .putExtra("id_turno", 1).putExtra("conceptos_id", "").putExtra("conceptos_cantidades", "").putExtra("monto_total", 777.0);
        clic(abrir(FormaPago.class, venta), "99 - Por definir");
        assertEquals("Venta registrada: transaccion 5004, total $ 777.00", resultado());
        factura_ticket f = tickets();
        escribir(f, R.id.txtTicket, "t00200000500434");
        clic(f, "Agregar");
        clic(siguiente(), "Aceptar");
        Activity formas = siguiente();
        // Unlike the typed-ticket flow above, the payment-form screen stays open here. The form
        // picked, 01, goes on as forma_pago "Efectivo".
        assertFalse(formas.isFinishing()); // it waits for the user's form
        clic(formas, "01 - Efectivo");
        assertEquals("Efectivo", abierta().getStringExtra("forma_pago"));
    }

    private factura_ticket tickets() {
        return abrir(factura_ticket.class, new Intent().putExtra("id_cliente", 45));
    }

    private String agregar(factura_ticket f, String codigo) throws Exception {
        // Resets the shadow toasts first, so the wait below can end only on the message that this
        // code causes.
        ShadowToast.reset();
        escribir(f, R.id.txtTicket, codigo);
        clic(f, "Agregar");
        Estacion.esperar(() -> aviso() != null);
        return aviso();
    }

    @Test
    public void revisaLongitudVerificadorCopiaRepetidoYTiempo() throws Exception {
        factura_ticket f = tickets();
        // A code shorter than a valid ticket's is invalid. Changing only its last digit, or
        // putting a letter inside it, fails the verifier.
        assertEquals("Código inválido", agregar(f, "t001000005"));
        assertEquals("Codigo verificador incorrecto", agregar(f, "t00100000500159"));
        assertEquals("Codigo verificador incorrecto", agregar(f, "t0a100000500158"));
        // Two QR texts whose form differs from the one scanned above are refused.
        assertEquals("QR inválido", agregar(f, "E0101ES000300000500322099200202501101200"));
        assertEquals("QR inválido", agregar(f, "E0101ES000300000500322099200202501101t12"));
        // A reprinted ticket is refused as a copy, and transaction 5002 is refused because it is
        // already invoiced.
        assertEquals("El ticket es una copia, no se puede facturar ", agregar(f, "t10100000500113"));
        assertEquals("La transaccion 5002 ya fue facturada", agregar(f, "t00200000500240"));
        // With a concept for transaction 5001 already in CGlobals.conceptos, the code accepted in
        // the second test counts as a repeat.
        Concepto ticket = new Concepto();
        ticket.id_transaccion = 5001;
        CGlobals.conceptos.add(ticket);
        assertEquals("Ticket ya esta en la lista", agregar(f, "t00100000500158"));

        // With FacturaTime set to 30, this ticket is too old to invoice. The refusal opens the
        // error screen with the message in its error extra rather than in a toast.
        CGlobals.FacturaTime = 30;
        escribir(f, R.id.txtTicket, "t00300000500322");
        clic(f, "Agregar");
        Intent error = abierta();
        assertEquals(error.class.getName(), error.getComponent().getClassName());
        assertEquals("El tiempo para Facturar expiró", error.getStringExtra("error"));
    }

    /** Products on an invoice of tickets: more than the stock is refused; products alone ask for the payment form. */
    @Test
    public void productosEnLaFacturaDeTickets() throws Exception {
        clic(tickets(), "Productos");
        clic(siguiente(), "Anticongelante 1L  $95.0  (5 PZA)");
        clic(siguiente(), "6", "Aceptar");
        // Asking for 6 when the list shows 5 in stock is refused, and the flow goes on. The
        // product is chosen again, and 2 fit.
        assertEquals("Sin existencia", aviso());
        clic(siguiente(), "Productos");
        clic(siguiente(), "Anticongelante 1L  $95.0  (5 PZA)");
        clic(siguiente(), "2", "Aceptar");
        clic(siguiente(), "Aceptar");
        clic(siguiente(), "01 - Efectivo");
        clic(siguiente(), "G03 - Gastos en general");
        assertEquals("Factura registrada: transaccion 5004", resultado());
    }

    /** The G500 QR (ImprimeQRG500): Base64 of "estacion|tipo|monto|webid"; its web id is checked like a typed one. */
    @Test
    public void qrG500SeDecodificaYSuWebIdSeVerifica() throws Exception {
        // Turns on G500 QR reading, so the typed Base64 text is decoded and its web id is checked.
        CGlobals.ImprimeQRG500 = 1;
        factura_ticket f = tickets();
        escribir(f, R.id.txtTicket, "RTAxMDF8RVN8NDcwLjAwfHQwMDEwMDAwMDUwMDE1OA==");
        clic(f, "Agregar");
        siguiente();
        // The decoded ticket becomes the first concept, with transaction 5001 and payment form
        // "Efectivo".
        assertEquals(5001, CGlobals.conceptos.get(0).id_transaccion);
        assertEquals("Efectivo", CGlobals.conceptos.get(0).forma_pago);
    }
}
