/*
 * Collects a client's vouchers (vales) for one transaction. Codes arrive from keypad buttons, the
 * embedded barcode view or an external scan Intent, and each one goes to obtener_vale.
 * obtener_vale posts it to validar_vale.php and, when the server accepts it, adds the code to
 * lista_vales, the client id to lista_vales_cliente and the amount to monto_c, then saves the list
 * as JSON in SharedPreferences. Removing vales, one through the adapter or all through cancelar,
 * posts them to revertir_estado_vales_detalle.php first. continuar hands the list, first client
 * and total to the bombas screen. Every request goes through Servidor.cola, and Volley runs its
 * callbacks on the main thread, where they change these same fields.
 */
package com.example.mysql;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.mysql.Adapters.AdapterListView;
import com.example.mysql.Listeners.listenerEliminaVale;
import com.example.mysql.background.BackGroundService;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click handler for the keypad buttons, as torch listener for the barcode view, and as the
 * delete listener given to AdapterListView.
 */
public class transaccion_leer_vales extends AppCompatActivity implements View.OnClickListener, DecoratedBarcodeView.TorchListener, listenerEliminaVale {
    /**
     * Backed by lista_vales, so it must be notified after each change to that list.
     */
    ArrayAdapter<String> adapter;
    TextView txtCantidad, txtPrecio, txtNombreProducto, txtIdProducto, txtMonto, textView, monto_canjeado, monto_restante;
    private DecoratedBarcodeView barcodeView;
    Button switchFlashlightButton;
    TableLayout tabla;
    TableRow fila;
    Button btnCodigo;
    RelativeLayout containerCodigo;

    /**
     * Holds the code being typed or last scanned; obtener_vale clears it once the server answers
     * with a status.
     */
    TextView txt_num_vale;
    String montoX = "0.0";
    String id_venta = "";

    /**
     * monto_c is the running sum of accepted vale amounts, shown in lblcantidad_canjeada and
     * passed on by continuar; monto_r is recomputed as monto_v minus monto_c after each add.
     */
    Double monto_v, monto_c, monto_r;

    /**
     * Filled in step by obtener_vale, one entry in each list per accepted vale, so the client list
     * repeats a single id and continuar reads its first entry as the client.
     */
    ArrayList<String> lista_vales;
    ArrayList<Integer> lista_vales_cliente;
    ListView listView;
    /**
     * Pump id from the launching Intent, forwarded to the background service after a successful
     * redemption.
     */
    int id_bomba;

    /**
     * Lists and totals are set up here rather than in onCreate so the adapter built there already
     * has its backing list.
     */
    public transaccion_leer_vales() {
        lista_vales = new ArrayList<>();
        lista_vales_cliente = new ArrayList<>();
        monto_v = 0.0;
        monto_c = 0.0;
        monto_r = 0.0;
        id_bomba = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaccion_leer_vales);

        listView = findViewById(R.id.listview);
        textView = findViewById(R.id.textView);

        // Passing this as the last argument routes the adapter's delete action to listenerElimina.
        adapter =  new AdapterListView(this, R.layout.item_listview, lista_vales, this);
        listView.setAdapter(adapter);

