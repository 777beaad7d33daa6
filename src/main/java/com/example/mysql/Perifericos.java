/*
 * Lists the products the server returns for the pump in id_bomba, one button each showing name,
 * price, stock and unit. Picking one opens Cantidad with that product's fields plus the received
 * origen, pump and client. When origen is "transaccion_periferico", every extra this screen
 * received is passed on as well. cancelar returns to the sale or invoice screen named by origen,
 * or to the menu. Back always goes to the menu.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mysql.Estructura.PerifericoItem;
import com.google.gson.Gson;

/**
 * Store products of the pump's island; the pick opens Cantidad with the product and everything the
 * flow carries.
 */
public class Perifericos extends AppCompatActivity {

    /**
     * These are read from the starting intent in onCreate, then copied into the intents that
     * elegir and cancelar build.
     */
    String origen = "";
    int id_bomba = 0;
    int id_cliente = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        getSupportActionBar().hide();

        origen = getIntent().getStringExtra("origen");
        id_bomba = getIntent().getIntExtra("id_bomba", 0);
        id_cliente = getIntent().getIntExtra("id_cliente", 0);
        ((TextView) findViewById(R.id.txtTitulo)).setText("Productos");

        // The answer's respuesta is a JSON array. Each element becomes a button, added in the
        // order the server sends them.
        Servidor.pedir(this, "obtener_perifericos.php", Servidor.campos("id_bomba", id_bomba), respuesta -> {
            PerifericoItem[] lista = new Gson().fromJson(respuesta, PerifericoItem[].class);
            for (PerifericoItem periferico : lista) {
                // For example, nombre "Aceite", precio 120.5, existencia 3 and unidad "pz" give
                // the label "Aceite  $120.5  (3 pz)".
                Servidor.boton(this, periferico.nombre + "  $" + periferico.precio + "  (" + periferico.existencia + " " + periferico.unidad + ")", v -> elegir(periferico));
            }
        });
    }

    void elegir(PerifericoItem periferico) {
        Intent intent = new Intent(getApplicationContext(), Cantidad.class);
        // Only the tag flow copies every received extra. The explicit puts below run afterwards,
        // so they overwrite any copied key with the same name.
        if (origen.equals("transaccion_periferico")) {
            // The tag's par_* values, especie, id_tag and id_chofer go on as received; Cantidad
            // reads the client as text.
            intent.putExtras(getIntent());
            // String.valueOf turns whatever value was stored into text, so an int 15 becomes "15".
            // A missing key becomes "null".
            intent.putExtra("par_id_cliente", String.valueOf(getIntent().getExtras().get("par_id_cliente")));
        }
        intent.putExtra("id_producto", periferico.id_producto);
        intent.putExtra("nombre_producto", periferico.nombre);
        intent.putExtra("precio_producto", periferico.precio);
        intent.putExtra("existencia_producto", periferico.existencia);
        intent.putExtra("id_isla", periferico.id_isla);
        intent.putExtra("id_turno", periferico.id_turno);
        intent.putExtra("unidad", periferico.unidad);
        intent.putExtra("origen", origen);
        intent.putExtra("id_cliente", id_cliente);
        intent.putExtra("id_bomba", id_bomba);
        // The pump is put under both "id_bomba" and "bomba".
        intent.putExtra("bomba", id_bomba);
        startActivity(intent);
        // Finishing removes this list from the back stack, so Back on Cantidad does not return
        // here.
        finish();
    }

    /** Back to the sale or invoice that asked for a product; from a tag, to the menu. */
    public void cancelar(View view) {
        // The menu is the default target. setClass replaces it only for the three origins that
        // name a screen.
        Intent intent = new Intent(getApplicationContext(), Principal.class);
        if (origen.equals("venta")) {
            intent.setClass(getApplicationContext(), venta.class);
        } else if (origen.equals("factura")) {
            intent.setClass(getApplicationContext(), factura.class);
        } else if (origen.equals("factura_ticket")) {
            intent.setClass(getApplicationContext(), factura_ticket.class);
        }
        intent.putExtra("id_bomba", id_bomba);
        intent.putExtra("id_cliente", id_cliente);
        startActivity(intent);
        finish();
    }

    /**
     * Back ignores origen and always opens the menu, unlike cancelar.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Principal.class));
        finish();
    }
}
