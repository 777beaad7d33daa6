package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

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

        StringRequest solicitud = new StringRequest(Request.Method.POST, CGlobals.url + "obtener_choferes.php",
                response -> {
                    try {
                        JSONObject respuestaJSON = new JSONObject(response);
                        if (respuestaJSON.getInt("estatus") != 0) {
                            Toast.makeText(obtner_choferes.this, respuestaJSON.getString("estatus_mensaje"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONArray lista = new JSONArray(respuestaJSON.getString("respuesta"));
                        LinearLayout contenedor = findViewById(R.id.contenedor);
                        for (int i = 0; i < lista.length(); i++) {
                            JSONObject chofer = lista.getJSONObject(i);
                            final int id_chofer = chofer.getInt("id_chofer");
                            Button btn = new Button(getApplicationContext());
                            btn.setText(chofer.getString("nombre"));
                            btn.setBackground(getResources().getDrawable(R.drawable.botton_gaslight));
                            btn.setTextColor(0xFFFFFFFF);
                            btn.setOnClickListener(v -> elegir(id_chofer));
                            contenedor.addView(btn);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(obtner_choferes.this, "Respuesta no valida del servidor", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(obtner_choferes.this, error.toString(), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("id_cliente", String.valueOf(getIntent().getIntExtra("par_id_cliente", 0)));
                return parametros;
            }
        };
        Volley.newRequestQueue(this).add(solicitud);
    }

    void elegir(int id_chofer) {
        Intent intent = new Intent(getApplicationContext(), bombas.class);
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
