/*
 * Tests the tag transaction flows against the station server. These cover reading a tag up to
 * Datos, and a full tank with driver, odometer, reference and NIPs. They also cover a tag's
 * per-product inventory that refuses more than it holds and shrinks by what is authorised, and
 * store products for a tag. Vouchers are typed, scanned, deleted, cancelled and validated again.
 * The volumen, producto and Datos screens are also checked on their own, opened with hand-made
 * extras. leerTag and vales lead from the menu to their screens, and cifrado inspects the server's
 * recorded commands.
 */
package com.example.mysql;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static com.example.mysql.background.Flujo.abierta;
import static com.example.mysql.background.Flujo.abrir;
import static com.example.mysql.background.Flujo.aviso;
import static com.example.mysql.background.Flujo.clic;
import static com.example.mysql.background.Flujo.escribir;
import static com.example.mysql.background.Flujo.iniciar;
import static com.example.mysql.background.Flujo.muestra;
import static com.example.mysql.background.Flujo.resultado;
import static com.example.mysql.background.Flujo.servicio;
import static com.example.mysql.background.Flujo.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tag's fuel and store products, vouchers, and the rules of their screens. */
@RunWith(RobolectricTestRunner.class)
public class TransaccionTest {
    private Object server;

    @Before
    public void setUp() throws Exception {
        server = iniciar();
        // Shows the Transacciones button that leerTag and vales start from.
        CGlobals.PrincipalTransaccion = 1;
    }