        getSupportActionBar().hide();
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Stays 0 when the launching Intent carries no id_bomba extra.
        id_bomba = getIntent().getIntExtra("id_bomba",0);
        txt_num_vale = findViewById(R.id.lbltag);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        containerCodigo = findViewById(R.id.ContainerCodigo);
        barcodeView = findViewById(R.id.barcodeView);
        // Only these formats are decoded; a code in any other symbology is not reported to
        // callback.
        Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.UPC_EAN_EXTENSION);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Reads scanner settings from the launching Intent, then decodeContinuous keeps reporting
        // to callback while the view is resumed.
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.decodeContinuous(callback);
        barcodeView.setStatusText("");
        switchFlashlightButton = findViewById(R.id.switch_flashlight);
        barcodeView.setTorchListener(this);
        // Must exist before the first scan, because callback beeps through it.
        beepManager = new BeepManager(this);
        // Starts hidden; codigo_click shows it, and callback and validar_vale hide it again.
        containerCodigo.setVisibility(View.GONE);//OCULTAR CONTRAINER DE  CODIGO

    }

    /**
     * Sends the typed code as it is, without the digit check used for external scans, then hides
     * the scanner and the soft keyboard.
     */
    public void validar_vale(View view){//FUNCION QUE VALIDA UN CODIGO INGRESADO
        String cadena = txt_num_vale.getText().toString();
        obtener_vale(cadena);
        containerCodigo.setVisibility(View.GONE);//OCULTAR CONTRAINER DE  CODIGO
        barcodeView.pause();
        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt_num_vale.getWindowToken(), 0);
    }

    /**
     * Returns 1 as soon as one character fails to parse as an integer, else 0. For example "12a"
     * returns 1 at the third character, and an empty string returns 0 because the loop never runs.
     */
    private int valida_vale(String id_vale) {//VALIDA EL CODIGO DEL VALE
        for (int i = 0; i < id_vale.length(); i++) {
            String caracter = id_vale.substring(i, i + 1);
            try{
                Integer.valueOf(caracter);
            }catch(NumberFormatException e){
                return 1;
            }
        }
        return 0;
    }

    /**
     * Opens the ZXing scanner activity; its answer comes back through onActivityResult.
     */
    public void escanear(View view){//IMPLEMENTACION DE ESCANEAR VALES
        IntentIntegrator integrador = new IntentIntegrator(this);
        integrador.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//FUNCION QUE OBTIENE EL ID DEL VALE
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult gives null for results that are not from the integrator, so those
        // are passed over.
        IntentResult resultado = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);


        if(resultado != null)
        {
            // Null contents means nothing was read, for example when the scan was cancelled, which
            // leads to the "Error al escanear" toast.
            if(resultado.getContents() != null)
            {
                String id_vale = resultado.getContents();
                // The empty check must come first, because valida_vale would accept an empty
                // string.
                if(id_vale.equals("")) {
                    Toast.makeText(this,"Ingresa vale",Toast.LENGTH_LONG).show();
                }else{

                    if(valida_vale(id_vale) == 1){
                        Toast.makeText(this,"Formato del Vale incorrecto", Toast.LENGTH_LONG).show();
                    }else {
                        // The field is looked up again before the scanned code is written into it.
                        txt_num_vale = findViewById(R.id.lbltag);
                        txt_num_vale.setText(id_vale);
                        obtener_vale(id_vale);
                    }
                }
            }else
            {
                Toast.makeText(this,"Error al escanear",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Overwrites the key listado_vales in the private file of the same name with the whole list as
     * a JSON array; commit writes synchronously.
     */
    private void guardarPreferencias(){//FUNCION QUE GRADA EN SHAREDPRFERENCES UNA LISTA DE VALES
        SharedPreferences preferences = getSharedPreferences("listado_vales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(lista_vales);

        editor.putString("listado_vales", json);
        editor.commit();
    }

    /**
     * A positive total is the only condition checked; the client id is taken from the first entry
     * of lista_vales_cliente, and finish removes this screen from the back stack.
     */
    public void continuar(View view){//FUNCION QUE PERMITE AVANZAR A OTRA INTERFAZ
        if(monto_c > 0){
            Intent bombas = new Intent(this,bombas.class);
            bombas.putExtra("origen","transaccion_vale");
            bombas.putExtra("id_cliente",lista_vales_cliente.get(0));
            bombas.putExtra("lista_vales",lista_vales);
            bombas.putExtra("monto_canjeado",monto_c);
            startActivity(bombas);
            finish();
        }else{
            Toast toast1 = Toast.makeText(getApplicationContext(), "Debes tener vales agregados para poder continuar",Toast.LENGTH_SHORT);
            toast1.show();
        }

    }

    /**
     * Reverts every listed vale on the server with ban set to true; preferences are cleared and
     * Principal opened only after the server reports estatus 0.
     */
    public void cancelar(View view){//FUNCION QUE PERMITE CANCELAR LA OPERACION DE INGRESA UN VALE
        eliminar_vales(lista_vales,true);
    }

    @Override
    public void onBackPressed() {//FUNCION QUE SOBREESCRIBE EL BOTON DE REGRESAR DEL DISPOSITIVO
       Intent cancelar =  new Intent(this,Principal.class);
        startActivity(cancelar);
        finish();
    }

    @Override
    public void onClick(View view) {//FUNCION QUE CAPTURA LOS CARACTERES INGRESADOS
        // The pressed view is looked up by id and its label chooses the case, so a button whose
        // label matches no case changes nothing except for the length check below.
        Button btnSeleccionado = findViewById(view.getId());
        String opc = btnSeleccionado.getText().toString();
        String cadena  = txt_num_vale.getText().toString();

        switch (opc){
            case "0":
                cadena  +=  "0";
                txt_num_vale.setText(cadena);
                break;
            case "1":
                cadena  +=  "1";
                txt_num_vale.setText(cadena);
                break;
            case "2":
                cadena  +=  "2";
                txt_num_vale.setText(cadena);
                break;
            case "3":
                cadena  +=  "3";
                txt_num_vale.setText(cadena);
                break;
            case "4":
                cadena  +=  "4";
                txt_num_vale.setText(cadena);
                break;
            case "5":
                cadena  +=  "5";
                txt_num_vale.setText(cadena);
                break;
            case "6":
                cadena  +=  "6";
                txt_num_vale.setText(cadena);
                break;
            case "7":
                cadena  +=  "7";
                txt_num_vale.setText(cadena);
                break;
            case "8":
                cadena  +=  "8";
                txt_num_vale.setText(cadena);
                break;
            case "9":
                cadena  +=  "9";
                txt_num_vale.setText(cadena);
                break;
            case "Ok":
                obtener_vale(cadena);
                break;
            case "C":
                cadena = "";
                txt_num_vale.setText("");
                break;
        }
        // cadena already holds the appended digit, so the 15th key press sends the lookup without
        // pressing "Ok" ("Ok" has sent it above).
        if(cadena.length() == 15 && !opc.equals("Ok")){
            obtener_vale(cadena);
        }
    }

    /**
     * Each entry must have at least 15 characters, all digits. Characters 0 to 4 give an id and 10
     * to 14 a vale number, each parsed to int so leading zeros drop. For example "000120000000034"
     * adds "12," to id_vales and "34," to a_vale, leaving a trailing comma in both strings.
     */
    private void eliminar_vales(ArrayList<String> lista_vales_s, boolean ban){//FUNCION QUE CANCELA EL PROCESO DE INGRESAR UN VALE

        String id_vales = "", a_vale = "";

        for (String vale_completo : lista_vales_s){
            String vales = String.valueOf(Integer.parseInt(vale_completo.substring(10,15)));
            String ids = String.valueOf(Integer.parseInt(vale_completo.substring(0,5)));
            a_vale += vales + ",";
            id_vales += ids + ",";
        }

        // The anonymous request class can only capture effectively final locals, hence these
        // copies.
        String finalId_vales = id_vales;
        String finalA_vale = a_vale;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "revertir_estado_vales_detalle.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            System.out.println("respuesta servicio:::::" + response);
                            // Only estatus 0 counts as success; any other status shows
                            // estatus_mensaje and leaves local state unchanged.
                            if (jsonObject.getInt("estatus") == 0){
                                // true comes from cancelar and means every vale is dropped and the
                                // screen is left.
                                if(ban){

                                    SharedPreferences preferences = getSharedPreferences("listado_vales", Context.MODE_PRIVATE);
                                    preferences.edit().clear().commit();

                                    intent_cancelar();
                                }else{
                                    // This checks the field lista_vales, not the argument. When
                                    // the field is empty the total and the client are reset
                                    // outright. Otherwise the amount of the first vale in the
                                    // argument is fetched again and subtracted in
                                    // obtener_vale_eliminar.
                                    if(lista_vales.size() == 0){
                                        monto_c = 0.0;
                                        lista_vales_cliente.clear();

                                        // The label is found again here, as in every other place
                                        // that updates the total.
                                        monto_canjeado = findViewById(R.id.lblcantidad_canjeada);
                                        monto_canjeado.setText("Monto vales: $"+ monto_c);

                                        SharedPreferences preferences = getSharedPreferences("listado_vales", Context.MODE_PRIVATE);
                                        preferences.edit().clear().commit();
                                    }else{
                                        obtener_vale_eliminar(lista_vales_s.get(0));
                                        guardarPreferencias();
                                    }
                                }
                            }else
                                Toast.makeText(transaccion_leer_vales.this , "No se pudo regresar el estatus de los vales, " + " " + jsonObject.getString("estatus_mensaje") , Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(transaccion_leer_vales.this , "No se pudo regresar el estatus de los vales, " + e.getMessage() , Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(transaccion_leer_vales.this , error.toString() , Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<String, String>();
                parametros.put("id_vales" , String.valueOf(finalId_vales));
                parametros.put("id_aplicacion" , String.valueOf(CGlobals.id_aplicacion));
                parametros.put("lista_vales" , String.valueOf(finalA_vale));
                return parametros;
            }

        };

        // Queued for sending later, so all state changes happen in the callbacks above.
        Servidor.cola(this).add(stringRequest);
    }

    private void intent_cancelar() {
        Intent cancelar =  new Intent(this,Principal.class);
        startActivity(cancelar);
        finish();
    }

    /**
     * Expects respuesta as "amount-clientId". The code is rejected if it belongs to a client other
     * than the one already listed or if it is already in the list, and the entry field is cleared
     * whenever the server answers with a status.
     */
    private void obtener_vale(final String vale) {//FUNCION QUE OBTIENE INFORMACION DEL VALE
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "validar_vale.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            System.out.println("respuesta servicio:::::" + response);
                            int codigo = jsonObject.getInt("estatus");

                            if (codigo == 0){

                                // For example "150.50-27" gives amount 150.50 and client 27.
                                String[] resp_serv = jsonObject.getString("respuesta").split("-");

                                double monto_vale = Double.parseDouble(resp_serv[0]);
                                int id_cliente = Integer.parseInt(resp_serv[1]);

                                int repetidos=0, cont_cliente = 0;
                                int x = 0;



                                // With an empty list cont_cliente stays 0 and the vale is
                                // accepted. Otherwise indexOf gives 0 when the id equals the first
                                // stored client and -1 when it is absent, and since every stored
                                // id matches the first, any other client yields -1 and is refused.
                                if(lista_vales_cliente.size() != 0){
                                    cont_cliente = lista_vales_cliente.indexOf(id_cliente);
                                }

                                if (cont_cliente != 0){
                                    Toast toast1 = Toast.makeText(getApplicationContext(),
                                            "No se pueden Agregar Vales de Diferentes Clientes", Toast.LENGTH_SHORT);
                                    toast1.show();
                                    txt_num_vale.setText("");
                                }else {
                                    // Duplicates are found by exact string match against the codes
                                    // already accepted.
                                    for(x=0;x<lista_vales.size();x++){
                                        if(vale.equals(lista_vales.get(x))){
                                            repetidos++;
                                        }
                                    }

                                    if(repetidos > 0 )
                                    {
                                        Toast toast1 = Toast.makeText(getApplicationContext(),
                                                "El vale ya esta en la lista", Toast.LENGTH_SHORT);
                                        toast1.show();

                                    }else{
                                        // The list is changed before notifyDataSetChanged so the
                                        // adapter redraws the new entry.
                                        lista_vales.add(vale);//AGREGAR VALE A LISTA
                                        adapter.notifyDataSetChanged();
                                        lista_vales_cliente.add(id_cliente);

                                        // The total is shown as the raw double, for example 100.0
                                        // plus 50.5 shows "Monto vales: $150.5".
                                        monto_c= monto_c + monto_vale;
                                        monto_canjeado = findViewById(R.id.lblcantidad_canjeada);
                                        monto_canjeado.setText("Monto vales: $"+ monto_c);

                                        monto_r = monto_v - monto_c;

                                        // Saves after each accepted vale so preferences always
                                        // hold the current list.
                                        guardarPreferencias();
                                    }
                                    txt_num_vale.setText("");
                                }




                            }else
                                if (codigo == 2) {
                                    Toast.makeText(transaccion_leer_vales.this , "El cliente"+" "+jsonObject.getString("estatus_mensaje")+" cuenta con dispersion" , Toast.LENGTH_SHORT).show();
                                    txt_num_vale.setText("");

                            }else{
                                Toast.makeText(transaccion_leer_vales.this , "No se pudo validar vale, " + jsonObject.getString("estatus_mensaje") , Toast.LENGTH_SHORT).show();
                                txt_num_vale.setText("");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(transaccion_leer_vales.this , error.toString() , Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<String, String>();
                parametros.put("barcode" , String.valueOf(vale));
                parametros.put("id_aplicacion" , String.valueOf(CGlobals.id_aplicacion));
                // Sent as the string "true"; obtener_vale_eliminar uses the same endpoint without
                // this parameter.
                parametros.put("transaccion" , String.valueOf(true));
                return parametros;
            }

        };

        Servidor.cola(this).add(stringRequest);
    }

    /**
     * Asks the server again for one vale's amount and subtracts it from monto_c, showing the
     * result with two decimals; the client id in the reply is not used.
     */
    private void obtener_vale_eliminar(final String vale) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "validar_vale.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            System.out.println("respuesta servicio eliminando vale:::::" + response);
                            int codigo = jsonObject.getInt("estatus");

                            if (codigo == 0){

                                String[] resp_serv = jsonObject.getString("respuesta").split("-");

                                // Only the part before the first dash is read here.
                                double monto_vale = Double.parseDouble(resp_serv[0]);

                                monto_c= monto_c - monto_vale;
                                monto_canjeado = findViewById(R.id.lblcantidad_canjeada);
                                monto_canjeado.setText("Monto vales: $"+String.format("%.2f", monto_c));

                            }else
                                if (codigo == 2) {
                                    Toast.makeText(transaccion_leer_vales.this , "El cliente"+" "+jsonObject.getString("estatus_mensaje")+" cuenta con dispersion" , Toast.LENGTH_SHORT).show();

                            }else{
                                Toast.makeText(transaccion_leer_vales.this , "No se pudo validar vale, " + jsonObject.getString("estatus_mensaje") , Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(transaccion_leer_vales.this , error.toString() , Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<String, String>();
                parametros.put("barcode" , String.valueOf(vale));
                parametros.put("id_aplicacion" , String.valueOf(CGlobals.id_aplicacion));
                return parametros;
            }

        };

        Servidor.cola(this).add(stringRequest);
    }

    /**
     * Posts the list string with id_venta. On estatus 0 it starts BackGroundService with tipo
     * ticket_transaccion, the returned transaction id and id_bomba, then finishes; any other
     * status shows the message and opens Principal in a new task.
     */
    private void canjear_vales(final String lista_vales) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "canjear_vale.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int codigo = jsonObject.getInt("estatus");

                            if (codigo == 0){
                                int id_transaccion = jsonObject.getInt("respuesta");

                                Intent intent = new Intent(transaccion_leer_vales.this, BackGroundService.class);
                                intent.putExtra("tipo", "ticket_transaccion");
                                intent.putExtra("id_transaccion", id_transaccion);
                                intent.putExtra("id_bomba", id_bomba);

                                startService(intent);

                                finish();
                                return;
                            }else{
                                Toast.makeText(transaccion_leer_vales.this , "No se pudo canjear vales, " + jsonObject.getString("estatus_mensaje") , Toast.LENGTH_SHORT).show();
                                Intent inten = new Intent(getApplicationContext(), Principal.class);
                                inten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(inten);
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            Toast.makeText(transaccion_leer_vales.this , "No se pudo canjear vales, " + e.getMessage() , Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(transaccion_leer_vales.this , error.toString() , Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<String, String>();
                parametros.put("lst_vales" , String.valueOf(lista_vales));
                parametros.put("id_venta" , String.valueOf(id_venta));
                parametros.put("id_aplicacion" , String.valueOf(CGlobals.id_aplicacion));
                return parametros;
            }

        };
        // Allows 50000 ms per attempt, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Servidor.cola(this).add(stringRequest);
    }

    public void mensaje(String cadena){//MUESTRA UN MENSAJE
        Toast.makeText(this,cadena, Toast.LENGTH_SHORT).show();
    }

    /**
     * Si sends the given list to canjear_vales; No only shows a reminder toast.
     */
    public void eleccion(String cadena,final String lista_vales){//MUESTRA UN MENSAJE QUE PERMITE ELEGIR SI O NO
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(cadena);
        alertbox.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                canjear_vales(lista_vales);

            }
        });
        alertbox.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        mensaje("Continúa ingresando vales..");

                    }
                });

        alertbox.show();
    }

    /**
     * Shows the scanner and resumes its camera, or hides it and pauses it, based on current
     * visibility.
     */
    public void codigo_click(View view){//MUESTRA CONTENEDOR CON LECTOR DE CODIGOS
        if(containerCodigo.getVisibility() == View.GONE ){
            containerCodigo.setVisibility(View.VISIBLE);//MUESTRA CONTENEDOR CON CODIGOS
            barcodeView.resume();
        }else{
            containerCodigo.setVisibility(View.GONE);//OCULTAR CONTRAINER DE  CODIGO
            barcodeView.pause();
        }
    }

    /**
     * Reports whether the device declares a camera flash.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * The button label stands in for torch state: onTorchOn and onTorchOff rewrite it, so it
     * follows what the barcode view actually did.
     */
    public void switchFlashlight(View view) {
        if ("PRENDER FLASH".equals(switchFlashlightButton.getText())) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }

    }

    @Override
    public void onTorchOn() {
        switchFlashlightButton.setText("APAGAR");
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setText("PRENDER FLASH");
    }

    @Override
    protected void onResume() {
        super.onResume();

        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        barcodeView.pause();
    }

    /**
     * Asks for one decode only, reported to the same callback.
     */
    public void triggerScan(View view) {
        barcodeView.decodeSingle(callback);
    }

    /**
     * Each decoded code fills the entry field, beeps, hides and pauses the scanner, and goes
     * straight to obtener_vale. Pausing stops further reads until codigo_click resumes it.
     */
    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            if(result.getText() == null || result.getText().equals(lastText)) {
            }
            String barcode = result.getText();
            txt_num_vale.setText(barcode);
            // Remembers the last code read, updated on every result.
            lastText = result.getText();
            beepManager.playBeepSoundAndVibrate();
            containerCodigo.setVisibility(View.GONE);//OCULTAR CONTRAINER DE  CODIGO
            barcodeView.pause();
            obtener_vale(barcode);

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private BeepManager beepManager;
    private String lastText;

    /**
     * Key events go to the barcode view first; the activity's default handling runs only when the
     * view does not consume them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
    private static String barcodeImagePath;
    private static BarcodeResult rawResult;

    /**
     * Called by the adapter with the vales to remove; false keeps the screen open and adjusts the
     * total instead of cancelling.
     */
    @Override
    public void listenerElimina(ArrayList<String> lista_vales) {

        eliminar_vales(lista_vales,false);//true para cancelar vales, false para eliminar unicamente un vale
    }
}
