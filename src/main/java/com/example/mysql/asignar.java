/*
 * Lists clients as buttons: first a local "Público en general" with id 0, then those returned by
 * the server. Picking one routes by origen. A sale goes to FormaPago, or to Proceso for a
 * consignment. Invoices go to their own screens. Any other origen goes to Proceso for points. When
 * consignacion is 1, a text field is shown, and it must be filled before a consignment sale
 * continues. Cancel and Back open the menu.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client of a sale, invoice or points: the server's clients plus "Público en general" (0). A
 * consignment also asks for the PEMEX transaction number.
 */
public class asignar extends AppCompatActivity {

    /**
     * origen and consignacion come from the starting intent. txtDato is the field for the PEMEX
     * transaction, shown only for consignments.
     */
    String origen = "";
    int consignacion = 0;
    EditText txtDato;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        getSupportActionBar().hide();

        origen = getIntent().getStringExtra("origen");
        consignacion = getIntent().getIntExtra("consignacion", 0);
        ((TextView) findViewById(R.id.txtTitulo)).setText("Cliente");
        txtDato = findViewById(R.id.txtDato);
        // The field stays hidden unless consignacion is exactly 1.
        if (consignacion == 1) {
            txtDato.setHint("Transacción PEMEX");
            txtDato.setVisibility(View.VISIBLE);
        }
        // Added before the request is sent, so this entry is always first, labelled "0 - Público
        // en general".
        agregar(0, "Público en general");

        Servidor.pedir(this, "obtener_clientes.php", Servidor.campos(), respuesta -> {
            JSONArray lista = new JSONArray(respuesta);
            for (int i = 0; i < lista.length(); i++) {
                JSONObject cliente = lista.getJSONObject(i);
                agregar(cliente.getInt("id_cliente"), cliente.getString("nombre"));
            }
        });
    }

    private void agregar(final int id_cliente, String nombre) {
        Servidor.boton(this, id_cliente + " - " + nombre, v -> elegir(id_cliente));
    }

    void elegir(int id_cliente) {
        Intent intent;
        // A consignment needs both origen "venta" and the flag. With the flag set and any other
        // origen, the field is shown but its text is never read.
        if (origen.equals("venta") && consignacion == 1) {
            String transaccion_pemex = txtDato.getText().toString();
            // An empty field shows a toast and returns without leaving the screen, so the user can
            // type and pick again.
            if (transaccion_pemex.isEmpty()) {
                Toast.makeText(this, "Ingresa la transacción PEMEX", Toast.LENGTH_SHORT).show();
                return;
            }
            intent = new Intent(getApplicationContext(), Proceso.class);
            intent.putExtra("origen", "consignacion");
            intent.putExtra("id_bomba", getIntent().getIntExtra("id_bomba", 0));
            intent.putExtra("transaccion_pemex", transaccion_pemex);
        } else if (origen.equals("venta")) {
            intent = new Intent(getApplicationContext(), FormaPago.class);
            // A regular sale forwards every received extra. The id_cliente put below then
            // overwrites any forwarded value.
            intent.putExtras(getIntent());
        } else if (origen.equals("factura")) {
            intent = new Intent(getApplicationContext(), factura.class);
        } else if (origen.equals("factura_ticket")) {
            intent = new Intent(getApplicationContext(), factura_ticket.class);
        } else { // puntos
            intent = new Intent(getApplicationContext(), Proceso.class);
            intent.putExtra("origen", "puntos");
            intent.putExtra("id_venta", getIntent().getIntExtra("id_venta", 0));
        }
        // Every branch gets the chosen id, with 0 for the general public.
        intent.putExtra("id_cliente", id_cliente);
        startActivity(intent);
        finish();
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
