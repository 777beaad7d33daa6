/*
 * Lists the reimbursement companies from the server. Picking one forwards every received extra,
 * plus the company id and the payment form under forma_descripcion. The target is Monto when
 * origen is "venta", and uso_cfdi otherwise. Cancel and Back open the menu.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reimbursement company of a voucher or card payment (forms 28 and 04); its id goes on to the
 * amount (sale) or the CFDI use (invoices).
 */
public class empresa_reembolso extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        getSupportActionBar().hide();

        ((TextView) findViewById(R.id.txtTitulo)).setText("Empresa de reembolso");

        Servidor.pedir(this, "obtener_empresas_reembolso.php", Servidor.campos(), respuesta -> {
            JSONArray lista = new JSONArray(respuesta);
            for (int i = 0; i < lista.length(); i++) {
                JSONObject empresa = lista.getJSONObject(i);
                final int id_empresa_reembolso = empresa.getInt("id_empresa_reembolso");
                Servidor.boton(this, empresa.getString("nombre"), v -> elegir(id_empresa_reembolso));
            }
        });
    }

    void elegir(int id_empresa_reembolso) {
        // Calling equals on the literal also handles a missing origen: it counts as not a sale, so
        // uso_cfdi follows.
        boolean venta = "venta".equals(getIntent().getStringExtra("origen"));
        Intent intent = new Intent(getApplicationContext(), venta ? Monto.class : uso_cfdi.class);
        intent.putExtras(getIntent());
        // The received forma_pago is copied under forma_descripcion, so the next screen has both
        // keys.
        intent.putExtra("forma_descripcion", getIntent().getStringExtra("forma_pago"));
        intent.putExtra("id_empresa_reembolso", id_empresa_reembolso);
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
