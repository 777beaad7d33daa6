/*
 * Lets the user pick how a sale or invoice is paid, then forwards the collected sale data to the
 * screen that handles that payment method. onCreate reads the sale context from the launching
 * Intent. When a ticket invoice already carries a payment method it jumps to uso_cfdi; in every
 * case it posts to obtener_formas_pago.php and builds one button per allowed method. The response
 * handler fills formas_pago, which onClick later searches by the clicked button's id to get the
 * code, description and editable flag. onClick routes by that code, the flag and origen to the
 * next screen, finishing this one after each startActivity.
 */
package com.example.mysql;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.mysql.Estructura.FormaPagoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every payment button it creates, so onClick must tell the buttons
 * apart by view id alone.
 */
public class FormaPago extends AppCompatActivity implements View.OnClickListener {
    /**
     * Parent layout (R.id.linear2) that receives the generated buttons and the no-options message;
     * it is looked up inside the response handler, not in onCreate.
     */
    LinearLayout contenedor;

    TextView titulo;


    /**
     * Sale context copied from the launching Intent and passed on, mostly unchanged, in the extras
     * of whichever screen comes next; a missing int or double extra becomes 0.
     */
    int id_venta = 0;
    int id_isla = 0;
    /**
     * Numeric product id parsed from conceptos_id_prod_carburante; it stays 0 when that extra is
     * absent or empty, and then no product-based hiding happens in the response handler.
     */
    int conceptos_id_prod_car = 0;
    String conceptos_id_prod_carburante = "";
    String conceptos_id = "";
    String conceptos_cantidades = "";
    String conceptos_montos = "";
    int id_turno = 0;
    /**
     * Name of the screen flow that opened this one; the code checks it against "venta", "factura"
     * and "factura_ticket", and any other value leaves most click branches without a target.
     */
    String origen = "";
    String forma_pago_ticket = "";
    int id_cliente = 0;
    int id_bomba = 0;
    String transacciones = "";
    double monto_total = 0;
    /**
     * Amount already covered by earlier payments; monto_total minus this value is sent as
     * monto_restante, e.g. 500 total with 200 accumulated gives 300.
     */
    double monto_acumulado = 0;

    /**
     * Set to 1 when this screen picks an additional payment for the same sale; it hides codes 1000
     * and 99 and changes the title.
     */
    int indicador_2_vuelta = 0;

