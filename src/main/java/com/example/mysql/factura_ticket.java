/*
 * Android screen that gathers tickets to invoice for one customer and passes them on to payment.
 * Typed text (agregar_ticket) or a scan result (onActivityResult) goes through validar_cadena,
 * then validar, which turns the code into a transaction number, then valida_transaccion, which
 * asks the server about it. A successful reply adds a Concepto to the shared list
 * CGlobals.conceptos and restarts this activity, whose onCreate redraws the table from that list.
 * aceptar flattens the list into comma-separated extras for FormaPago. The list lives in CGlobals,
 * so it survives the restart and the moves to Perifericos or Principal.
 */
package com.example.mysql;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class factura_ticket extends AppCompatActivity {

    EditText txtTicket;
    TableLayout tabla;
    TableRow fila;
    TextView txtIdProducto, txtNombreProducto, txtCantidad, txtPrecio, txtMonto;
    /**
     * Read from the launching intent, 0 when absent, and forwarded to every activity this screen
     * opens or restarts.
     */
    int id_cliente = 0;
    /**
     * Sum of the concept amounts, built up by cargar_conceptos and handed to FormaPago by aceptar.
     */
    double monto_total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factura_ticket);
        getSupportActionBar().hide();
        // The extra must be put as an int, as perifericos and the restart in valida_transaccion
        // do, or the default 0 is read.
        id_cliente =  getIntent().getIntExtra("id_cliente", 0);
        txtTicket = findViewById(R.id.txtTicket);
        cargar_conceptos();
        mostrar_botones();
    }

    /**
     * Redraws the table from CGlobals.conceptos as one header row plus one row per concept, and
     * adds each amount to monto_total rather than resetting it; a newly created activity starts
     * the total at zero.
     */
    private void cargar_conceptos(){
        tabla = findViewById(R.id.tableLayoutFactura);
        // Clearing first keeps a repeated call from stacking duplicate rows.
        tabla.removeAllViews();
        TableRow.LayoutParams layout_fila = new TableRow.LayoutParams
                (TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        TableRow.LayoutParams layout_columnas = new TableRow.LayoutParams
                 (0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        TableRow.LayoutParams layout_columnas_monto = new TableRow.LayoutParams
                 (0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        // Index -1 produces the header row, so an empty list still yields one child, which is what
        // aceptar tests for.
        for (int i = -1; i < CGlobals.conceptos.size(); i++) {
            fila = new TableRow(this);
            fila.setLayoutParams(layout_fila);
            if (i == -1) {
                txtIdProducto = new TextView(this);
                txtIdProducto.setText("Concepto");
                txtIdProducto.setGravity((Gravity.CENTER));
                txtIdProducto.setLayoutParams(layout_columnas);
                txtIdProducto.setTypeface(txtIdProducto.getTypeface(), Typeface.BOLD);
                fila.addView(txtIdProducto);

                txtNombreProducto = new TextView(this);
                txtNombreProducto.setText("Monto");
                txtNombreProducto.setGravity((Gravity.CENTER));
                txtNombreProducto.setLayoutParams(layout_columnas_monto);
                txtNombreProducto.setTypeface(txtNombreProducto.getTypeface(), Typeface.BOLD);
                fila.addView(txtNombreProducto);

                tabla.addView(fila);
            }
            else {
                // A concept with a transaction number is labelled "Transaccion N"; any other shows
                // its producto field.
                if (CGlobals.conceptos.get(i).id_transaccion != 0) {
                    txtIdProducto = new TextView(this);
                    txtIdProducto.setText("Transaccion " + CGlobals.conceptos.get(i).id_transaccion);
                    txtIdProducto.setGravity((Gravity.CENTER));
                    txtIdProducto.setLayoutParams(layout_columnas);
                    fila.addView(txtIdProducto);
                }
                else {
                    txtIdProducto = new TextView(this);
                    txtIdProducto.setText(String.valueOf(CGlobals.conceptos.get(i).producto));
                    txtIdProducto.setGravity((Gravity.CENTER));
                    txtIdProducto.setLayoutParams(layout_columnas);
                    fila.addView(txtIdProducto);
                }

                txtMonto = new TextView(this);
                txtMonto.setText(String.valueOf(CGlobals.conceptos.get(i).monto));
                txtMonto.setGravity((Gravity.CENTER));
                txtMonto.setLayoutParams(layout_columnas_monto);
                fila.addView(txtMonto);

                monto_total += CGlobals.conceptos.get(i).monto;
                tabla.addView(fila);
            }


        }
    }

    /**
     * Button handler that validates the typed text the same way as a scanned code.
     */
    public void agregar_ticket(View view){
        validar_cadena(txtTicket.getText().toString());
    }

    /**
     * Starts the ZXing scanner; its result comes back through onActivityResult.
     */
    public void escanear(View view){
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * Moves to Perifericos with this screen's origin tag and customer id, then closes; the
     * gathered concepts stay in CGlobals.conceptos.
     */
    public void perifericos(View v)
    {
        Intent perifericos = new Intent(getApplicationContext(), Perifericos.class);
        perifericos.putExtra("id_bomba", "0");
        perifericos.putExtra("origen", "factura_ticket");
        perifericos.putExtra("id_cliente", id_cliente);
        startActivity(perifericos);
        finish();
    }

    /**
     * Splits the concepts into transaction ids and three parallel product lists, each value
     * followed by a comma, so products 5 and 7 give conceptos_id "5,7,". The payment form sent is
     * that of the concept with the strictly largest amount; ties keep the earlier one, and if no
     * amount is above zero it stays empty.
     */
    public void aceptar(View v){
        String id_transacciones = "";
        String conceptos_id = "";
        String conceptos_cantidades = "";
        String conceptos_montos = "";
        double monto_concepto_mayor = 0;
        String forma_pago  = "";
        TableLayout tabla = findViewById(R.id.tableLayoutFactura);
        // The header row is always present, so one child or fewer means no concept rows.
        if (tabla.getChildCount() <= 1){
            Toast.makeText(this, "No se han agregado conceptos.", Toast.LENGTH_LONG).show();
            return;
        }
        // Transaction concepts go only into id_transacciones; product concepts go only into the
        // three product lists.
        for (Concepto concepto :CGlobals.conceptos){
            if (concepto.monto > monto_concepto_mayor){
                monto_concepto_mayor = concepto.monto;
                forma_pago = concepto.forma_pago;
            }
            if (concepto.id_transaccion != 0){
                id_transacciones += (concepto.id_transaccion + ",");
            }
            else{
                conceptos_id += (concepto.id_producto + ",");
                conceptos_cantidades += (concepto.cantidad + ",");
                conceptos_montos += (concepto.monto + ",");
            }
        }

        Intent formaPago = new Intent(getApplicationContext(), FormaPago.class);
        formaPago.putExtra("transacciones", id_transacciones);
        formaPago.putExtra("conceptos_id", conceptos_id);
        formaPago.putExtra("conceptos_cantidades", conceptos_cantidades);
        formaPago.putExtra("conceptos_montos", conceptos_montos);
        formaPago.putExtra("id_cliente", id_cliente);
        formaPago.putExtra("origen", "factura_ticket");
        formaPago.putExtra("monto_total", monto_total);
        formaPago.putExtra("conceptos_forma_pago", forma_pago);
        startActivity(formaPago);
        finish();
    }

    /**
     * Returns to Principal without clearing CGlobals.conceptos.
     */
    public void cancelar(View v){
        Intent actividad = new Intent(this, Principal.class);
        startActivity(actividad);
        finish();
    }

    /**
     * Chooses how to read a code by its shape: decodable Base64 when ImprimeQRG500 is on, a
     * 15-character code, or a long QR split at 't'.
     */
    public void validar_cadena(String cadena){
        // With ImprimeQRG500 the ticket's QR is Base64 of "estacion|tipo|monto|webid", which validar decodes.
        if (CGlobals.ImprimeQRG500 == 1 && cadena.length() > 20 && validaCadena(cadena)) {
            validar(cadena);
            return;
        }
        // Below 40 characters only exactly 15 is accepted, the length of a bare web id such as "t"
        // plus 14 digits.
        if (cadena.length() < 40){
            if (cadena.length() == 15) {
                validar(cadena);
            }
            else
                Toast.makeText(this, "Código inválido", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Splitting is done at every 't'. The text before the first 't' ends in a
            // two-character type, and the rest is the station. The text after it must hold at
            // least 33 characters: a 14-digit web id, a 7-character amount at 14..20 and a
            // 12-character date-time at 21..32. Input without a 't' or shorter is an invalid QR.
            String[] partes = cadena.split("t");
            if (partes.length < 2 || partes[0].length() < 2 || partes[1].length() < 33) {
                Toast.makeText(this, "QR inválido", Toast.LENGTH_SHORT).show();
                return;
            }
            // For a first part "1234AB", estacion is "1234" and tipo is "AB".
            String estacion = partes[0].substring(0,partes[0].length()-2);
            String tipo = partes[0].substring(Math.max(partes[0].length() - 2, 0));
            // The 't' removed by split is restored, giving the 15 characters that validar requires
            // of a web id.
            String webid = "t" + partes[1].substring(0,14);
            String monto_f = partes[1].substring(14, 21);
            String monto = partes[1].substring(14, 21);
            String fecha_hora = partes[1].substring(21,33);
            // estacion is empty when the text before the first 't' is only the two type
            // characters, as in "ABt…".
            if (estacion.equals("")){
                Toast.makeText(this, "QR inválido", Toast.LENGTH_SHORT).show();
            }
            else if (tipo.equals("")){
                Toast.makeText(this, "QR inválido", Toast.LENGTH_SHORT).show();
            }
            else if (webid.equals("")){
                Toast.makeText(this, "QR inválido", Toast.LENGTH_SHORT).show();
            }
            else if (monto_f.equals("")){
                Toast.makeText(this, "QR inválido", Toast.LENGTH_SHORT).show();
            }
            else if(monto.equals("")){
                Toast.makeText(this, "QR inválido", Toast.LENGTH_SHORT).show();
            }
            else if (fecha_hora==""){
                Toast.makeText(this, "QR inválido", Toast.LENGTH_SHORT).show();
            }
            else{
                // Only the web id goes on to validar; the amount and date-time are taken out but
                // checked only for being non-empty.
                validar(webid);
            }
        }
    }

    /**
     * Turns a code into a transaction number, then rejects zero and duplicates before asking the
     * server. The formats are an 'a' prefix with the number, a 15-character 't' web id, a Base64
     * payload whose fourth '|' field holds one of these, or a 41-character string with a web id at
     * positions 7..21.
     */
    private void validar(String cadena) {
        int id_transaccion = 0;
        String Base64Cadena = cadena;
        if (cadena.length() == 0){
            Toast.makeText(this, "Longitud incorrecta de la cadena", Toast.LENGTH_SHORT).show();
            txtTicket.setText("");
            return;
        }
        // A decodable code over 20 characters, with ImprimeQRG500 on, is replaced by its fourth
        // '|' field; a 15-character web id also fits the Base64 pattern but is short enough to be
        // left as it is.
        if (validaCadena(cadena)) {
            if (cadena.length() > 20){
                if (CGlobals.ImprimeQRG500 == 1 ) {
                    String Decodificada = Base64Decode(cadena);
                    String[] partes = Decodificada.split("\\|");
                    Base64Cadena = partes[3];
                }
            }
        }
        // An 'a' prefix carries the transaction number directly, so "a123" gives 123. The length
        // check above guarantees that charAt(0) has a character to read.
        if (Base64Cadena.charAt(0) == 'a'){
            // Rejects a bare "a" with no digits after it.
            if  (Base64Cadena.length() <= 1){
                Toast.makeText(this, "Longitud incorrecta de la cadena", Toast.LENGTH_SHORT).show();
                txtTicket.setText("");
                return;
            }
            try {
                // Non-digits or a number too large for an int throw here, and the error is shown
                // to the user.
                id_transaccion = Integer.valueOf(Base64Cadena.substring(1));
            } catch (Exception e) {
                Toast.makeText(this, "Transaccion incorrecta", Toast.LENGTH_SHORT).show();
                txtTicket.setText("");
                return;
            }
        }
        if (Base64Cadena.charAt(0) == 't') {
            if (Base64Cadena.length() != 15) {
                Toast.makeText(this, "Longitud incorrecta del webId", Toast.LENGTH_SHORT).show();
                txtTicket.setText("");
                return;
            }
            // Check digit: the web id with "89" inserted after the fourth character must be 1 modulo 97;
            // a web id that is not all digits has none.
            Long codigo_ver;
            try {
                codigo_ver = Long.parseLong(Base64Cadena.substring(1,4) + "89" + Base64Cadena.substring(4));
            } catch (NumberFormatException e) {
                // Zero fails the test below, since 0 % 97 is 0, so a non-numeric web id is
                // reported as a bad check digit.
                codigo_ver = 0L;
            }
            if ((codigo_ver % 97) != 1) {
                Toast.makeText(this, "Codigo verificador incorrecto", Toast.LENGTH_SHORT).show();
                txtTicket.setText("");
                return;
            }
            // A nonzero digit right after the 't' marks the ticket as a copy, which is refused.
            if (Integer.valueOf(Base64Cadena.substring(1,2)) > 0) {
                Toast.makeText(this, "El ticket es una copia, no se puede facturar ", Toast.LENGTH_SHORT).show();
                txtTicket.setText("");
                return;
            }
            try {
                // The number is the nine characters at indices 4..12, which drops the 't', the
                // next three digits and the last two, so a middle of "000004217" gives 4217.
                id_transaccion = Integer.valueOf(Base64Cadena.substring(4, Base64Cadena.length() - 2));
            } catch (Exception e) {
                Toast.makeText(this, "Numero de ticket invalido", Toast.LENGTH_SHORT).show();
                txtTicket.setText("");
                return;
            }
        }
        // Runs only when no earlier format produced a number; the 15 characters at 7..21 go
        // through the same check-digit, copy and number steps as a web id.
        if (id_transaccion == 0 && cadena.length() == 41) {
            String cadena1 = cadena.substring(7, 22);
            if (cadena1.length() != 15) {
                Toast.makeText(this, "Longitud incorrecta del webId", Toast.LENGTH_SHORT).show();
                txtTicket.setText("");
                return;
            }
            Long codigo_ver = Long.parseLong(cadena1.substring(1,4) + "89" + cadena1.substring(4));
            if ((codigo_ver % 97) != 1) {
                Toast.makeText(this, "Codigo verificador incorrecto", Toast.LENGTH_SHORT).show();
                txtTicket.setText("");
                return;
            }
            if (Integer.valueOf(cadena1.substring(1,2)) > 0) {
                Toast.makeText(this, "El ticket es una copia, no se puede facturar ", Toast.LENGTH_SHORT).show();
                txtTicket.setText("");
                return;
            }
            try {
                id_transaccion = Integer.valueOf(cadena1.substring(4, cadena1.length() - 2));
            } catch (Exception e) {
                Toast.makeText(this, "Numero de ticket invalido", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Zero means no format matched; an "a0" code ends here too.
        if (id_transaccion == 0) {
            Toast.makeText(this, "Ticket invalido", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each transaction can be added only once.
        for (Concepto concepto : CGlobals.conceptos) {
            if (concepto.id_transaccion == id_transaccion) {
                Toast.makeText(this, "Ticket ya esta en la lista", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The concept is added only after the server accepts the transaction.
        valida_transaccion(id_transaccion);
    }

    /**
     * Posts the transaction number to validar_transaccion.php. The reply is JSON whose "estatus" 0
     * means accepted, with "respuesta" holding a second JSON document that is parsed again for the
     * transaction fields.
     */
    private void valida_transaccion(final int id_transaccion){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "validar_transaccion.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject stateObject = new JSONObject(response);
                    int estatus = stateObject.getInt("estatus");
                    if (estatus == 0){
                        String respuesta = stateObject.getString("respuesta");
                        JSONObject transaccion = new JSONObject(respuesta);
                        Concepto cliente_concepto = new Concepto();
                        cliente_concepto.id_transaccion = transaccion.getInt("id_transaccion");
                        cliente_concepto.monto = transaccion.getDouble("monto");
                        int tiempo_ticket = transaccion.getInt("tiempo_factura");
                        cliente_concepto.forma_pago = transaccion.getString("forma_pago");
                        // A FacturaTime of zero or less turns the time limit off; otherwise an
                        // older ticket opens the error screen and is not added.
                        if ((CGlobals.FacturaTime > 0) && (tiempo_ticket > CGlobals.FacturaTime)){
                            Intent error = new Intent(getApplicationContext(), error.class);
                            error.putExtra("error", "El tiempo para Facturar expiró");
                            error.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(error);
                            return;
                        }
                        CGlobals.conceptos.add(cliente_concepto);
                        txtTicket.setText("");
                        cargar_conceptos();
                        // Restarting with the same customer id makes onCreate redraw the table
                        // from the enlarged shared list, with the total starting again from zero.
                        Intent actividad = new Intent(factura_ticket.this, factura_ticket.class);
                        actividad.putExtra("id_cliente", id_cliente);
                        startActivity(actividad);
                        finish();
                    }
                    else {
                        // Any other status shows the server's own message.
                        Toast.makeText(factura_ticket.this, stateObject.getString("estatus_mensaje"),Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (JSONException e) {
                    // Also reached when the reply is not JSON or a field listed above is missing.
                    Toast.makeText(factura_ticket.this, "Error respuesta recibida no identificada",Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures end here with Volley's error text.
                Toast.makeText(factura_ticket.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("id_transaccion", String.valueOf(id_transaccion));
                return parametros;
            }
        };
        // The request only joins a queue, so validar returns before the reply reaches the
        // listeners above.
        Servidor.cola(this).add(stringRequest);
    }


    /**
     * Because validar_cadena runs inside this try, exceptions raised while checking a scanned code
     * end in a toast instead of escaping. parseActivityResult returns null for results that did
     * not come from the scanner, and those go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // Sets the screen back to portrait once the scanner returns.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (result != null) {
                if (result.getContents() != null) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    validar_cadena(result.getContents());
                } else {

                    // A cancelled scan returns no contents and ends here.
                    Toast.makeText(factura_ticket.this, "Error al escanear", Toast.LENGTH_SHORT).show();
                }
            } else {

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        catch (Exception e){
            Toast.makeText(factura_ticket.this, "Error al escanerar " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the products button only when FacturaProductos is nonzero; INVISIBLE still keeps its
     * space in the layout.
     */
    private void mostrar_botones(){
        Button btnProductosFacturar =  findViewById(R.id.btnProductosFacturar);
        if (CGlobals.FacturaProductos == 0) {
            btnProductosFacturar.setVisibility(View.INVISIBLE);
        }
        else{
            btnProductosFacturar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Decodes with Android's default Base64 flags, and the bytes become a String in the platform's
     * default charset.
     */
    private String Base64Decode(String base64EncodedData)
    {
        byte[] valueDecoded= Base64.decode(base64EncodedData.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        return new String(valueDecoded);
    }



    /**
     * True when the text uses only the Base64 alphabet with at most two trailing '=' characters;
     * the empty string also matches.
     */
    public static final boolean validaCadena(String target) {
        Pattern patron = Pattern.compile("^[a-zA-Z0-9\\+/]*={0,2}$");
        Matcher encaja = patron.matcher(target);
        return encaja.matches();
    }

    /**
     * Back leaves for Principal, as cancelar does, rather than returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        Intent actividad = new Intent(this, Principal.class);
        startActivity(actividad);
        finish();

    }

}
