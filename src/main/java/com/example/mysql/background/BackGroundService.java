/*
 * Runs on an IntentService worker thread, so the blocking Retrofit execute() calls and the
 * half-second sleeps do not stall the UI. Tipo "ticket_transaccion" fetches a ticket once. Every
 * other tipo polls getResultadoComando with secuencia until the answer has terminado 1. Once a
 * result is in hand, a tag start hands the result's datos to Datos. Otherwise the result's mensaje
 * is toasted, any impresion lines are sent to BackGroundImpresion, and the menu opens. Every
 * failure path opens error and returns, so the menu is never opened after an error. Activities are
 * started from this service with FLAG_ACTIVITY_NEW_TASK.
 */
package com.example.mysql.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.example.mysql.ApiService;
import com.example.mysql.CGlobals;
import com.example.mysql.Datos;
import com.example.mysql.Estructura.CResponse;
import com.example.mysql.Principal;
import com.example.mysql.error;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Follows a command that Proceso sent to the station server (started with "secuencia" and "tipo",
 * Proceso's origen): asks for its result until it is done, at most INTENTOS times half a second
 * apart; then a tag's start (transaccion_inicio) opens Datos with the tag's values, and a result that
 * carries ticket lines is printed by BackGroundImpresion. Tipo "ticket_transaccion" (with
 * id_transaccion) prints a transaction's ticket. A failure opens error; otherwise the menu follows.
 */
public class BackGroundService extends IntentService {

    /**
     * 60 tries 500 ms apart give at most about 30 seconds of waiting, plus the time the requests
     * take.
     */
    static final int INTENTOS = 60;
    /** Datos reads these of the tag's values as numbers; the others as text. */
    private static final List<String> ENTEROS = Arrays.asList("par_id_cliente", "cuantos_choferes",
            "par_periferico_control", "par_capacidad_tanque", "par_solo_periferico", "res_original", "par_vencimiento");
    /**
     * These keys become double extras via getDouble. Keys in neither list travel as String, so a
     * numeric 15 arrives as "15".
     */
    private static final List<String> DECIMALES = Arrays.asList("par_inventario_producto_uno", "par_inventario_producto_dos",
            "par_inventario_producto_tres", "par_vencimiento_monto", "par_vencimiento_volumen");

    public BackGroundService() {
        super("BackGroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String tipo = intent.getStringExtra("tipo");
        // The lenient Gson lets the converter read answers that strict JSON parsing would refuse.
        // CGlobals.url is the base URL, which Retrofit requires to end in "/".
        ApiService api = new Retrofit.Builder().baseUrl(CGlobals.url)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build().create(ApiService.class);
        try {
            JSONObject resultado = null;
            // Setting resultado here means the polling loop below does not run for a ticket.
            if ("ticket_transaccion".equals(tipo)) {
                CResponse respuesta = api.getTicketImpresion(intent.getIntExtra("id_transaccion", 0)).execute().body();
                // A missing response body makes this line throw. That ends in the catch below,
                // which opens the error screen.
                if (respuesta.estatus != 0) {
                    error(respuesta.estatus_mensaje);
                    return;
                }
                resultado = new JSONObject(respuesta.respuesta);
            }
            // The loop stops on the first answer with terminado 1, or after INTENTOS unfinished
            // answers.
            for (int i = 0; resultado == null && i < INTENTOS; i++) {
                CResponse respuesta = api.getResultadoComando(intent.getIntExtra("secuencia", 0)).execute().body();
                if (respuesta.estatus != 0) {
                    error(respuesta.estatus_mensaje);
                    return;
                }
                JSONObject comando = new JSONObject(respuesta.respuesta);
                if (comando.getInt("terminado") == 1) {
                    resultado = comando;
                } else {
                    Thread.sleep(500);
                }
            }
            // Reached when all 60 answers were unfinished.
            if (resultado == null) {
                error("El servidor no termino el comando");
                return;
            }
            // A tag start goes to Datos and returns, so no message, printing or menu follows.
            if ("transaccion_inicio".equals(tipo)) {
                datos(resultado.getJSONObject("datos"), intent.getStringExtra("id_tag"));
                return;
            }
            // optString gives "" when mensaje is absent, and mensaje() then shows nothing.
            mensaje(resultado.optString("mensaje"));
            JSONArray lineas = resultado.optJSONArray("impresion");
            // Printing is skipped when impresion is missing or empty. This also guarantees
            // imprimir always receives at least one line.
            if (lineas != null && lineas.length() > 0) {
                imprimir(lineas, resultado.optInt("id_transaccion"), tipo);
            }
        } catch (Exception e) {
            // Any exception, including network, JSON or an interrupted sleep, ends on the error
            // screen. The return keeps the menu from opening as well.
            error("Error al consultar el resultado: " + e.getMessage());
            return;
        }
        abrir(new Intent(getApplicationContext(), Principal.class));
    }

    /**
     * Every key of datos becomes an extra. getInt and getDouble also accept numeric strings, and
     * throw JSONException for anything else.
     */
    private void datos(JSONObject datos, String id_tag) throws JSONException {
        Intent intent = new Intent(getApplicationContext(), Datos.class);
        for (Iterator<String> it = datos.keys(); it.hasNext(); ) {
            String clave = it.next();
            if (ENTEROS.contains(clave)) {
                intent.putExtra(clave, datos.getInt(clave));
            } else if (DECIMALES.contains(clave)) {
                intent.putExtra(clave, datos.getDouble(clave));
            } else {
                intent.putExtra(clave, datos.getString(clave));
            }
        }
        // Put after the loop, so the received id_tag wins over a datos key of the same name.
        intent.putExtra("id_tag", id_tag);
        abrir(intent);
    }

    /**
     * The ticket goes to BackGroundImpresion as its lines; the built-in printer (modelo 1) takes it
     * as one text headed by the 5-character logo mark, with its barcode and QR code apart.
     */
    private void imprimir(JSONArray lineas, int id_transaccion, String tipo) throws JSONException {
        ArrayList<String> impresion = new ArrayList<>();
        for (int i = 0; i < lineas.length(); i++) {
            impresion.add(lineas.getString(i));
        }
        Intent ticket = new Intent(getApplicationContext(), BackGroundImpresion.class);
        ticket.putStringArrayListExtra("impresion", impresion);
        ticket.putExtra("id_transaccion", id_transaccion);
        ticket.putExtra("tipo", tipo);
        if (CGlobals.modelo == 1) {
            // A first line other than "LGOGL" is replaced by five spaces, so the text's head is
            // five characters either way.
            StringBuilder texto = new StringBuilder(impresion.get(0).equals("LGOGL") ? "" : "     ");
            ArrayList<String> barras = new ArrayList<>();
            ArrayList<String> qr = new ArrayList<>();
            for (String linea : impresion) {
                // The five-character prefix is dropped: "barc_12345" adds "12345" to the barcodes,
                // and "barq_" lines go to the QR list the same way.
                if (linea.startsWith("barc_")) {
                    barras.add(linea.substring(5));
                } else if (linea.startsWith("barq_")) {
                    qr.add(linea.substring(5));
                } else {
                    // Only one leading tag is stripped: "<BC>TOTAL" becomes "TOTAL".
                    texto.append(linea.replaceFirst("^<(BC|BL|NC)>", ""));
                    // A newline is added unless the line already ends with one. "LGOGL" gets none,
                    // so the text after the mark stays on the same line.
                    if (!linea.equals("LGOGL") && !linea.endsWith("\n")) {
                        texto.append('\n');
                    }
                }
            }
            // The whole ticket travels as a single-element list.
            ticket.putStringArrayListExtra("cadena_total_arr", new ArrayList<>(Arrays.asList(texto.toString())));
            ticket.putStringArrayListExtra("codigo_br_arr", barras);
            ticket.putStringArrayListExtra("codigo_qr1_arr", qr);
            ticket.putStringArrayListExtra("codigo_qr2_arr", new ArrayList<>());
            ticket.putStringArrayListExtra("cadena_firma_arr", new ArrayList<>());
            ticket.putStringArrayListExtra("cadena_pie_arr", new ArrayList<>());
            ticket.putExtra("count", 0);
        }
        startService(ticket);
    }

    private void mensaje(final String texto) {
        if (!texto.isEmpty()) {
            // Toasts need a looper thread, so this one is posted to the main looper instead of the
            // worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show());
        }
    }

    private void error(String mensaje) {
        // error_licencia, which error extends, shows the "error" extra.
        Intent intent = new Intent(getApplicationContext(), error.class);
        intent.putExtra("error", mensaje);
        abrir(intent);
    }

    private void abrir(Intent intent) {
        // Needed to start an activity from a service. setFlags replaces any flags already on the
        // intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
