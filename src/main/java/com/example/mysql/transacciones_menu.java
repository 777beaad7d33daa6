/*
 * Menu screen that only navigates. Each handler opens one screen (transacciones,
 * transaccion_leer_vales or Principal) and finishes this one, so this screen is not left in the
 * back stack.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class transacciones_menu extends AppCompatActivity {
    Button btnTag, btnVales;
    String tag = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transacciones_menu);
        getSupportActionBar().hide();

        btnTag = findViewById(R.id.btnTag);
        btnVales = findViewById(R.id.btnVales);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Empty body: a new intent delivered to a running instance is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

    /**
     * The View parameter matches the signature Android uses for click handlers named in a layout's
     * onClick attribute.
     */
    public void transaccion_tag(View vista) {
        Intent intent = new Intent(getApplicationContext(), transacciones.class);
        startActivity(intent);
        finish();
    }
    public void transaccion_vales(View vista) {
        Intent intent = new Intent(getApplicationContext(), transaccion_leer_vales.class);
        startActivity(intent);
        finish();
    }

    public void cancelar(View vista) {
        Intent cancelar = new Intent(this, Principal.class);
        startActivity(cancelar);
        finish();
    }

    /**
     * Back goes to Principal instead of the previous screen, the same as cancelar.
     */
    @Override
    public void onBackPressed() {
        Intent cancelar = new Intent(this, Principal.class);
        startActivity(cancelar);
        finish();
    }
}
