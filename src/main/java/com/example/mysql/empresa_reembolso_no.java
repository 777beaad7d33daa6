/*
 * Shows the voucher total from monto_total, formatted with Locale.US to two decimals (250.5 shows
 * as "250.50"; a missing total shows "0.00"). Aceptar sends the sale to Proceso with every
 * received extra. Cancel and Back open the menu.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * A sale paid with fuel vouchers and no reimbursement company: shows the total; Aceptar sends it.
 */
public class empresa_reembolso_no extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empresa_reembolso_no);
        getSupportActionBar().hide();

        ((TextView) findViewById(R.id.txtTitulo)).setText("Vales de Gasolina\nTotal: $"
                + String.format(Locale.US, "%.2f", getIntent().getDoubleExtra("monto_total", 0)));
    }

    public void aceptar(View view) {
        // After the forwarded extras, origen, forma_pago and id_empresa_reembolso are overwritten;
        // company 0 means no company.
        Intent intent = new Intent(getApplicationContext(), Proceso.class);
        intent.putExtras(getIntent());
        intent.putExtra("origen", "venta");
        intent.putExtra("forma_pago", "Vales de Gasolina");
        intent.putExtra("id_empresa_reembolso", 0);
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
