/*
 * Drives a sale through the app's screens against the server that setUp starts, using the Flujo
 * helpers in a fixed order: a click, then siguiente or abierta to take the screen or intent the
 * app opens next. Tests share the static CGlobals flags, which iniciar resets before each test and
 * which a test may change before opening its first screen. One test walks the whole path from the
 * menu to the printed ticket. The others open FormaPago, Monto or Cantidad straight from an Intent
 * carrying the extras those screens read, then check the next intent, the toasts, the visible
 * views or CGlobals' lists.
 */
package com.example.mysql;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.device.DeviceFiles;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mazenrashed.printooth.Printooth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.example.mysql.background.Flujo.abierta;
import static com.example.mysql.background.Flujo.abrir;
import static com.example.mysql.background.Flujo.aviso;
import static com.example.mysql.background.Flujo.buscar;
import static com.example.mysql.background.Flujo.clic;
import static com.example.mysql.background.Flujo.escribir;
import static com.example.mysql.background.Flujo.iniciar;
import static com.example.mysql.background.Flujo.muestra;
import static com.example.mysql.background.Flujo.resultado;
import static com.example.mysql.background.Flujo.servicio;
import static com.example.mysql.background.Flujo.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sale and the rules of its screens: FormaPago's forms, Monto, Cantidad's keypad. */
@RunWith(RobolectricTestRunner.class)
public class VentaTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards; setUp hands its path to
     * the app through device.dir.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    /**
     * Handle returned by iniciar, kept only so tearDown can pass it to Estacion.detener.
     */
    private Object server;

    @Before
    public void setUp() throws Exception {
        server = iniciar();
        // Set after iniciar, so that each test points device.dir at its own new, empty folder.
        System.setProperty("device.dir", carpeta.getRoot().getPath());
    }

    @After
    public void tearDown() throws Exception {
        Estacion.detener(server);
    }

    @Test
    public void ventaDeBombaYProductoEnDosFormasImprimeSuTicket() throws Exception {
        // Set before Principal opens, because the screens below read them; with swMultiforma at 1,
        // a first payment that falls short leads to a second form.
        CGlobals.PrincipalVenta = 1;
        CGlobals.swMultiforma = 1;
        // Registers a printer with Printooth before the sale starts; the ticket asserted at the
        // end is read from bluetooth_printer.out.
        Printooth.INSTANCE.setPrinter("IposPrinter", "00:11:22:33:44:55");
        clic(abrir(Principal.class, new Intent()), "Venta");
        clic(siguiente(), "Bombas");
        clic(siguiente(), "Bomba 1");
        clic(siguiente(), "Productos");
        clic(siguiente(), "Aceite 1L  $120.0  (10 PZA)");
        // Two pieces of the oil at 120.0 each, 240 in all, added to pump 1's fuel.
        clic(siguiente(), "2", "Aceptar");
        clic(siguiente(), "Aceptar");
        clic(siguiente(), "0 - Público en general");
        clic(siguiente(), "01 - Efectivo");
        // Cash covers only 500 of the total, so the app asks for another form.
        Activity monto = siguiente();
        escribir(monto, R.id.txtMonto, "500");
        clic(monto, "Aceptar");
        clic(siguiente(), "04 - Tarjeta de credito");
        Activity banco = siguiente();
        escribir(banco, R.id.txtBanco, "Banco Uno");
        escribir(banco, R.id.txtCuenta, "4321");
        clic(banco, "Aceptar");
        Activity resto = siguiente();
        // The remainder screen opens filled with what is left: 710 - 500 = 210.00.
        assertEquals("210.00", ((TextView) resto.findViewById(R.id.txtMonto)).getText().toString());
        clic(resto, "Aceptar");

        // 470 for pump 1's fuel plus 2 x 120 for the oil gives 710.
        assertEquals("Venta registrada: transaccion 5004, total $ 710.00", resultado());
        // Runs the service that the sale started on this thread, so that the ticket file is
        // written before it is read.
        servicio();
        List<String> ticket = DeviceFiles.lines("bluetooth_printer.out");
        String impreso = String.join("\n", ticket);
        // The total, then each form on its own line in the order paid, with the card followed by
        // its bank and account.
        assertTrue(impreso, impreso.contains("**TOTAL: $ 710.00**\nEfectivo  $ 500.00\nTarjeta de credito  $ 210.00 *Banco Uno 4321*"));
        // The mark toast comes after the service has run, so the test waits for it instead of
        // reading it once.
        Estacion.esperar(() -> "Transaccion marcada".equals(aviso()));
    }

    /**
     * Returns the screen only once linear2 holds at least one view, so the assertions see the
     * filled list of forms rather than an empty one.
     */
    private Activity formas(String origen, int vuelta, int id_venta, String producto) throws Exception {
        Intent intent = new Intent().putExtra("origen", origen).putExtra("indicador_2_vuelta", vuelta)
                .putExtra("id_venta", id_venta).putExtra("conceptos_id_prod_car", producto).putExtra("conceptos_id", "");
        Activity a = abrir(FormaPago.class, intent);
        Estacion.esperar(() -> ((LinearLayout) a.findViewById(R.id.linear2)).getChildCount() > 0);
        return a;
    }

    @Test
    public void formaPagoDetieneSuColaDeSolicitudes() throws Exception {
        // The count is taken before the screen opens; once the list has loaded, the screen's own
        // queue must stop, which brings the count back to this value or below.
        long antes = Estacion.despachadores();
        formas("venta", 0, 0, "");
        Estacion.esperar(() -> Estacion.despachadores() <= antes);
    }

    /**
     * A form is looked up by the numeric id of its view; a missing view counts as hidden.
     */
    private static boolean visible(Activity a, int forma) {
        View v = a.findViewById(forma);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void formaPagoFiltraValesPorDefinirSegundaVueltaYProductosSinPermiso() throws Exception {
        // As factura, view 1000 is hidden while views 99 and 1 show.
        Activity factura = formas("factura", 0, 0, "");
        assertTrue(!visible(factura, 1000) && visible(factura, 99) && visible(factura, 1));

        // On the second round (vuelta 1), views 1000 and 99 are both hidden, view 4 still shows,
        // and the heading changes.
        Activity segunda = formas("venta", 1, 0, "");
        assertTrue(!visible(segunda, 1000) && !visible(segunda, 99) && visible(segunda, 4));
        assertEquals("Siguiente Forma de Pago", ((TextView) segunda.findViewById(R.id.textView5)).getText().toString());

        // With TicketProducto3 at 0, sale 9103 with product 3 shows view 1000 but not 1 or 99, and
        // no empty-list message; the same product as factura leaves no form and shows the message.
        CGlobals.TicketProducto3 = 0;
        Activity sinPermiso = formas("venta", 0, 9103, "3<");
        assertTrue(visible(sinPermiso, 1000) && !visible(sinPermiso, 1) && !visible(sinPermiso, 99));
        assertNull(buscar(sinPermiso.getWindow().getDecorView(), "Sin formas de pago para seleccionar", false));
        muestra(formas("factura", 0, 9103, "3<"), "Sin formas de pago para seleccionar");
    }

    @Test
    public void valesDeGasolinaSinProductosVanSinEmpresaDeReembolso() throws Exception {
        // The same intent is reused, and each later putExtra of conceptos_id replaces the earlier
        // value.
        Intent intent = new Intent().putExtra("origen", "venta").putExtra("id_venta", 9101).putExtra("monto_total", 470.0);
        // With conceptos_id 101<, choosing the form gives a toast instead of going on.
        clic(abrir(FormaPago.class, intent.putExtra("conceptos_id", "101<")), "1000 - Vales de Gasolina");
        assertEquals("No se puede realizar ya que no se admiten perifericos para esta forma de pago", aviso());

        // With no conceptos the form goes on; after Aceptar, Proceso receives the form's name
        // without its number and reimbursement company 0.
        clic(abrir(FormaPago.class, intent.putExtra("conceptos_id", "")), "1000 - Vales de Gasolina");
        clic(siguiente(), "Aceptar");
        Intent proceso = abierta();
        assertEquals("Vales de Gasolina", proceso.getStringExtra("forma_pago"));
        assertEquals(0, proceso.getIntExtra("id_empresa_reembolso", -1));
    }

    @Test
    public void montoVuelveAFormaPagoHastaCubrirElTotalYPreguntaSiImprime() throws Exception {
        // Multi-form lets a partial amount send the user back to FormaPago, and the ticket
        // question shows as an AlertDialog.
        CGlobals.swMultiforma = 1;
        CGlobals.PreguntaImprimeTicket = 1;
        Intent intent = new Intent().putExtra("monto_total", 300.0).putExtra("monto_restante", 300.0)
                .putExtra("forma_descripcion", "Efectivo").putExtra("id_empresa_reembolso", "0").putExtra("origen", "venta");
        Activity monto = abrir(Monto.class, intent);
        // An amount of 0 is refused with a toast.
        escribir(monto, R.id.txtMonto, "0");
        clic(monto, "Aceptar");
        assertEquals("Ingresa monto", aviso());
        // 100 of 300 falls short, so FormaPago opens again marked as the second round, with 100
        // accumulated.
        escribir(monto, R.id.txtMonto, "100");
        clic(monto, "Aceptar");
        Intent segunda = abierta();
        assertEquals(FormaPago.class.getName(), segunda.getComponent().getClassName());
        assertEquals(1, segunda.getIntExtra("indicador_2_vuelta", 0));
        assertEquals(100.0, segunda.getDoubleExtra("monto_acumulado", 0), 0);

        // A new Monto for the remaining 200, with a company and a bank. Aceptar is clicked without
        // typing anything, and the form saved holds the 200.
        Activity resto = abrir(Monto.class, new Intent(intent).putExtra("monto_acumulado", 100.0).putExtra("monto_restante", 200.0)
                .putExtra("id_empresa_reembolso", 2).putExtra("banco", "Banco Uno").putExtra("id_venta", 9101).putExtra("id_isla", 1)
                .putExtra("id_turno", 1).putExtra("conceptos_id", "").putExtra("conceptos_cantidades", ""));
        clic(resto, "Aceptar");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // This follows the dialog's negative button; the forms list ends with two entries, the
        // second one for 200 at Banco Uno.
        Intent proceso = abierta();
        assertEquals(Proceso.class.getName(), proceso.getComponent().getClassName());
        assertEquals(1, proceso.getIntExtra("imprime_ticket", 0));
        assertEquals(2, proceso.getIntExtra("id_empresa_reembolso", 0));
        assertEquals(2, CGlobals.Formas_pago.size());
        assertEquals(200.0, CGlobals.Formas_pago.get(1).monto, 0);
        assertEquals("Banco Uno", CGlobals.Formas_pago.get(1).banco);

        // Without its ticket the sale is still charged: pump 1 has no pending sale left.
        abrir(Proceso.class, proceso);
        // Proceso hands control back to the menu.
        assertEquals(Principal.class.getName(), abierta().getComponent().getClassName());
        clic(abrir(bombas.class, new Intent().putExtra("origen", "venta")), "Bomba 1");
        Estacion.esperar(() -> "La bomba 1 no tiene venta pendiente".equals(aviso()));
    }

    @Test
    public void empresaDeReembolsoPasaSuIdAlMontoOAlUsoDelCfdi() throws Exception {
        // Product id 0. Picking debit card opens the company list, and that choice goes on to
        // Monto for venta.
        clic(formas("venta", 0, 0, "0"), "28 - Tarjeta de debito");
        clic(siguiente(), "Monederos Electronicos SA");
        Intent monto = abierta();
        assertEquals(Monto.class.getName(), monto.getComponent().getClassName());
        assertEquals(2, monto.getIntExtra("id_empresa_reembolso", 0));
        assertEquals("Tarjeta de debito", monto.getStringExtra("forma_descripcion"));

        // As factura, the same choice goes on to uso_cfdi instead, carrying the chosen company's
        // id, here 1.
        clic(formas("factura", 0, 0, "0"), "28 - Tarjeta de debito");
        clic(siguiente(), "Vales Empresariales SA");
        Intent uso = abierta();
        assertEquals(uso_cfdi.class.getName(), uso.getComponent().getClassName());
        assertEquals(1, uso.getIntExtra("id_empresa_reembolso", 0));
    }

    /**
     * Opens Cantidad for the oil at 120.0 on pump 1, with the given product id, unit and stock.
     */
    private Activity cantidad(int producto, String unidad, int existencia) {
        Intent intent = new Intent().putExtra("id_producto", producto).putExtra("nombre_producto", "Aceite 1L")
                .putExtra("precio_producto", 120.0).putExtra("existencia_producto", existencia).putExtra("unidad", unidad)
                .putExtra("origen", "venta").putExtra("id_bomba", 1).putExtra("bomba", 1);
        return abrir(Cantidad.class, intent);
    }

    /**
     * The keypad's reading, as lblCantidad shows it.
     */
    private static String lectura(Activity a) {
        return ((TextView) a.findViewById(R.id.lblCantidad)).getText().toString();
    }

    @Test
    public void tecladoDeCantidadPuntoBorradoNueveCifrasExistenciaYRepetido() throws Exception {
        // With unit PZA the point key btnp is invisible, so only whole quantities can be typed.
        assertEquals(View.INVISIBLE, cantidad(101, "PZA", 10).findViewById(R.id.btnp).getVisibility());

        Activity litros = cantidad(7, "LTR", 1000);
        // C clears whatever was typed before it. Then 100.00000 fills nine characters, and the
        // final 9 is dropped.
        clic(litros, "0", "5", ".", ".", "C", "1", "0", "0", ".", "0", "0", "0", "0", "0", "9");
        assertEquals("100.00000", lectura(litros));
        clic(litros, "Aceptar");
        // Aceptar adds a concept: 100 x 120.0 = 12000.0. The sale screen opens next.
        assertEquals(100.0, CGlobals.conceptos.get(0).cantidad, 0);
        assertEquals(12000.0, CGlobals.conceptos.get(0).monto, 0);
        assertEquals(venta.class.getName(), abierta().getComponent().getClassName());

        Activity poca = cantidad(101, "PZA", 5);
        // 7 pieces against a stock of 5 are refused. The sale screen still opens, and the list
        // keeps its single concept.
        clic(poca, "7", "Aceptar");
        assertEquals("Sin existencia", aviso());
        assertEquals(venta.class.getName(), abierta().getComponent().getClassName());
        assertEquals(1, CGlobals.conceptos.size());

        // Product 7 is already in CGlobals.conceptos from above, so Cantidad finishes as soon as
        // it opens and shows a toast.
        assertTrue(cantidad(7, "LTR", 1000).isFinishing());
        assertEquals("El producto ya esta en la lista", aviso());
    }
}
