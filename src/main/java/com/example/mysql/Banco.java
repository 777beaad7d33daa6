/*
 * Collects the bank and account for a payment form that needs them, titled with the form's name
 * from the forma_pago extra. It then forwards every incoming extra plus these to Monto for a sale,
 * or to uso_cfdi otherwise. Cancel and back leave the flow for Principal.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Bank and account of a payment form that asks for them; then the amount (sale) or the CFDI use
 * (invoices), carrying everything received.
 */
public class Banco extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banco);
        getSupportActionBar().hide();

        ((TextView) findViewById(R.id.txtTitulo)).setText(getIntent().getStringExtra("forma_pago"));
    }

    public void aceptar(View view) {
        String banco = ((EditText) findViewById(R.id.txtBanco)).getText().toString();
        String cuenta = ((EditText) findViewById(R.id.txtCuenta)).getText().toString();
        // An empty field keeps the user on this screen, so the next screen always receives
        // non-empty banco and cuenta.
        if (banco.isEmpty() || cuenta.isEmpty()) {
            Toast.makeText(this, "Ingresa banco y cuenta", Toast.LENGTH_SHORT).show();
            return;
        }
        // The literal is compared first, so a missing origen extra (null) goes to uso_cfdi instead
        // of throwing.
        boolean venta = "venta".equals(getIntent().getStringExtra("origen"));
        Intent intent = new Intent(getApplicationContext(), venta ? Monto.class : uso_cfdi.class);
        // Copies every incoming extra, such as totals and accumulated amounts, so they reach the
        // next screen; the puts below add to or overwrite them.
        intent.putExtras(getIntent());
        // Monto reads the form's name under forma_descripcion, not forma_pago.
        intent.putExtra("forma_descripcion", getIntent().getStringExtra("forma_pago"));
        intent.putExtra("banco", banco);
        intent.putExtra("cuenta", cuenta);
        startActivity(intent);
        finish();
    }

    public void cancelar(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen: the payment flow is dropped and the menu
        // opens.
        startActivity(new Intent(this, Principal.class));
        finish();
    }
}
