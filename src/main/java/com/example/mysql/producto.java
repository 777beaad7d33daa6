/*
 * Shows the products for one `bomba` as buttons and passes the chosen product to the next screen.
 * onCreate copies the incoming Intent extras into fields, posts the `bomba` to the server, and
 * adds one button for each returned row whose id_bomba matches. A row is skipped when the product
 * mask in par_producto_id marks it "0", and a button is hidden when inventory checking is on and
 * its product's stock is zero or less. onClick forwards the button id either to Proceso (the
 * "transaccion_vale" flow) or to especie, along with every stored parameter. In the vale flow,
 * cancelar first asks the server to revert the vales and only then returns to Principal.
 */
package com.example.mysql;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class producto extends AppCompatActivity implements View.OnClickListener {

    Button btnProd1,btnProd2, btnProd3;
    LinearLayout contenedor;

    /**
     * getStringExtra returns null for any missing key, so these empty-string defaults last only
     * until onCreate overwrites them.
     */
    String origen ="", par_odometro = "", par_nip ="", par_referencia = "", par_fijo_control = "",par_fijo_cantidad = "",par_producto_control ="",
            par_producto_id = "", par_monto_max ="", par_volumen_max ="";
    int bomba = 0, extendido =0, id_chofer =0, par_periferico_control = 0, par_capacidad_tanque = 0, id_cliente =0;
    String id_tag ="";

    /**
     * Each defaults to "1", so every product row stays eligible unless par_producto_control is "1"
     * and the mask sets a digit to "0".
     */
    String prod1 = "1", prod2 = "1", prod3 = "1";

    /**
     * The three inventory values apply to the first, second and third button actually added, not
     * to the JSON row index; they are only checked when par_inventario_producto is true.
     */
    double par_inventario_producto_uno = 0.00, par_inventario_producto_dos = 0.00, par_inventario_producto_tres = 0.00, monto_canjeado = 0.0;
    boolean par_inventario_producto = false;
    /**
     * onCreate replaces this list with the Intent extra, so it is null when the caller sent no
     * "lista_vales".
     */
    ArrayList<String> lista_vales = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_producto);
        getSupportActionBar().hide();

        par_odometro = getIntent().getStringExtra("par_odometro");
        par_nip = getIntent().getStringExtra("par_nip");
        par_referencia = getIntent().getStringExtra("par_referencia");
        par_fijo_control = getIntent().getStringExtra("par_fijo_control");
        par_fijo_cantidad = getIntent().getStringExtra("par_fijo_cantidad");
        par_producto_control = getIntent().getStringExtra("par_producto_control");
        par_producto_id = getIntent().getStringExtra("par_producto_id");
        par_monto_max = getIntent().getStringExtra("par_monto_max");
        par_volumen_max  = getIntent().getStringExtra("par_volumen_max");
        bomba  = getIntent().getIntExtra("bomba", 0);
        id_tag = getIntent().getStringExtra("id_tag");
        extendido  = getIntent().getIntExtra("extendido",0);
        id_chofer  = getIntent().getIntExtra("id_chofer", 0);

        origen = getIntent().getStringExtra("origen");
        par_periferico_control = getIntent().getIntExtra("par_periferico_control",0);
        par_capacidad_tanque = getIntent().getIntExtra("par_capacidad_tanque", 0);
        par_inventario_producto_uno = getIntent().getDoubleExtra("par_inventario_producto_uno", 0.00);
        par_inventario_producto_dos = getIntent().getDoubleExtra("par_inventario_producto_dos", 0.00);
        par_inventario_producto_tres = getIntent().getDoubleExtra("par_inventario_producto_tres", 0.00);
        id_cliente = getIntent().getIntExtra("id_cliente", 0);
        lista_vales = getIntent().getStringArrayListExtra("lista_vales");
        monto_canjeado = getIntent().getDoubleExtra("monto_canjeado", 0.0);
        par_inventario_producto = getIntent().getBooleanExtra("par_inventario_producto", false);

        System.out.println("origen_producto:::::"+origen);

        // Each of the first three characters of par_producto_id becomes one mask digit, so the id
        // needs at least three characters. For example, "101" gives prod1 "1", prod2 "0", prod3
        // "1", which hides JSON row 1.
        if (par_producto_control.equals("1")){
            prod1 = (par_producto_id.substring(0,1));
            prod2 = (par_producto_id.substring(1,2));
            prod3 = (par_producto_id.substring(2,3));
        }

        //---------obtener productos si es bomba-------------
        System.out.println("bomba_producto:::::"+bomba);
        // The button list is built asynchronously. Volley delivers onResponse on the main thread,
        // which is why it can look up the container and add views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "obtener_productos_carburantes.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        contenedor = findViewById(R.id.linear_Productos);
                        JSONArray jsonArray = null;
                        JSONObject json_data;
                        try {
                            System.out.println("id_producto:" + response);
                            System.out.println("id_producto1:" + prod1);
                            System.out.println("id_producto2:" + prod2);
                            System.out.println("id_producto3:" + prod3);
                            jsonArray = new JSONArray(response);
                            int cont = 1;
                            for (int i = 0; i < jsonArray.length(); i++) {

                                // The mask is checked against the raw array index i, before the
                                // id_bomba filter. Rows 0–2 can be dropped this way whichever
                                // `bomba` they belong to, and rows from index 3 onward are never
                                // masked.
                                if (i == 0 && prod1.equals("0")) {
                                    System.out.println("id_producto1-:" + prod1);
                                }
                                else if (i == 1 && prod2.equals("0")) {
                                    System.out.println("id_producto2-:" + prod2);
                                }
                                else if (i == 2 && prod3.equals("0")) {
                                    System.out.println("id_producto3-:" + prod3);
                                }
                                else{
                                    //cargar el fondo del botón
                                    Drawable d = getResources().getDrawable(R.drawable.botton_gaslight);
                                    // A new params object and drawable are made for each row, so
                                    // buttons do not share layout state.
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.setMargins(10, 0, 10, 10);
                                    json_data = jsonArray.getJSONObject(i);

                                    //--Identificar los productos de la bomba con el que se está trabajando------
                                    int productoBomba = json_data.getInt("id_bomba");
                                    // Only rows whose id_bomba equals the `bomba` extra become
                                    // buttons; the others are ignored and do not advance cont.
                                    if (productoBomba == bomba) {
                                        Button btn = new Button(getApplicationContext());
                                        btn.setText(json_data.getString("nombre"));
                                        // The view id carries id_producto, and onClick reads it
                                        // back from there, so the id must be a positive integer
                                        // for getId to round-trip it.
                                        btn.setId(json_data.getInt("id_producto"));
                                        btn.setBackground(d);
                                        btn.setTextColor(Color.WHITE);
                                        btn.setLayoutParams(params);

                                        //---Calcular si el producto tiene cantidad--------------
                                        if (par_inventario_producto) {
                                            switch (cont) {
                                                case 1:
                                                    if (par_inventario_producto_uno <= 0) {
                                                        btn.setVisibility(View.INVISIBLE);
                                                    }
                                                    break;

                                                case 2:
                                                    if (par_inventario_producto_dos <= 0) {
                                                        btn.setVisibility(View.INVISIBLE);
                                                    }
                                                    break;
                                                case 3:
                                                    if (par_inventario_producto_tres <= 0) {
                                                        btn.setVisibility(View.INVISIBLE);
                                                    }
                                                    break;
                                            }
                                        }

                                        contenedor.addView(btn);
                                        btn.setOnClickListener(producto.this);
                                        System.out.println("producto ---" + json_data.getInt("id_producto"));
                                        // This is incremented only after a button is added, which
                                        // keeps cont aligned with the inventory slots.
                                        cont = cont + 1;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(producto.this, "Respuesta no valida del servidor", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Toast para mostrar que algo salio mal desde nuestra URL
                Toast.makeText(producto.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            //enviar datos desde consulta
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                // The server filters by this value. The rows are still compared with `bomba` on
                // the client side.
                parametros.put("id_bomba", String.valueOf(bomba));
                return parametros;
            }
        };

        //Crear una cola de procesamiento
        RequestQueue requestQueue = Servidor.cola(this);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onClick(View v) {
        //Recuperando información desde el botón
        // The id is forwarded as a String, for example 12 becomes "12".
        String id_producto = String.valueOf(v.getId());
        System.out.println("on click id producto:"+id_producto);

        // The vale flow sends only the fields Proceso needs, with especie fixed to "2". It does
        // not forward the par_ parameters.
        if (origen.equals("transaccion_vale")){
            Intent intent = new Intent(getApplicationContext(), Proceso.class);
            intent.putExtra("bomba", bomba);
            intent.putExtra("id_producto", id_producto);
            intent.putExtra("id_cliente",id_cliente);
            intent.putExtra("monto_canjeado",monto_canjeado);
            intent.putExtra("especie","2");
            intent.putExtra("origen", "transaccion_vale");
            intent.putExtra("lista_vales",lista_vales);

            startActivity(intent);
            finish();
        }
        else{
            // This branch hands on every received parameter plus the chosen id_producto, so the
            // next screen gets the full context back.
            Intent intent = new Intent(getApplicationContext(), especie.class);

            intent.putExtra("par_odometro",par_odometro);
            intent.putExtra("par_nip",par_nip);
            intent.putExtra("par_referencia", par_referencia);
            intent.putExtra("par_fijo_control",par_fijo_control);
            intent.putExtra("par_fijo_cantidad",par_fijo_cantidad);
            intent.putExtra("par_producto_control", par_producto_control);
            intent.putExtra("par_producto_id",par_producto_id);
            intent.putExtra("par_monto_max", par_monto_max);
            intent.putExtra("par_volumen_max", par_volumen_max);
            intent.putExtra("bomba", bomba);
            intent.putExtra("id_producto", id_producto);
            intent.putExtra("id_tag", id_tag);
            intent.putExtra("extendido", extendido);
            intent.putExtra("id_chofer", id_chofer);
            intent.putExtra("origen", origen);
            intent.putExtra("par_periferico_control", par_periferico_control);
            intent.putExtra("par_capacidad_tanque", par_capacidad_tanque);
            intent.putExtra("par_inventario_producto_uno", par_inventario_producto_uno);
            intent.putExtra("par_inventario_producto_dos", par_inventario_producto_dos);
            intent.putExtra("par_inventario_producto_tres", par_inventario_producto_tres);
            intent.putExtra("par_inventario_producto", par_inventario_producto);

            startActivity(intent);
            finish();
        }

    }

    /**
     * In the vale flow, navigation waits for the server's revert to succeed. On failure the user
     * stays on this screen with a toast.
     */
    public void cancelar(View view){
        if (origen.equals("transaccion_vale")){
            eliminar_vales(lista_vales);
        }
        else{
            Intent intent = new Intent(getApplicationContext(), Principal.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns to Principal without asking the server to revert the vales. That
        // differs from cancelar in the vale flow.
        Intent cancelar = new Intent(this, Principal.class);
        startActivity(cancelar);
        finish();

    }

    /**
     * This is called only after a successful vale revert. finish() removes this screen so the user
     * cannot come back to it.
     */
    private void intent_cancelar(){
        Intent cancelar = new Intent(this, Principal.class);
        startActivity(cancelar);
        finish();
    }

    /**
     * The fixed-position parts of each entry are collected into two comma-separated lists, each
     * with a trailing comma, and sent in one POST. An empty list sends two empty strings.
     */
    private void eliminar_vales(ArrayList<String> lista_vales){
        StringBuilder id_vales = new StringBuilder ("");
        StringBuilder a_vale = new StringBuilder("");
        for (String vale_completo : lista_vales) {
            // Characters 10–14 and 0–4 are parsed as integers, which drops leading zeros; for
            // example, "00012" becomes "12". An entry shorter than 15 characters or with
            // non-digits there throws before any request is sent.
            String vales = String.valueOf(Integer.parseInt(vale_completo.substring(10, 15)));
            String ids = String.valueOf(Integer.parseInt(vale_completo.substring(0, 5)));
            a_vale.append(vales).append(",");
            id_vales.append(ids).append(",");
        }

        //---Consumir servicio de cancelar petición------------------------
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url+ "revertir_estado_vales_detalle.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try{
                            JSONObject jsonObject = new JSONObject(response);

                            System.out.println("respuesta servicio:::::"+response);
                            // An estatus of 0 means the revert succeeded. Any other value shows
                            // the server's estatus_mensaje and keeps the user here.
                            if(jsonObject.getInt("estatus")==0)
                            {
                                //--Borrar lista de vales
                                SharedPreferences sharedPreferences = getSharedPreferences("listado_vales", MODE_PRIVATE);
                                // commit() writes synchronously, so the stored "listado_vales"
                                // entries are gone before intent_cancelar opens Principal.
                                sharedPreferences.edit().clear().commit();

                                intent_cancelar();
                            }else{

                                Toast toast1 =
                                        Toast.makeText(producto.this,
                                                "No se pudo regresar el estatus de los vales,  " + jsonObject.getString("estatus_mensaje"),
                                                Toast.LENGTH_SHORT);

                                toast1.show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            // An unparsable reply or a missing estatus key ends up here, and
                            // navigation does not happen.
                            Toast.makeText(producto.this, "No se pudo regresar el estatus de los vales,  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(producto.this, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();

                // getParams runs when the request is sent, after the loop has finished both
                // builders, so their complete contents go out.
                parametros.put("id_vales", String.valueOf(id_vales));
                parametros.put("id_aplicacion", String.valueOf(CGlobals.id_aplicacion));
                parametros.put("lista_vales", String.valueOf(a_vale));

                return parametros;
            }
        };

        RequestQueue requestQueue = Servidor.cola(this);
        requestQueue.add(stringRequest);

    }
}