    @After
    public void tearDown() throws Exception {
        Estacion.detener(server);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** From the menu, the tag's start (102) up to its data on Datos. */
    private Activity leerTag(String tag) throws Exception {
        // Menu, Transacciones, Tag, the typed tag and Aceptar. The next screen is passed by,
        // servicio() is called, and the screen open after that is returned as Datos.
        clic(abrir(Principal.class, new Intent()), "Transacciones");
        clic(siguiente(), "Tag");
        Activity tags = siguiente();
        escribir(tags, R.id.txtTag, tag);
        clic(tags, "Aceptar");
        siguiente();
        servicio();
        return siguiente();
    }

    @Test
    public void tanqueLlenoConChoferOdometroReferenciaYNips() throws Exception {
        Activity datos = leerTag("TAG001");
        assertEquals("Ford", texto(datos, R.id.txtMarca));
        // The balance shows a thousands separator and two decimals.
        assertEquals("2,000.00", texto(datos, R.id.txtSaldo));
        clic(datos, "Aceptar");
        clic(siguiente(), "Juan Perez");
        clic(siguiente(), "Bomba 1");
        clic(siguiente(), "Magna");
        clic(siguiente(), "Lleno");
        Activity odometro = siguiente();
        escribir(odometro, R.id.txtOdometro, "12345");
        clic(odometro, "Aceptar");
        Activity referencia = siguiente();
        escribir(referencia, R.id.txtReferencia, "R-1");
        escribir(referencia, R.id.txtNip, "1234");
        escribir(referencia, R.id.txtNipChofer, "1111");
        clic(referencia, "Aceptar");
        // A full tank comes to 120.000 L of Magna for $ 2820.00, which is 23.50 a litre. That is
        // the same rate as 30 L for $ 705.00 further down.
        assertEquals("Bomba 1 autorizada: Magna 120.000 L ($ 2820.00)", resultado());
        cifrado();
    }

    /** The last command reached the server encrypted: no "|"-separated fields (NIPs) in clear. */
    @SuppressWarnings("unchecked")
    private void cifrado() throws Exception {
        // Reads the server's private tablas map by reflection. Its comando table holds the
        // commands received, and the last entry belongs to this test.
        Field tablas = server.getClass().getDeclaredField("tablas");
        tablas.setAccessible(true);
        List<Map<String, String>> comandos = ((Map<String, List<Map<String, String>>>) tablas.get(server)).get("comando");
        String req = comandos.get(comandos.size() - 1).get("req");
        // Fails with the request itself as the message when the request is empty or holds a '|'.
        assertFalse(req, req.isEmpty() || req.contains("|"));
    }

    /** TAG002 (Magna's inventory 60 L, nothing asked): a volume of Magna at pump 1; the screen that its result opens. */
    private Intent magna(String... teclas) throws Exception {
        // Each call reads TAG002 anew, so a second call sees the inventory left after the first.
        clic(leerTag("TAG002"), "Aceptar");
        clic(siguiente(), "Bomba 1");
        clic(siguiente(), "Magna");
        clic(siguiente(), "Volumen");
        // The keys typed on the volume screen, for example 7, 0 and Aceptar for 70 L.
        clic(siguiente(), teclas);
        siguiente(); // odometro
        siguiente(); // referencia
        siguiente(); // Proceso
        servicio();
        // Returns whatever Proceso opened: the error screen on a refusal, or Principal on success.
        return abierta();
    }

    @Test
    public void elInventarioDelTagRechazaLoQueExcedeYBajaConLoAutorizado() throws Exception {
        // 70 L is more than the 60 L inventory and is refused. 30 L fits and costs $ 705.00, and
        // reading the tag again shows 30.00 left (60 − 30).
        assertEquals("Excede el inventario del tag de Magna: 60.000 L", magna("7", "0", "Aceptar").getStringExtra("error"));
        assertEquals(Principal.class.getName(), magna("3", "0", "Aceptar").getComponent().getClassName());
        assertEquals("Bomba 1 autorizada: Magna 30.000 L ($ 705.00)", aviso());
        assertEquals("30.00", texto(leerTag("TAG002"), R.id.txtSaldo2));
    }

    @Test
    public void productosDeTiendaConUnTagSoloDePerifericos() throws Exception {
        clic(leerTag("TAG003"), "Aceptar");
        // TAG003 goes from the pump straight to the store products. Two oils at $120.0 come to $
        // 240.00.
        clic(siguiente(), "Bomba 3");
        clic(siguiente(), "Aceite 1L  $120.0  (8 PZA)");
        clic(siguiente(), "2", "Aceptar");
        siguiente(); // referencia: this tag asks for nothing
        assertEquals("Tag TAG003, bomba 3: 2 x Aceite 1L ($ 240.00)", resultado());
        cifrado();
    }

    private Activity vales() throws Exception {
        clic(abrir(Principal.class, new Intent()), "Transacciones");
        clic(siguiente(), "Vales");
        return siguiente();
    }

    @Test
    public void valesPorTecladoYEscaneadosSeBorraUnoYElRestoVaALaBomba() throws Exception {
        Activity vales = vales();
        // Baseline count of live dispatcher threads, compared once the voucher lookups and the
        // deletion are done.
        long antes = Estacion.despachadores();
        // Fifteen keys make one voucher code, and the label then reads $150.0.
        clic(vales, "0", "0", "0", "1", "2", "0", "0", "0", "2", "7", "0", "0", "3", "4", "5");
        muestra(vales, "Monto vales: $150.0");
        clic(vales, "Escanear");
        Intent escaner = abierta();
        assertEquals(CaptureActivity.class.getName(), escaner.getComponent().getClassName());
        // A second voucher arrives by scan. The total of 350.0 shows it is worth 200.
        shadowOf(vales).receiveResult(escaner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "000130002700346"));
        muestra(vales, "Monto vales: $350.0");
        // Makes the ListView create its row views, where the Eliminar button is.
        shadowOf((ListView) vales.findViewById(R.id.listview)).populateItems();
        clic(vales, "Eliminar");
        // Removing the first voucher leaves 350 − 150 = 200, now shown with two decimals.
        muestra(vales, "Monto vales: $200.00");
        Estacion.esperar(() -> Estacion.despachadores() <= antes); // each lookup's and deletion's queue stopped
        clic(vales, "Continuar");
        clic(siguiente(), "Bomba 4");
        clic(siguiente(), "Diesel");
        // The 200 left goes to pump 4 as Diesel.
        assertEquals("Bomba 4 autorizada con vales: Diesel $ 200.00", resultado());
    }

    private void validar(Activity vales, String vale, String monto) throws Exception {
        // Types the code into lbltag and validates it. The expected amount label must then show.
        escribir(vales, R.id.lbltag, vale);
        clic(vales, "Validar");
        muestra(vales, monto);
    }

    @Test
    public void cancelarEnProductoOEnLosValesLosDevuelve() throws Exception {
        Activity vales = vales();
        validar(vales, "000120002700345", "Monto vales: $150.0");
        clic(vales, "Continuar");
        clic(siguiente(), "Bomba 4");
        // Cancelling on the product screen after a pump is picked ends at Principal.
        clic(siguiente(), "Cancelar");
        assertEquals(Principal.class.getName(), abierta().getComponent().getClassName());

        // The server holds a voucher while it is captured: it validates again only once it is returned.
        vales = vales();
        validar(vales, "000120002700345", "Monto vales: $150.0");
        clic(vales, "Cancelar");
        assertEquals(Principal.class.getName(), abierta().getComponent().getClassName());
        validar(vales(), "000120002700345", "Monto vales: $150.0");
    }

    @Test
    public void laLinternaCambiaSuLetrero() throws Exception {
        Activity vales = abrir(transaccion_leer_vales.class, new Intent());
        // Camara and then PRENDER FLASH turn the torch on and the label reads APAGAR. Clicking
        // APAGAR turns it off, and the label shows PRENDER FLASH again.
        clic(vales, "Camara", "PRENDER FLASH");
        clic(vales, "APAGAR");
        muestra(vales, "PRENDER FLASH");
    }

