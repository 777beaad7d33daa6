/*
 * Sits between the quantity keypad and referencia. When par_odometro is not "1" it forwards at
 * once with odometer "0"; otherwise it waits for a typed value. Every way out finishes this
 * screen: either to referencia with all received extras, or back to Principal.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks the vehicle's odometer when the tag requires it (par_odometro "1"), then the reference.
 */
public class odometro extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odometro);
        getSupportActionBar().hide();

        // A missing extra counts as not "1", so the screen closes inside onCreate without waiting
        // for input.
        if (!"1".equals(getIntent().getStringExtra("par_odometro"))) {
            continuar("0");
        }
    }

    public void aceptar(View view) {
        String odometro = ((EditText) findViewById(R.id.txtOdometro)).getText().toString().trim();
        if (odometro.isEmpty()) {
            Toast.makeText(this, "Ingresa el odometro", Toast.LENGTH_SHORT).show();
            return;
        }
        continuar(odometro);
    }

    private void continuar(String odometro) {
        Intent intent = new Intent(getApplicationContext(), referencia.class);
        // Copies every received extra so the tag's parameters reach referencia. The odometro put
        // next replaces any earlier value under that key.
        intent.putExtras(getIntent());
        intent.putExtra("odometro", odometro);
        startActivity(intent);
        finish();
    }

    public void cancelar(View view) {
        onBackPressed();
    }

    /**
     * Back drops the transaction and restarts the menu instead of returning to the previous
     * screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Principal.class));
        finish();
    }
}
