package com.example.mysql;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A call of the new screens to the station server: a POST of the form fields to CGlobals.url + php.
 * An estatus other than 0 shows the server's estatus_mensaje, and so do a network error or an answer
 * that cannot be read; otherwise the answer's respuesta is handed on. The list screens show each
 * item of an answer as a button.
 */
public class Servidor {

    interface Respuesta {
        void recibir(String respuesta) throws JSONException;
    }

    /** Form fields from name and value pairs. */
    static Map<String, String> campos(Object... nombresYValores) {
        Map<String, String> campos = new HashMap<>();
        for (int i = 0; i < nombresYValores.length; i += 2) {
            campos.put(nombresYValores[i].toString(), String.valueOf(nombresYValores[i + 1]));
        }
        return campos;
    }

    static void pedir(final Activity pantalla, String php, final Map<String, String> campos, final Respuesta respuesta) {
        StringRequest solicitud = new StringRequest(Request.Method.POST, CGlobals.url + php,
                response -> {
                    try {
                        JSONObject respuestaJSON = new JSONObject(response);
                        if (respuestaJSON.getInt("estatus") != 0) {
                            Toast.makeText(pantalla, respuestaJSON.getString("estatus_mensaje"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        respuesta.recibir(respuestaJSON.getString("respuesta"));
                    } catch (JSONException e) {
                        Toast.makeText(pantalla, "Respuesta no valida del servidor", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(pantalla, error.toString(), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                return campos;
            }
        };
        cola(pantalla).add(solicitud);
    }

    /** A queue for one request: its dispatcher threads stop once that request is finished. */
    public static RequestQueue cola(Context contexto) {
        RequestQueue cola = Volley.newRequestQueue(contexto);
        cola.addRequestFinishedListener(solicitud -> cola.stop());
        return cola;
    }

    /** Adds a pick to the list screen's contenedor. */
    static void boton(Activity pantalla, String texto, View.OnClickListener clic) {
        Button btn = new Button(pantalla.getApplicationContext());
        btn.setText(texto);
        btn.setBackground(pantalla.getResources().getDrawable(R.drawable.botton_gaslight));
        btn.setTextColor(0xFFFFFFFF);
        btn.setOnClickListener(clic);
        ((LinearLayout) pantalla.findViewById(R.id.contenedor)).addView(btn);
    }
}
