/*
 * Lists the drivers the server returns for the tag's client, par_id_cliente. Picking one goes to
 * the pump list with every received extra plus id_chofer; bombas then passes id_chofer on. Cancel
 * and Back open the menu.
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
 * The drivers of the tag's client; the pick goes on to the pumps with id_chofer and everything
 * received.
 */
public class obtner_choferes extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        getSupportActionBar().hide();

        ((TextView) findViewById(R.id.txtTitulo)).setText("Chofer");

        // The client is read as an int extra, as BackGroundService stores it; a missing value
        // sends client 0.
        Servidor.pedir(this, "obtener_choferes.php", Servidor.campos("id_cliente", getIntent().getIntExtra("par_id_cliente", 0)), respuesta -> {
            JSONArray lista = new JSONArray(respuesta);
            for (int i = 0; i < lista.length(); i++) {
                JSONObject chofer = lista.getJSONObject(i);
                final int id_chofer = chofer.getInt("id_chofer");
                Servidor.boton(this, chofer.getString("nombre"), v -> elegir(id_chofer));
            }
        });
    }

    void elegir(int id_chofer) {
        Intent intent = new Intent(getApplicationContext(), bombas.class);
        // Forwarding everything keeps the tag's values and origen for bombas, which picks its
        // route from origen.
        intent.putExtras(getIntent());
        intent.putExtra("id_chofer", id_chofer);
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
