package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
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

        StringRequest solicitud = new StringRequest(Request.Method.POST, CGlobals.url + "obtener_uso_cfdi.php",
                response -> {
                    try {
                        JSONObject respuestaJSON = new JSONObject(response);
                        if (respuestaJSON.getInt("estatus") != 0) {
                            Toast.makeText(uso_cfdi.this, respuestaJSON.getString("estatus_mensaje"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONArray lista = new JSONArray(respuestaJSON.getString("respuesta"));
                        LinearLayout contenedor = findViewById(R.id.contenedor);
                        for (int i = 0; i < lista.length(); i++) {
                            JSONObject uso = lista.getJSONObject(i);
                            final String clave = uso.getString("clave");
                            Button btn = new Button(getApplicationContext());
                            btn.setText(clave + " - " + uso.getString("descripcion"));
                            btn.setBackground(getResources().getDrawable(R.drawable.botton_gaslight));
                            btn.setTextColor(0xFFFFFFFF);
                            btn.setOnClickListener(v -> elegir(clave));
                            contenedor.addView(btn);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(uso_cfdi.this, "Respuesta no valida del servidor", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(uso_cfdi.this, error.toString(), Toast.LENGTH_SHORT).show());
        Volley.newRequestQueue(this).add(solicitud);
    }

    void elegir(String clave) {
        Intent intent = new Intent(getApplicationContext(), Proceso.class);
        intent.putExtras(getIntent());
        intent.putExtra("uso_cfdi", clave);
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