    /**
     * Payment methods shown for the current response, filled in onResponse and searched in
     * onClick; methods filtered out by the visibility rules are never added.
     */
    ArrayList<FormaPagoItem> formas_pago = new ArrayList<FormaPagoItem>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pago);
        // getSupportActionBar() is called without a null check, so the activity theme must provide
        // an action bar.
        getSupportActionBar().hide();

        id_venta = getIntent().getIntExtra("id_venta", 0);
        id_isla = getIntent().getIntExtra("id_isla", 0);

        // String extras are null when absent, and origen is later used with equals on it, so the
        // caller must always send origen.
        conceptos_id = getIntent().getStringExtra("conceptos_id");

        monto_total = getIntent().getDoubleExtra("monto_total", 0);
        monto_acumulado = getIntent().getDoubleExtra("monto_acumulado", 0);

        conceptos_cantidades = getIntent().getStringExtra("conceptos_cantidades");
        conceptos_montos = getIntent().getStringExtra("conceptos_montos");

        id_turno = getIntent().getIntExtra("id_turno", 0);

        origen = getIntent().getStringExtra("origen");
        forma_pago_ticket = getIntent().getStringExtra("conceptos_forma_pago");
        id_cliente = getIntent().getIntExtra("id_cliente", 0);

        id_bomba = getIntent().getIntExtra("id_bomba", 0);
        conceptos_id_prod_carburante = getIntent().getStringExtra("conceptos_id_prod_car");
        transacciones = getIntent().getStringExtra("transacciones");
        indicador_2_vuelta = getIntent().getIntExtra("indicador_2_vuelta", 0);

        // Both checks are needed: a null extra would fail on equals and an empty one would fail in
        // Integer.parseInt.
        if (conceptos_id_prod_carburante != null) {
            if (!conceptos_id_prod_carburante.equals("")) {
                // Only the "<" character is stripped, e.g. "<2" becomes "2" and yields product 2;
                // any other non-digit text makes Integer.parseInt throw NumberFormatException.
                conceptos_id_prod_carburante = conceptos_id_prod_carburante.replace("<", "");
                conceptos_id_prod_car = Integer.parseInt(conceptos_id_prod_carburante);
            }
        }


        System.out.println("Forma_ pago :::::::" + forma_pago_ticket);

        // A ticket invoice whose method is already known and is not "Por definir" skips the
        // selection and goes straight to uso_cfdi with that stored method.
        if (origen.equals("factura_ticket") && forma_pago_ticket != null && !forma_pago_ticket.equals("") && !forma_pago_ticket.equals("Por definir")) {
            Intent intent = new Intent(getApplicationContext(), uso_cfdi.class);
            intent.putExtra("id_venta", id_venta);
            intent.putExtra("id_isla", id_isla);
            intent.putExtra("conceptos_id", conceptos_id);
            intent.putExtra("conceptos_cantidades", conceptos_cantidades);
            intent.putExtra("conceptos_montos", conceptos_montos);
            intent.putExtra("forma_pago", this.forma_pago_ticket);
            intent.putExtra("id_turno", id_turno);
            intent.putExtra("banco", "");
            intent.putExtra("cuenta", "");
            intent.putExtra("origen", origen);
            intent.putExtra("id_cliente", id_cliente);
            intent.putExtra("id_bomba", id_bomba);
            // No reimbursement company applies on this path, so "0" is sent as a string, matching
            // the other routes that send this key.
            intent.putExtra("id_empresa_reembolso", "0");
            intent.putExtra("transacciones", transacciones);
            intent.putExtra("monto_total", monto_total);

            startActivity(intent);
            // finish() only schedules closing the activity; onCreate keeps running, so the request
            // below is still built and queued.
            finish();
        }
        // Posts with no parameters; the server is expected to answer with JSON holding estatus
        // and, when estatus is 0, a respuesta field whose text is itself a JSON array.
        StringRequest solicitud = new StringRequest(Request.Method.POST, CGlobals.url + "obtener_formas_pago.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        contenedor = findViewById(R.id.linear2);
                        // Per-response counters: cont_forma_pago counts buttons added while
                        // id_venta is nonzero, and no_tiene_permiso_prod counts those hidden for
                        // product permissions.
                        int no_tiene_permiso_prod = 0;
                        int cont_forma_pago = 0;
                        try {
                            JSONObject respuestaJSON = new JSONObject(response);
                            int estatus = respuestaJSON.getInt("estatus");
                            if (estatus == 0) {
                                // JSON que se tiene que convertir en array
                                JSONArray formas_pago_arr = new JSONArray(respuestaJSON.getString("respuesta"));
                                // Clears earlier entries so the list mirrors only this response
                                // and lookups in onClick cannot match stale methods.
                                formas_pago.clear();
                                for (int i = 0; i < formas_pago_arr.length(); i++) {
                                    // 1. Crear un botón con las propiedades necesarias
                                    Drawable d = getResources().getDrawable(R.drawable.botton_gaslight);
                                    // 2. El ancho de nuestro botón
                                    LinearLayout.LayoutParams layout_boton = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // 3. Si queremos un margen debotón
                                    layout_boton.setMargins(10, 0, 10, 10);
                                    JSONObject forma_pago_obj = formas_pago_arr.getJSONObject(i);
                                    // Keeps a method unless a rule rejects it: code 1000 is
                                    // dropped for the factura and factura_ticket origins and on a
                                    // second pass, and code 99 is dropped on a second pass; for
                                    // example origen "factura" with indicador_2_vuelta 0 hides
                                    // only 1000.
                                    if ((!origen.equals("factura") || forma_pago_obj.getInt("id") != 1000) &&
                                            (!origen.equals("factura_ticket") || forma_pago_obj.getInt("id") != 1000)
                                            && (indicador_2_vuelta != 1 || forma_pago_obj.getInt("id") != 1000)
                                            && (indicador_2_vuelta != 1 || forma_pago_obj.getInt("id") != 99)) {
                                        Button btn = new Button(getApplicationContext());
                                        // The label shows the server id text and the description,
                                        // joined with " - ".
                                        btn.setText(forma_pago_obj.getString("id") + " - " + forma_pago_obj.getString("descripcion"));
                                        // The numeric id becomes the view id, which onClick reads
                                        // back and zero-pads to find the matching FormaPagoItem.
                                        btn.setId(forma_pago_obj.getInt("id"));
                                        btn.setBackground(d);
                                        btn.setTextColor(0xFFFFFFFF);
                                        btn.setLayoutParams(layout_boton);
                                        contenedor.addView(btn);
                                        btn.setOnClickListener(FormaPago.this);

                                        // Product-based hiding and the empty-screen check only
                                        // apply when a sale id was passed in.
                                        if (id_venta != 0) {
                                            cont_forma_pago++;
                                            // Products 1, 2 and 3 each map to a CGlobals flag; any
                                            // other value, including 0, hides nothing.
                                            switch (conceptos_id_prod_car){
                                                case 1:
                                                    // When the product flag is 0, every method except
                                                    // code 1000 is hidden; INVISIBLE keeps the button's
                                                    // space in the layout and the button is still stored
                                                    // in formas_pago.
                                                    if (CGlobals.TicketProducto1 == 0 && forma_pago_obj.getInt("id") != 1000) {
                                                        btn.setVisibility(View.INVISIBLE);
                                                        no_tiene_permiso_prod++;
                                                    }
                                                    break;
                                                case 2:
                                                    if (CGlobals.TicketProducto2 == 0 && forma_pago_obj.getInt("id") != 1000) {
                                                        btn.setVisibility(View.INVISIBLE);
                                                        no_tiene_permiso_prod++;
                                                    }
                                                    break;
                                                case 3:
                                                    if (CGlobals.TicketProducto3 == 0 && forma_pago_obj.getInt("id") != 1000) {
                                                        btn.setVisibility(View.INVISIBLE);
                                                        no_tiene_permiso_prod++;
                                                    }
                                                    break;
                                            }

                                        }


                                        // Stores the id as the server's text, not the parsed int,
                                        // because onClick compares it as a string.
                                        FormaPagoItem forma_pago = new FormaPagoItem();
                                        forma_pago.id = forma_pago_obj.getString("id");
                                        forma_pago.descripcion = forma_pago_obj.getString("descripcion");
                                        forma_pago.editable = forma_pago_obj.getInt("editable");

                                        formas_pago.add(forma_pago);


                                    }
                                }

                                if (id_venta != 0) {
                                    System.out.println("no_tiene_permiso_prod size :::::::"+no_tiene_permiso_prod);
                                    // Shows the message when every counted button was hidden.
                                    // Example: buttons 01, 03 and 1000 with product 2 and
                                    // TicketProducto2 at 0 give 2 hidden out of 3, so no message
                                    // appears. An empty array gives 0 == 0, so the message does
                                    // appear.
                                    if (no_tiene_permiso_prod == cont_forma_pago) {

                                        Drawable d = getResources().getDrawable(R.drawable.letras_color);
                                        // 2. El ancho de nuestro botón
                                        LinearLayout.LayoutParams layout_boton = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        // 3. Si queremos un margen debotón
                                        layout_boton.setMargins(10, 0, 10, 10);

                                        TextView txtMensaje = new TextView(getApplicationContext());
                                        txtMensaje.setText("Sin formas de pago para seleccionar");
                                        txtMensaje.setTextColor(Color.RED);

                                        txtMensaje.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                                        txtMensaje.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                                        contenedor.addView(txtMensaje);
                                    }
                                }

                                // The title is only set on a successful response, so it keeps its
                                // layout text after an error.
                                titulo = findViewById(R.id.textView5);

                                if (indicador_2_vuelta == 1) {
                                    titulo.setText("Siguiente Forma de Pago");
                                } else {
                                    titulo.setText("Forma de Pago");
                                }


                            } else {
                                // A nonzero estatus is treated as a server-side refusal, and its
                                // message is shown without adding any buttons.
                                String estatus_mensaje = respuestaJSON.getString("estatus_mensaje");
                                Toast.makeText(FormaPago.this, estatus_mensaje, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is logged and shown, and the screen stays without buttons.
                            e.printStackTrace();
                            Toast.makeText(FormaPago.this, "Respuesta no valida del servidor", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures only show the Volley error text; the screen
                        // stays without buttons.
                        Toast.makeText(FormaPago.this, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sends an empty form body, so the server's list depends on no client input.
                Map<String, String> parametros = new HashMap<>();

                return parametros;
            }
        };

        Servidor.cola(this).add(solicitud);
    }


    @Override
    public void onClick(View v) {
        // The view id equals the numeric method id set in onResponse.
        int id_forma_pago = v.getId();
        // Left-pads to two characters with zeros so single-digit ids match the stored text, e.g. 4
        // becomes "04" while 28 and 1000 stay "28" and "1000".
        String id_forma = String.format("%2s", id_forma_pago).replace(' ', '0');
        String forma = "";
        String forma_descripcion = "";
        int editable = 0;

        // The search does not stop early, so the last matching entry wins. With no match, forma
        // stays "" and editable stays 0, which leads into the non-editable branch below.
        for (FormaPagoItem forma_pago : formas_pago) {
            if (String.valueOf(forma_pago.id).equals(id_forma)) {
                editable = forma_pago.editable;
                forma = forma_pago.id;
                forma_descripcion = forma_pago.descripcion;
            }
        }
        System.out.println("forma de pago ::::::" + forma + "-----" + forma_descripcion);

        System.out.println("Forma de pago:" + forma);
        System.out.println("editable:" + editable);
        // Code 1000 is handled only when origen is "venta"; for any other origen the click does
        // nothing.
        if (forma.equals("1000")) {

            if (origen.equals("venta")) { //Si la forma de pago es vales de combustible y el origen es una venta
                //revisar que no se hayan seleccionado perifericos
                if (conceptos_id.length() > 0) {
                    Toast.makeText(FormaPago.this, "No se puede realizar ya que no se admiten perifericos para esta forma de pago", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), empresa_reembolso_no.class);
                intent.putExtra("id_venta", id_venta);
                intent.putExtra("id_isla", id_isla);
                intent.putExtra("conceptos_id", conceptos_id);
                intent.putExtra("conceptos_cantidades", conceptos_cantidades);
                intent.putExtra("conceptos_montos", conceptos_montos);
                // Sends the fixed text "Vales de Gasolina" instead of the server description for
                // this method.
                intent.putExtra("forma_pago", "Vales de Gasolina");
                intent.putExtra("id_turno", id_turno);
                intent.putExtra("banco", "");
                intent.putExtra("cuenta", "");
                intent.putExtra("origen", origen);
                intent.putExtra("id_cliente", id_cliente);
                intent.putExtra("monto_total", monto_total);

                startActivity(intent);
                finish();
            }


        } else {
            // Codes 28 and 04 need a reimbursement company or bank details; the editable flag
            // chooses between empresa_reembolso and Banco.
            if (forma.equals("28") || forma.equals("04")) { // Si la forma de pago es 28 o 04, el siguiente paso es solicitar el rfc del reembolso
                if (editable == 0) { // si no es editable el check donde se selecciona la empresa
                    Intent intent = new Intent(getApplicationContext(), empresa_reembolso.class);
                    intent.putExtra("id_venta", id_venta);
                    intent.putExtra("monto_total", monto_total);
                    intent.putExtra("monto_acumulado", monto_acumulado);
                    // The remaining balance is computed here, e.g. total 350.5 with 100
                    // accumulated sends 250.5.
                    intent.putExtra("monto_restante", monto_total - monto_acumulado);
                    intent.putExtra("id_isla", id_isla);
                    intent.putExtra("conceptos_id", conceptos_id);
                    intent.putExtra("conceptos_cantidades", conceptos_cantidades);
                    intent.putExtra("conceptos_montos", conceptos_montos);
                    intent.putExtra("forma_pago", forma_descripcion);
                    intent.putExtra("id_turno", id_turno);
                    intent.putExtra("banco", "");
                    intent.putExtra("cuenta", "");
                    intent.putExtra("origen", origen);
                    intent.putExtra("id_cliente", id_cliente);
                    startActivity(intent);
                    finish();
                } else {// si es editable el check
                    Intent intent = new Intent(getApplicationContext(), Banco.class);
                    intent.putExtra("id_venta", id_venta);
                    intent.putExtra("id_isla", id_isla);
                    intent.putExtra("conceptos_id", conceptos_id);
                    intent.putExtra("conceptos_cantidades", conceptos_cantidades);
                    intent.putExtra("conceptos_montos", conceptos_montos);
                    intent.putExtra("monto_total", monto_total);
                    intent.putExtra("monto_acumulado", monto_acumulado);
                    intent.putExtra("monto_restante", monto_total - monto_acumulado);
                    intent.putExtra("forma_pago", forma_descripcion);
                    intent.putExtra("id_turno", id_turno);
                    intent.putExtra("origen", origen);
                    intent.putExtra("id_cliente", id_cliente);
                    intent.putExtra("id_bomba", id_bomba);
                    intent.putExtra("transacciones", transacciones);
                    startActivity(intent);
                    finish();
                }


            } else if (editable == 0) { //Si la forma de pago no es 28 y 04 y no es editable
                if (origen.equals("venta")) { //Si la forma de pago No es vales de combustible y el origen es una venta
                    // Code 99 skips amount entry and goes straight to Proceso.
                    if (forma.equals("99")) {
                        Intent intent = new Intent(getApplicationContext(), Proceso.class);
                        intent.putExtra("id_venta", id_venta);
                        intent.putExtra("id_isla", id_isla);
                        intent.putExtra("conceptos_id", conceptos_id);
                        intent.putExtra("conceptos_cantidades", conceptos_cantidades);
                        intent.putExtra("conceptos_montos", conceptos_montos);
                        intent.putExtra("forma_pago", forma_descripcion);
                        intent.putExtra("id_turno", id_turno);
                        intent.putExtra("banco", "");
                        intent.putExtra("cuenta", "");
                        intent.putExtra("origen", origen);
                        intent.putExtra("id_cliente", id_cliente);
                        intent.putExtra("id_empresa_reembolso", "0");
                        intent.putExtra("monto_total", monto_total);
                        startActivity(intent);
                        finish();
                    } else {
                        // Other codes go to Monto with the remaining balance, so the user can
                        // enter a partial amount.
                        Intent intent = new Intent(getApplicationContext(), Monto.class);

                        intent.putExtra("monto_total", monto_total);
                        intent.putExtra("monto_acumulado", monto_acumulado);
                        intent.putExtra("monto_restante", monto_total - monto_acumulado);
                        intent.putExtra("id_venta", id_venta);
                        intent.putExtra("origen", origen);
                        intent.putExtra("id_cliente", id_cliente);
                        intent.putExtra("id_isla", id_isla);
                        intent.putExtra("conceptos_id", conceptos_id);
                        intent.putExtra("conceptos_cantidades", conceptos_cantidades);
                        intent.putExtra("conceptos_montos", conceptos_montos);
                        // Monto receives the description under the key forma_descripcion, while
                        // the other targets receive it under forma_pago.
                        intent.putExtra("forma_descripcion", forma_descripcion);
                        intent.putExtra("id_turno", id_turno);
                        intent.putExtra("banco", "");
                        intent.putExtra("cuenta", "");
                        intent.putExtra("origen", origen);
                        intent.putExtra("id_cliente", id_cliente);
                        intent.putExtra("id_empresa_reembolso", "0");
                        startActivity(intent);
                        finish();

                    }
                }
                // Not chained with else to the venta check, but origen holds one value, so at most
                // one of the two blocks runs.
                if ((origen.equals("factura") || origen.equals("factura_ticket"))) { // si el origen es factura o ticket

                    Intent intent = new Intent(getApplicationContext(), uso_cfdi.class);
                    intent.putExtra("id_venta", id_venta);
                    intent.putExtra("id_isla", id_isla);
                    intent.putExtra("conceptos_id", conceptos_id);
                    intent.putExtra("conceptos_cantidades", conceptos_cantidades);
                    intent.putExtra("conceptos_montos", conceptos_montos);
                    intent.putExtra("forma_pago", forma_descripcion);
                    intent.putExtra("id_turno", id_turno);
                    intent.putExtra("banco", "");
                    intent.putExtra("cuenta", "");
                    intent.putExtra("origen", origen);
                    intent.putExtra("id_cliente", id_cliente);
                    intent.putExtra("id_bomba", id_bomba);
                    intent.putExtra("id_empresa_reembolso", "0");
                    intent.putExtra("transacciones", transacciones);
                    intent.putExtra("monto_total", monto_total);
                    startActivity(intent);
                    finish();
                }
            } else { // si es editable, se piden los datos del banco
                // Editable methods always collect bank data next and carry the totals, whatever
                // the origen.
                Intent intent = new Intent(getApplicationContext(), Banco.class);
                intent.putExtra("id_venta", id_venta);
                intent.putExtra("id_isla", id_isla);
                intent.putExtra("conceptos_id", conceptos_id);
                intent.putExtra("conceptos_cantidades", conceptos_cantidades);
                intent.putExtra("conceptos_montos", conceptos_montos);
                intent.putExtra("forma_pago", forma_descripcion);
                intent.putExtra("id_turno", id_turno);
                intent.putExtra("origen", origen);
                intent.putExtra("id_cliente", id_cliente);
                intent.putExtra("id_bomba", id_bomba);
                intent.putExtra("transacciones", transacciones);
                intent.putExtra("monto_total", monto_total);
                intent.putExtra("monto_acumulado", monto_acumulado);
                intent.putExtra("monto_restante", monto_total - monto_acumulado);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Goes back to the screen named by origen with the client and pump ids; when origen matches
     * none of the three, nothing happens.
     */
    public void cancelar(View view) {
        if (this.origen.equals("venta")) {
            Intent intent = new Intent(getApplicationContext(), venta.class);
            intent.putExtra("id_bomba", id_bomba);
            startActivity(intent);
            finish();
        }
        if (this.origen.equals("factura")) {
            Intent intent = new Intent(getApplicationContext(), factura.class);
            intent.putExtra("id_cliente", id_cliente);
            intent.putExtra("id_bomba", id_bomba);
            startActivity(intent);
            finish();
        }
        if (this.origen.equals("factura_ticket")) {
            Intent intent = new Intent(getApplicationContext(), factura_ticket.class);
            intent.putExtra("id_cliente", id_cliente);
            intent.putExtra("id_bomba", id_bomba);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Back goes to Principal, not to the origin screen, and no sale data is passed along.
        Intent cancelar = new Intent(this, Principal.class);
        startActivity(cancelar);
        finish();
    }

}
