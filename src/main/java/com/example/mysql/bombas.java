/*
 * Lists the pumps the server returns for CGlobals.id_aplicacion, filtered by the comma-separated
 * CGlobals.bombas_muestra. Picking one continues by origen. Tag, voucher and preset flows go to
 * producto, or to Perifericos for a peripheral-only tag, carrying every received extra. Sale,
 * invoice and points flows fetch the pump's pending sale in venta_pendiente. Every other origen
 * goes to Proceso with the pump. venta_pendiente either adds the sale as a line to the shared
 * CGlobals.conceptos and returns to venta or factura, or, for points, hands its id_venta to
 * asignar.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The station's pumps (those of CGlobals.bombas_muestra, "0" or empty: all); the pick goes on by
 * origen: to the fuel product for a tag, voucher or preset; the pump's pending sale for a sale,
 * invoice or points; Proceso for jarreo, autojarreo and rifa.
 */
public class bombas extends AppCompatActivity {

    String origen = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        getSupportActionBar().hide();

        origen = getIntent().getStringExtra("origen");
        ((TextView) findViewById(R.id.txtTitulo)).setText("Bombas");

        Servidor.pedir(this, "obtener_bombas.php", Servidor.campos("id_aplicacion", CGlobals.id_aplicacion), respuesta -> {
            JSONArray lista = new JSONArray(respuesta);
            // "1,3" gives ["1","3"]. An empty setting gives [""], which the test below treats as
            // show-all.
            List<String> muestra = Arrays.asList(CGlobals.bombas_muestra.split(","));
            for (int i = 0; i < lista.length(); i++) {
                JSONObject bomba = lista.getJSONObject(i);
                final int id_bomba = bomba.getInt("id_bomba");
                // The pump button is created for "extendido" values up to 0; a missing value is
                // passed on as 0.
                final int extendido = bomba.optInt("extendido", 0);
                // Ids must match exactly. For example, muestra ["2","5"] skips pump 3, while "0,2"
                // shows every pump.
                if (!muestra.contains("0") && !muestra.contains("") && !muestra.contains(String.valueOf(id_bomba))) {
                    continue;
                }
                Servidor.boton(this, "Bomba " + id_bomba, v -> elegir(id_bomba, extendido));
            }
        });
    }

    void elegir(int id_bomba, int extendido) {
        Intent intent;
        switch (origen) {
            case "transaccion":
            case "transaccion_vale":
            case "preset":
                intent = new Intent(getApplicationContext(), producto.class);
                // Everything received, including the tag's par_* values, travels on to the next
                // screen.
                intent.putExtras(getIntent());
                // A tag that only allows peripherals skips the fuel product. Perifericos
                // recognises this case by origen "transaccion_periferico" and reads id_bomba from
                // the intent.
                if (origen.equals("transaccion") && getIntent().getIntExtra("par_solo_periferico", 0) == 1) {
                    intent.setClass(getApplicationContext(), Perifericos.class);
                    intent.putExtra("origen", "transaccion_periferico");
                    intent.putExtra("id_bomba", id_bomba);
                }
                // Defaults to "0" only when the received intent holds no String under this key.
                if (getIntent().getStringExtra("par_producto_control") == null) {
                    intent.putExtra("par_producto_control", "0");
                }
                if (getIntent().getStringExtra("par_fijo_control") == null) {
                    intent.putExtra("par_fijo_control", "0");
                }
                // The next screens get the pump under "bomba". Only the Perifericos branch also
                // sets id_bomba.
                intent.putExtra("bomba", id_bomba);
                intent.putExtra("extendido", extendido);
                // Re-put as an int, so a flow that never chose a driver still passes id_chofer 0.
                intent.putExtra("id_chofer", getIntent().getIntExtra("id_chofer", 0));
                break;
            case "venta":
            case "factura":
            case "puntos":
                // Return without finishing: venta_pendiente starts the next screen and finishes
                // this one only once the server answers.
                venta_pendiente(id_bomba);
                return;
            default: // jarreo, autojarreo, rifa
                intent = new Intent(getApplicationContext(), Proceso.class);
                intent.putExtra("origen", origen);
                intent.putExtra("id_bomba", id_bomba);
        }
        startActivity(intent);
        finish();
    }

    /** The pump's fuel sale not yet paid becomes a line of the sale or invoice. */
    private void venta_pendiente(final int id_bomba) {
        Servidor.pedir(this, "obtener_venta_bomba.php", Servidor.campos("id_bomba", id_bomba), respuesta -> {
            JSONObject venta = new JSONObject(respuesta);
            Concepto concepto = new Concepto();
            // clase 1 marks the line as a pump sale.
            concepto.clase = 1;
            concepto.id_venta = venta.getInt("id_venta");
            concepto.id_bomba = venta.getInt("id_bomba");
            concepto.id_producto = venta.getInt("id_producto");
            concepto.producto = venta.getString("producto");
            concepto.cantidad = venta.getDouble("cantidad");
            concepto.precio = venta.getDouble("precio");
            concepto.monto = venta.getDouble("monto");
            concepto.id_isla = venta.getInt("id_isla");
            concepto.id_turno = venta.getInt("id_turno");

            Intent intent;
            // Points only need the sale's id; the shared list of lines is left untouched.
            if (origen.equals("puntos")) {
                intent = new Intent(getApplicationContext(), asignar.class);
                intent.putExtra("origen", "puntos");
                intent.putExtra("id_venta", concepto.id_venta);
            } else {
                // The line is appended to the shared list, so sales from several pumps pile up
                // until Principal.abrir clears it.
                CGlobals.conceptos.add(concepto);
                // Any origen other than "venta" here is "factura".
                intent = new Intent(getApplicationContext(), origen.equals("venta") ? venta.class : factura.class);
                intent.putExtra("id_bomba", id_bomba);
                intent.putExtra("consignacion", getIntent().getIntExtra("consignacion", 0));
                intent.putExtra("id_cliente", getIntent().getIntExtra("id_cliente", 0));
            }
            startActivity(intent);
            finish();
        });
    }

    public void cancelar(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Principal.class));
        finish();
    }
}
