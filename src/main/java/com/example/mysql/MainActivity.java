package com.example.mysql;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.mysql.background.impresionTrasaccion;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Launcher: loads the settings, sends to configuracion while there is no server URL, and logs the
 * user in. A session kept in preferenciasLogin goes straight to Principal.
 */
public class MainActivity extends AppCompatActivity {

    EditText txtUsuario, txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        configuracion.cargar_preferencias(this);

        if (CGlobals.url.equals("")) {
            startActivity(new Intent(getApplicationContext(), configuracion.class));
            finish();
            return;
        }

        txtUsuario = (EditText) findViewById(R.id.txtUsuario);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        String sesion = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("sesion", "");
        if (!sesion.equals("")) {
            iniciar_sesion(sesion);
        }
    }

    public void entrar(View view) {
        final String usuario = txtUsuario.getText().toString();
        final String password = txtPassword.getText().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "login.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject respuestaJSON = new JSONObject(response);
                            if (respuestaJSON.getInt("estatus") == 0) {
                                String sesion = respuestaJSON.getString("respuesta");
                                getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit()
                                        .putString("sesion", sesion).commit();
                                iniciar_sesion(sesion);
                            } else {
                                Toast.makeText(MainActivity.this, respuestaJSON.getString("estatus_mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, "Respuesta no valida del servidor", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this, "Error de conexion con el servidor " + CGlobals.url, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("usuario", usuario);
                parametros.put("password", password);
                parametros.put("id_aplicacion", String.valueOf(CGlobals.id_aplicacion));
                return parametros;
            }
        };
        Volley.newRequestQueue(this).add(stringRequest);
    }

    /**
     * The login answer names the user and sets each CGlobals flag by its field name; then the
     * ticket printing service starts and the menu opens.
     */
    private void iniciar_sesion(String sesion) {
        try {
            JSONObject datos = new JSONObject(sesion);
            CGlobals.usuario = datos.getString("usuario");
            for (Iterator<String> it = datos.keys(); it.hasNext(); ) {
                String campo = it.next();
                try {
                    Field flag = CGlobals.class.getField(campo);
                    if (flag.getType() == int.class) {
                        flag.setInt(null, datos.getInt(campo));
                    }
                } catch (NoSuchFieldException e) {
                    // not a flag of this app
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Sesion no valida", Toast.LENGTH_LONG).show();
            return;
        }
        CGlobals.proceso_impresion = 1;
        startService(new Intent(getApplicationContext(), impresionTrasaccion.class));
        startActivity(new Intent(getApplicationContext(), Principal.class));
        finish();
    }
}
