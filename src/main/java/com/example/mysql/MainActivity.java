/*
 * Opens the app: loads the stored settings and, with no server URL, hands over to configuracion.
 * Otherwise a session text stored in preferenciasLogin is replayed at once. If none is stored,
 * entrar posts the typed user and password with CGlobals.id_aplicacion to login.php through
 * Volley, stores the answer's respuesta as the session and replays it. Replaying copies the user
 * and permission flags into CGlobals, sets proceso_impresion, starts the printing service and
 * opens Principal.
 */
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
import com.example.mysql.background.impresionTrasaccion;

import org.json.JSONObject;

import java.util.HashMap;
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

        // Must run before the check below, since CGlobals.url is filled from the stored settings.
        configuracion.cargar_preferencias(this);

        // Without a URL no request can be built. Returning before the field lookups leaves
        // txtUsuario and txtPassword unset, which is harmless since this screen is finishing.
        if (CGlobals.url.equals("")) {
            startActivity(new Intent(getApplicationContext(), configuracion.class));
            finish();
            return;
        }

        txtUsuario = findViewById(R.id.txtUsuario);
        txtPassword = findViewById(R.id.txtPassword);

        // The session is the raw JSON text of an earlier login's respuesta; the empty default
        // means nobody is logged in.
        String sesion = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("sesion", "");
        if (!sesion.equals("")) {
            // On success iniciar_sesion finishes this screen; if the text no longer parses, a
            // toast shows and the login form stays usable.
            iniciar_sesion(sesion);
        }
    }

    public void entrar(View view) {
        // Read once at tap time into final locals; getParams, called later by Volley, sends these
        // captured values.
        final String usuario = txtUsuario.getText().toString();
        final String password = txtPassword.getText().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "login.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject respuestaJSON = new JSONObject(response);
                            // estatus 0 is success, as in CResponse; respuesta is itself JSON text
                            // and is kept as text.
                            if (respuestaJSON.getInt("estatus") == 0) {
                                String sesion = respuestaJSON.getString("respuesta");
                                // commit writes synchronously, so the session is on disk before
                                // the menu opens and the next launch can skip the login.
                                getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit()
                                        .putString("sesion", sesion).commit();
                                iniciar_sesion(sesion);
                            } else {
                                Toast.makeText(MainActivity.this, respuestaJSON.getString("estatus_mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Reached when the answer is not JSON or lacks estatus, respuesta or
                            // estatus_mensaje.
                            Toast.makeText(MainActivity.this, "Respuesta no valida del servidor", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers both network failures and HTTP error statuses; the URL is shown
                        // so a wrong setting can be spotted.
                        Toast.makeText(MainActivity.this, "Error de conexion con el servidor " + CGlobals.url, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends this map form-encoded as the POST body; every value must be a
                // string, hence the String.valueOf below.
                Map<String, String> parametros = new HashMap<>();
                parametros.put("usuario", usuario);
                parametros.put("password", password);
                parametros.put("id_aplicacion", String.valueOf(CGlobals.id_aplicacion));
                return parametros;
            }
        };
        Servidor.cola(this).add(stringRequest);
    }

    /**
     * The login answer names the user and carries the permission flags, each under the name of its
     * CGlobals field (one that it leaves out keeps its value); then the ticket printing service starts
     * and the menu opens.
     */
    private void iniciar_sesion(String sesion) {
        try {
            JSONObject datos = new JSONObject(sesion);
            // Only the parse above and this getString can throw, and both come before any CGlobals
            // field is written, so an invalid session leaves CGlobals as it was.
            CGlobals.usuario = datos.getString("usuario");
            // optInt also accepts numbers sent as text: "PrincipalVenta":"1" gives 1, while
            // "PrincipalVenta":"x" keeps the current value.
            CGlobals.PrincipalVenta = datos.optInt("PrincipalVenta", CGlobals.PrincipalVenta);
            CGlobals.PrincipalFactura = datos.optInt("PrincipalFactura", CGlobals.PrincipalFactura);
            CGlobals.PrincipalTransaccion = datos.optInt("PrincipalTransaccion", CGlobals.PrincipalTransaccion);
            CGlobals.VentaProductos = datos.optInt("VentaProductos", CGlobals.VentaProductos);
            CGlobals.FacturaBombas = datos.optInt("FacturaBombas", CGlobals.FacturaBombas);
            CGlobals.FacturaTickets = datos.optInt("FacturaTickets", CGlobals.FacturaTickets);
            CGlobals.FacturaProductos = datos.optInt("FacturaProductos", CGlobals.FacturaProductos);
            CGlobals.CorteTurno = datos.optInt("CorteTurno", CGlobals.CorteTurno);
            CGlobals.Jarreo = datos.optInt("Jarreo", CGlobals.Jarreo);
            CGlobals.AutoJarreo = datos.optInt("AutoJarreo", CGlobals.AutoJarreo);
            CGlobals.Consignacion = datos.optInt("Consignacion", CGlobals.Consignacion);
            CGlobals.PrincipalPreset = datos.optInt("PrincipalPreset", CGlobals.PrincipalPreset);
            CGlobals.PrincipalPuntos = datos.optInt("PrincipalPuntos", CGlobals.PrincipalPuntos);
            CGlobals.TicketRifa = datos.optInt("TicketRifa", CGlobals.TicketRifa);
            CGlobals.PreguntaImprimeTicket = datos.optInt("PreguntaImprimeTicket", CGlobals.PreguntaImprimeTicket);
            CGlobals.ImprimeQRG500 = datos.optInt("ImprimeQRG500", CGlobals.ImprimeQRG500);
            CGlobals.TicketProducto1 = datos.optInt("TicketProducto1", CGlobals.TicketProducto1);
            CGlobals.TicketProducto2 = datos.optInt("TicketProducto2", CGlobals.TicketProducto2);
            CGlobals.TicketProducto3 = datos.optInt("TicketProducto3", CGlobals.TicketProducto3);
        } catch (Exception e) {
            Toast.makeText(this, "Sesion no valida", Toast.LENGTH_LONG).show();
            return;
        }
        // Set just before the printing service is started, on every successful login or replay.
        CGlobals.proceso_impresion = 1;
        startService(new Intent(getApplicationContext(), impresionTrasaccion.class));
        startActivity(new Intent(getApplicationContext(), Principal.class));
        // Finishing keeps the login screen out of the back stack, so back from Principal does not
        // return to it.
        finish();
    }
}
