/*
 * Takes the amount paid with one payment form. The total, the sum already paid and the remaining
 * amount come from intent extras, and the remaining amount is shown and pre-filled. Accepting
 * appends a Formas_pago entry to the shared CGlobals.Formas_pago list and adds the amount to the
 * running sum. It then either loops back to FormaPago with the new sum or, after an optional print
 * question, starts Proceso.
 */
package com.example.mysql;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * The amount paid with the chosen form, starting at what is left to pay. With CGlobals.swMultiforma
 * 1 and something still to pay it goes back to FormaPago for the next form; otherwise the sale goes
 * to Proceso with every form of CGlobals.Formas_pago.
 */
public class Monto extends AppCompatActivity {

    double monto_total = 0;
    double monto_acumulado = 0;
    String forma_descripcion = "";
    EditText txtMonto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monto);
        getSupportActionBar().hide();

        // Missing extras read as 0, so a first round starts with nothing paid.
        monto_total = getIntent().getDoubleExtra("monto_total", 0);
        monto_acumulado = getIntent().getDoubleExtra("monto_acumulado", 0);
        // Without a monto_restante extra, the remaining amount is derived: a total of 500 with 200
        // already paid gives 300.
        double monto_restante = getIntent().getDoubleExtra("monto_restante", monto_total - monto_acumulado);
        forma_descripcion = getIntent().getStringExtra("forma_descripcion");

        ((TextView) findViewById(R.id.txtTitulo)).setText(forma_descripcion + "\nTotal: $"
                + String.format(Locale.US, "%.2f", monto_total) + "   Restante: $" + String.format(Locale.US, "%.2f", monto_restante));
        txtMonto = findViewById(R.id.txtMonto);
        // Locale.US writes a dot, which Double.parseDouble in aceptar reads back; a comma locale
        // would give "300,00", which fails to parse.
        txtMonto.setText(String.format(Locale.US, "%.2f", monto_restante));
    }

    public void aceptar(View view) {
        double monto;
        try {
            monto = Double.parseDouble(txtMonto.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text becomes 0, so the check below refuses it just like a
            // negative amount.
            monto = 0;
        }
        if (monto <= 0) {
            Toast.makeText(this, "Ingresa monto", Toast.LENGTH_SHORT).show();
            return;
        }
        Formas_pago forma_pago = new Formas_pago();
        forma_pago.forma_pago = forma_descripcion;
        forma_pago.banco = getIntent().getStringExtra("banco");
        forma_pago.cuenta = getIntent().getStringExtra("cuenta");
        forma_pago.id_emp_rem = getIntent().getIntExtra("id_empresa_reembolso", 0);
        forma_pago.monto = monto;
        // Added before the branch below, so the shared list holds this form whether the flow loops
        // or ends.
        CGlobals.Formas_pago.add(forma_pago);
        monto_acumulado += monto;

        // Half a cent of tolerance, so that sums of amounts with cents still close the sale.
        if (CGlobals.swMultiforma == 1 && monto_acumulado < monto_total - 0.005) {
            // With a total of 100, paying 60 loops back here. Paying 39.999 afterwards makes the
            // sum 99.999, which is not below 99.995, so the sale closes.
            Intent intent = new Intent(getApplicationContext(), FormaPago.class);
            intent.putExtras(getIntent());
            // Marks the next FormaPago round as a repeat visit; the updated sum overrides the
            // copied monto_acumulado.
            intent.putExtra("indicador_2_vuelta", 1);
            intent.putExtra("monto_acumulado", monto_acumulado);
            startActivity(intent);
            finish();
            return;
        }
        if (CGlobals.PreguntaImprimeTicket == 1) {
            // setCancelable(false) forces an answer; otherwise back would close the dialog without
            // calling procesar, leaving the sale unsent.
            new AlertDialog.Builder(this).setMessage("¿Imprimir ticket?")
                    .setPositiveButton("Si", (dialogo, boton) -> procesar(0))
                    .setNegativeButton("No", (dialogo, boton) -> procesar(1))
                    .setCancelable(false).show();
        } else {
            procesar(0);
        }
    }

    /** imprime_ticket 0 has Proceso follow the command and print its ticket; 1 skips the ticket. */
    private void procesar(int imprime_ticket) {
        Intent intent = new Intent(getApplicationContext(), Proceso.class);
        intent.putExtras(getIntent());
        // Forced to "venta", overriding any origen copied from the incoming extras.
        intent.putExtra("origen", "venta");
        intent.putExtra("forma_pago", forma_descripcion);
        // An absent id_empresa_reembolso is passed on as an explicit 0.
        intent.putExtra("id_empresa_reembolso", getIntent().getIntExtra("id_empresa_reembolso", 0));
        intent.putExtra("imprime_ticket", imprime_ticket);
        startActivity(intent);
        finish();
    }

    public void cancelar(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back drops the sale and opens the menu instead of returning to the previous screen.
        startActivity(new Intent(this, Principal.class));
        finish();
    }
}