    private Activity volumen(String especie, String origen) {
        // Extras as a tag passes them: pump 1, product 1, at most 100 L or $2000.00. especie 1
        // checks against the volume maximum and 2 against the amount. origen decides the next
        // screen: odometro after transaccion, Proceso after preset.
        Intent intent = new Intent().putExtra("especie", especie).putExtra("origen", origen).putExtra("bomba", 1)
                .putExtra("id_producto", "1").putExtra("par_volumen_max", "100").putExtra("par_monto_max", "2000.00");
        return abrir(volumen.class, intent);
    }

    @Test
    public void volumenMayorQueCeroYDentroDeLosMaximosDelTag() throws Exception {
        Activity litros = volumen("1", "transaccion");
        // Aceptar with nothing typed asks for a quantity instead of moving on.
        clic(litros, "Aceptar");
        assertEquals("Ingresa cantidad", aviso());
        clic(litros, "1", "5", "0", "Aceptar");
        assertEquals("La cantidad excede el maximo de 100", aviso());
        // C clears the refused 150 before 50.5 is typed, and the decimal point is kept in the
        // cantidad passed on.
        clic(litros, "C", "5", "0", ".", "5", "Aceptar");
        Intent odometro = abierta();
        assertEquals(odometro.class.getName(), odometro.getComponent().getClassName());
        assertEquals("50.5", odometro.getStringExtra("cantidad"));

        Activity pesos = volumen("2", "preset");
        clic(pesos, "2", "5", "0", "0", "Aceptar");
        assertEquals("La cantidad excede el maximo de 2000.00", aviso());
        // The amount maximum is quoted as given, 2000.00. 1500 passes and reaches Proceso exactly
        // as typed.
        clic(pesos, "C", "1", "5", "0", "0", "Aceptar");
        Intent proceso = abierta();
        assertEquals(Proceso.class.getName(), proceso.getComponent().getClassName());
        assertEquals("1500", proceso.getStringExtra("cantidad"));
    }

    @Test
    public void productoOcultaLosNoPermitidosYLosSinInventario() throws Exception {
        // Product control is on, with the id set to 101 and inventories given for products one
        // (60.0) and three (40.0) only.
        Intent intent = new Intent().putExtra("origen", "transaccion").putExtra("bomba", 1).putExtra("par_producto_control", "1")
                .putExtra("par_producto_id", "101").putExtra("par_inventario_producto", true)
                .putExtra("par_inventario_producto_uno", 60.0).putExtra("par_inventario_producto_tres", 40.0);
        Activity producto = abrir(producto.class, intent);
        LinearLayout lista = producto.findViewById(R.id.linear_Productos);
        // The rows are added asynchronously, each with its product id as its view id. Product 2 is
        // never added, so the list stops at two.
        Estacion.esperar(() -> lista.getChildCount() == 2);
        assertEquals(View.VISIBLE, lista.findViewById(1).getVisibility());
        assertNull(lista.findViewById(2));
        assertEquals(View.INVISIBLE, lista.findViewById(3).getVisibility());
        clic(producto, "Magna");
        // Picking Magna passes id_producto "1" on to the next screen.
        assertEquals("1", abierta().getStringExtra("id_producto"));
    }

    @Test
    public void datosMuestraCantidadFijaOInventarioPorProducto() throws Exception {
        // A fixed quantity shows with a separator and three decimals: 1234.5 becomes 1,234.500.
        Intent fija = new Intent().putExtra("par_vencimiento", 1).putExtra("par_fijo_control", "1").putExtra("par_fijo_cantidad", "1234.5");
        assertEquals("1,234.500", texto(abrir(Datos.class, fija), R.id.txtSaldo));

        Intent inventario = new Intent().putExtra("par_inventario_producto_uno", 60.0).putExtra("par_inventario_producto_tres", 40.5);
        Activity datos = abrir(Datos.class, inventario);
        // Each product with an inventory shows it with two decimals in its own field. The field
        // without one stays empty, and so does txtSaldo.
        assertEquals("60.00", texto(datos, R.id.txtSaldo2));
        assertEquals("", texto(datos, R.id.txtSaldo3));
        assertEquals("40.50", texto(datos, R.id.txtSaldo4));
        assertEquals("", texto(datos, R.id.txtSaldo));
        clic(datos, "Aceptar");
        Intent bombas = abierta();
        assertEquals(bombas.class.getName(), bombas.getComponent().getClassName());
        // The bombas screen is told that the tag has per-product inventories.
        assertTrue(bombas.getBooleanExtra("par_inventario_producto", false));
    }
}
