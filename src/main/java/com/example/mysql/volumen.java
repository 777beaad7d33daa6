/*
 * Builds the amount as text in lblCantidad from the keypad, checks it in aceptar and forwards it
 * as the cantidad extra, still as text. Every key shares one onClick, which tells keys apart by
 * their caption, so the captions "C", "." and "Aceptar" must match the layout's buttons. Each exit
 * finishes this screen.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Keypad for the litres (especie "1") or pesos ("2") to dispense: over 0 and, when the tag sets
 * them, within par_volumen_max or par_monto_max. A preset goes to Proceso, a tag to the odometer.
 */
public class volumen extends AppCompatActivity implements View.OnClickListener {

    TextView lblCantidad;
    /**
     * Null when the extra is missing; the title and the maximum used are then those for pesos.
     */
    String especie = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cantidad);
        getSupportActionBar().hide();

        especie = getIntent().getStringExtra("especie");
        ((TextView) findViewById(R.id.txtTitulo)).setText("1".equals(especie) ? "Litros" : "Pesos");
        lblCantidad = findViewById(R.id.lblCantidad);
        // The clear and OK keys are wired to the same listener as the digits.
        int[] teclas = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
                R.id.btn7, R.id.btn8, R.id.btn9, R.id.btnp, R.id.btnC, R.id.btnOK};
        for (int tecla : teclas) {
            findViewById(tecla).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        String tecla = ((Button) v).getText().toString();
        String cadena = lblCantidad.getText().toString();
        // A shown "0" stands for an empty amount and is dropped, so pressing 5 gives "5", not
        // "05".
        if (cadena.equals("0")) cadena = "";
        switch (tecla) {
            case "C":
                lblCantidad.setText("0");
                break;
            // Only one point is allowed. From "0", "." gives "." alone, which numero reads as 0
            // and aceptar refuses.
            case ".":
                if (!cadena.contains(".")) lblCantidad.setText(cadena + ".");
                break;
            case "Aceptar":
                // An untouched keypad hands on "" here, which is refused as no amount.
                aceptar(cadena);
                break;
            default:
                lblCantidad.setText(cadena + tecla);
        }
    }

    private void aceptar(String cadena) {
        double cantidad = numero(cadena);
        if (cantidad <= 0) {
            Toast.makeText(this, "Ingresa cantidad", Toast.LENGTH_SHORT).show();
            return;
        }
        // The maximum is read as text. A missing or unreadable maximum parses to 0 and turns the
        // limit off. For example, with par_volumen_max "40", 45 litres is refused and 40 passes.
        String maximo = getIntent().getStringExtra("1".equals(especie) ? "par_volumen_max" : "par_monto_max");
        if (numero(maximo) > 0 && cantidad > numero(maximo)) {
            Toast.makeText(this, "La cantidad excede el maximo de " + maximo, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean preset = "preset".equals(getIntent().getStringExtra("origen"));
        // origen "preset" goes straight to Proceso, skipping the odometer and reference steps.
        Intent intent = new Intent(getApplicationContext(), preset ? Proceso.class : odometro.class);
        intent.putExtras(getIntent());
        intent.putExtra("cantidad", cadena);
        startActivity(intent);
        finish();
    }

    /**
     * Both null and non-numeric text give 0, which aceptar reads as no amount, or as no limit for
     * a maximum.
     */
    private static double numero(String texto) {
        try {
            return Double.parseDouble(texto);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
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
