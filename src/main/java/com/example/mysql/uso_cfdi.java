/*
 * Asks the server for the CFDI uses with no form fields, and adds one button per entry, labelled
 * "clave - descripcion". A pick forwards every received extra plus uso_cfdi to Proceso and
 * finishes; back restarts Principal.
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
 * The CFDI use of an invoice; the pick sends the invoice to Proceso with everything received.
 */
public class uso_cfdi extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        getSupportActionBar().hide();

        ((TextView) findViewById(R.id.txtTitulo)).setText("Uso del CFDI");

        // Runs only when estatus is 0. A JSONException from a bad list is caught by Servidor and
        // shown as a toast, and buttons already added for earlier items stay.
        Servidor.pedir(this, "obtener_uso_cfdi.php", Servidor.campos(), respuesta -> {
            JSONArray lista = new JSONArray(respuesta);
            for (int i = 0; i < lista.length(); i++) {
                JSONObject uso = lista.getJSONObject(i);
                // Held in a final local so each button's listener keeps its own entry's key.
                final String clave = uso.getString("clave");
                Servidor.boton(this, clave + " - " + uso.getString("descripcion"), v -> elegir(clave));
            }
        });
    }

    void elegir(String clave) {
        Intent intent = new Intent(getApplicationContext(), Proceso.class);
        intent.putExtras(getIntent());
        intent.putExtra("uso_cfdi", clave);
        // Puts the value back as an int, 0 when it was absent, so Proceso finds the key whether or
        // not it was received.
        intent.putExtra("id_empresa_reembolso", getIntent().getIntExtra("id_empresa_reembolso", 0));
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
