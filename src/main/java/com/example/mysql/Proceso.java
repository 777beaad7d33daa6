/*
 * Takes an operation kind from the launching intent's "origen" extra, copies that operation's
 * extras into fields and encodes them as one pipe-delimited command string whose first field is a
 * numeric command code. onCreate builds the string and hands it to insertar_comando, which POSTs
 * it with the application identifiers to insertar_comando.php through the queue from Servidor. Two
 * kinds, "transaccion" and "transaccion_periferico", first pass the string through cifrar, which
 * adds a CRC, random digits and XXTEA encryption. On estatus 0 the returned sequence number and
 * the origin go to BackGroundService, except a "venta" with non-zero imprime_ticket, which returns
 * to Principal.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.mysql.background.BackGroundService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance sends exactly one command: the fields hold its inputs from onCreate until the
 * asynchronous response callback, which reads origen, imprime_ticket and tran_id_tag again.
 */
public class Proceso extends AppCompatActivity {

    String proceso="";
    /**
     * Chooses both the request layout in onCreate and the follow-up in the response handler, so it
     * must not change between the two.
     */
    String origen="";
    int id_venta=0;
    int id_isla=0;
    String conceptos_id="";
    String conceptos_cantidades="";
    String conceptos_montos="";
    String forma_pago="";
    String banco="";
    String cuenta="";
    int id_turno=0;
    String uso_cfdi="";
    int id_cliente=0;
    int id_empresa_reembolso=0;
    int id_chofer=0;
    int id_producto=0;
    /**
     * Set only by the transaccion_inicio, transaccion and transaccion_periferico branches; every
     * other kind forwards it to BackGroundService as the empty string.
     */
    String tran_id_tag="";
    String tran_id_producto="";
    String tran_odometro="";
    String tran_especie="";
    String tran_cantidad="";
    String tran_nip="";
    String tran_nip_chofer="";
    String tran_referencia="";
    String tran_id_cliente="";
    String tran_id_vehiculo="";
    int tran_bomba=0;
    String transacciones="";
    String transaccion_pemex="";
    int bomba_jarreo=0;
    int cliente_consignacion=0;
    double monto_canjeado=0.;
    /**
     * These five lists each gain one '<'-terminated entry per element of CGlobals.Formas_pago, in
     * list order, so position i in every list describes the same payment.
     */
    String lista_formas_pago="";
    String lista_montos_fp="";
    String lista_bancos_fp="";
    String lista_cuentas_fp="";
    String lista_emp_rem_fp="";
    double monto_total=0.0;
    double par_inventario_producto_uno=0.0;
    double par_inventario_producto_dos=0.0;
    double par_inventario_producto_tres=0.0;
    boolean par_inventario_producto=false;
    /**
     * Read only in the venta branch; in the response handler 0 means start BackGroundService and
     * any other value means go back to Principal.
     */
    int imprime_ticket=0;
    String lista_vales_s="";
    /**
     * Replaced by the intent's list in the transaccion_vale branch before being joined into
     * lista_vales_s.
     */
    ArrayList<String> lista_vales=new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proceso);
        getSupportActionBar().hide();

        // Every field appended below ends with '|', so empty values show up as "||" and the string
        // always ends with a separator.
        String req="";

        origen = getIntent().getStringExtra("origen");

        // Switching on a null String throws NullPointerException, so the intent must carry
        // "origen"; a value matching no case sends nothing and leaves this screen open.
        switch (origen){
            case "venta":
                id_venta=getIntent().getIntExtra("id_venta",0);
                id_isla=getIntent().getIntExtra("id_isla",0);
                conceptos_id=getIntent().getStringExtra("conceptos_id");
                conceptos_cantidades=getIntent().getStringExtra("conceptos_cantidades");
                conceptos_montos=getIntent().getStringExtra("conceptos_montos");
                forma_pago=getIntent().getStringExtra("forma_pago");
                banco=getIntent().getStringExtra("banco");
                cuenta=getIntent().getStringExtra("cuenta");
                id_turno=getIntent().getIntExtra("id_turno",0);
                id_cliente=getIntent().getIntExtra("id_cliente",0);
                id_empresa_reembolso=getIntent().getIntExtra("id_empresa_reembolso",0);
                monto_total=getIntent().getDoubleExtra("monto_total",0);
                imprime_ticket=getIntent().getIntExtra("imprime_ticket",0);
                par_inventario_producto_uno=getIntent().getDoubleExtra("par_inventario_producto_uno",0);
                par_inventario_producto_dos=getIntent().getDoubleExtra("par_inventario_producto_dos",0);
                par_inventario_producto_tres=getIntent().getDoubleExtra("par_inventario_producto_tres",0);
                par_inventario_producto=getIntent().getBooleanExtra("par_inventario_producto",false);

                // Si no hay formas de pago registradas, se agrega una con los datos recibidos
                if (CGlobals.Formas_pago.size()==0){
                    Formas_pago forma_pago_item = new Formas_pago();
                    forma_pago_item.forma_pago=forma_pago;
                    forma_pago_item.banco=banco;
                    forma_pago_item.cuenta=cuenta;
                    forma_pago_item.id_emp_rem=id_empresa_reembolso;
                    forma_pago_item.monto=monto_total;
                    CGlobals.Formas_pago.add(forma_pago_item);
                }
                // Example: payments ("01", 100.0) and ("04", 50.5) give lista_formas_pago "01<04<"
                // and lista_montos_fp "100.0<50.5<"; doubles are concatenated in their Java string
                // form.
                for (Formas_pago FP : CGlobals.Formas_pago){
                    lista_formas_pago=lista_formas_pago+FP.forma_pago+"<";
                    lista_montos_fp=lista_montos_fp+FP.monto+"<";
                    lista_bancos_fp=lista_bancos_fp+FP.banco+"<";
                    lista_cuentas_fp=lista_cuentas_fp+FP.cuenta+"<";
                    lista_emp_rem_fp=lista_emp_rem_fp+FP.id_emp_rem+"<";
                }

                // 111 is this kind's command code; the fixed "0" and empty fields keep later
                // values at their positions, so fields must not be reordered or dropped.
                req="111|";
                req+=id_cliente+"|";
                req+="0|";
                req+=id_venta+"|";
                req+="0|";
                req+="0|";
                req+="0|";
                req+="0|";
                req+="|";
                req+="|";
                req+="0|";
                req+=id_turno+"|";
                req+=id_isla+"|";
                req+=conceptos_id+"|";
                req+=conceptos_cantidades+"|";
                req+=id_empresa_reembolso +"|";
                req+=forma_pago+"|";
                req+=banco+"|";
                req+=cuenta+"|";
                req+=lista_formas_pago+"|";
                req+=lista_montos_fp+"|";
                req+=lista_bancos_fp+"|";
                req+=lista_cuentas_fp+"|";
                req+=lista_emp_rem_fp+"|";
                req+="0|";
                req+="0|";
                req+=CGlobals.usuario+"|";

                insertar_comando(req);
                break;

            case "factura":
                id_venta=getIntent().getIntExtra("id_venta",0);
                id_isla=getIntent().getIntExtra("id_isla",0);
                conceptos_id=getIntent().getStringExtra("conceptos_id");
                conceptos_cantidades=getIntent().getStringExtra("conceptos_cantidades");
                conceptos_montos=getIntent().getStringExtra("conceptos_montos");
                forma_pago=getIntent().getStringExtra("forma_pago");
                banco=getIntent().getStringExtra("banco");
                cuenta=getIntent().getStringExtra("cuenta");
                id_turno=getIntent().getIntExtra("id_turno",0);
                uso_cfdi=getIntent().getStringExtra("uso_cfdi");
                id_cliente=getIntent().getIntExtra("id_cliente",0);
                id_empresa_reembolso=getIntent().getIntExtra("id_empresa_reembolso",0);
                monto_total=getIntent().getDoubleExtra("monto_total",0);

                // Unlike venta, uso_cfdi and the user come before the payment lists, and the lists
                // are built from the single payment with one '<' each, e.g. monto_total 250.0 is
                // sent as "250.0<|".
                req = "101|";
                req+= id_cliente+"|";
                req+= "0|";
                req+= id_venta+"|";
                req+= "0|";
                req+= "0|";
                req+= "0|";
                req+= "0|";
                req+= "|";
                req+= "|";
                req+= "0|";
                req+= id_turno+"|";
                req+= id_isla+"|";
                req+= conceptos_id +"|";
                req+= conceptos_cantidades +"|";
                req+= id_empresa_reembolso +"|";
                req+= forma_pago +"|";
                req+= banco +"|";
                req+= cuenta +"|";
                req+= uso_cfdi +"|";
                req+= CGlobals.usuario+"|";
                req+= forma_pago+"<|";
                req+= monto_total+"<|";
                req+= banco+"<|";
                req+= cuenta+"<|";
                req+= id_empresa_reembolso +"<|";
                req+="0|";
                insertar_comando(req);
                break;
            case "transaccion_inicio":
                tran_id_tag=getIntent().getStringExtra("id_tag");
                // Only the tag and the user are sent here; tran_id_tag stays set so the response
                // handler can pass it to BackGroundService.
                req = "102|";
                req+= tran_id_tag+"|";
                req+= CGlobals.usuario+"|";
                insertar_comando(req);
                break;
            case "transaccion":
                tran_id_tag=getIntent().getStringExtra("id_tag");
                tran_id_producto=getIntent().getStringExtra("id_producto");
                tran_odometro=getIntent().getStringExtra("odometro");
                tran_especie=getIntent().getStringExtra("especie");
                tran_cantidad=getIntent().getStringExtra("cantidad");
                tran_nip=getIntent().getStringExtra("nip");
                tran_nip_chofer=getIntent().getStringExtra("nip_chofer");
                tran_referencia=getIntent().getStringExtra("referencia");
                tran_bomba=getIntent().getIntExtra("bomba",0);
                id_chofer=getIntent().getIntExtra("id_chofer",0);
                int par_capacidad_tanque=getIntent().getIntExtra("par_capacidad_tanque",0);
                par_inventario_producto=getIntent().getBooleanExtra("par_inventario_producto",false);

                // Sends par_inventario_producto as the text "true" or "false", since a boolean
                // concatenated to a String gives its literal name.
                req = "103|";
                req+=tran_id_tag+"|";
                req+=tran_id_producto+"|";
                req+=tran_odometro+"|";
                req+=tran_especie+"|";
                req+=tran_cantidad+"|";
                req+=tran_nip+"|";
                req+=tran_referencia+"|";
                req+=id_chofer+"|";
                req+=tran_nip_chofer+"|";
                req+=tran_bomba+"|";
                req+=par_capacidad_tanque+"|";
                req+=par_inventario_producto+"|";
                req+=CGlobals.usuario+"|";
                // The whole pipe-delimited string, user included, is replaced by its encrypted
                // form before sending.
                req=cifrar(req);
                insertar_comando(req);
                break;

            case "factura_ticket":
                id_venta=getIntent().getIntExtra("id_venta",0);
                id_isla=getIntent().getIntExtra("id_isla",0);
                conceptos_id=getIntent().getStringExtra("conceptos_id");
                conceptos_cantidades=getIntent().getStringExtra("conceptos_cantidades");
                conceptos_montos=getIntent().getStringExtra("conceptos_montos");
                forma_pago=getIntent().getStringExtra("forma_pago");
                banco=getIntent().getStringExtra("banco");
                cuenta=getIntent().getStringExtra("cuenta");
                id_turno=getIntent().getIntExtra("id_turno",0);
                uso_cfdi=getIntent().getStringExtra("uso_cfdi");
                id_cliente=getIntent().getIntExtra("id_cliente",0);
                id_empresa_reembolso=getIntent().getIntExtra("id_empresa_reembolso",0);
                transacciones=getIntent().getStringExtra("transacciones");

                // With no concept ids the amounts are cleared as well, so amounts are never sent
                // without matching ids.
                if(conceptos_id.equals("")){
                    conceptos_montos="";
                }
                req = "106|";
                req+=id_cliente+"|";
                req+=forma_pago+"|";
                req+=banco+"|";
                req+=cuenta+"|";
                req+=uso_cfdi+"|";
                req+=transacciones+"|";
                req+=conceptos_id+"|";
                req+=conceptos_cantidades+"|";
                req+=conceptos_montos+"|";
                req+=CGlobals.usuario+"|";
                insertar_comando(req);
                break;

            case "corte_turno":
                // Carries no data besides the command code and the user.
                req = "200|";
                req+=CGlobals.usuario+"|";
                insertar_comando(req);
                break;

            case "jarreo":
                bomba_jarreo=getIntent().getIntExtra("id_bomba",0);

                // Jarreo, autojarreo and consignacion share code 107 and differ in the letter
                // field (J, A or N); only consignacion puts a client id in the next field instead
                // of "0".
                req = "107|";
                req+= bomba_jarreo+"|";
                req+= "J|";
                req+= "0|";
                req+= CGlobals.usuario+"|";
                insertar_comando(req);
                break;

            case "autojarreo":
                bomba_jarreo=getIntent().getIntExtra("id_bomba",0);

                req = "107|";
                req+= bomba_jarreo+"|";
                req+= "A|";
                req+= "0|";
                req+= CGlobals.usuario+"|";
                insertar_comando(req);
                break;

            case "consignacion":
                bomba_jarreo=getIntent().getIntExtra("id_bomba",0);
                cliente_consignacion=getIntent().getIntExtra("id_cliente",0);
                transaccion_pemex=getIntent().getStringExtra("transaccion_pemex");

                req = "107|";
                req+= bomba_jarreo+"|";
                req+= "N|";
                req+= cliente_consignacion+"|";
                req+= CGlobals.usuario+"|";
                // The extra field comes after the user, so for this kind the user is not the last
                // field.
                req+= transaccion_pemex+"|";
                insertar_comando(req);
                break;

            case "preset":
                tran_id_producto=getIntent().getStringExtra("id_producto");
                tran_especie=getIntent().getStringExtra("especie");
                tran_cantidad=getIntent().getStringExtra("cantidad");
                tran_bomba=getIntent().getIntExtra("bomba",0);

                // The quantity is sent exactly as the string extra, with no parsing or check here.
                req = "112|";
                req+=tran_id_producto+"|";
                req+=tran_especie+"|";
                req+=tran_cantidad+"|";
                req+=tran_bomba +"|";
                req+=CGlobals.usuario+"|";
                insertar_comando(req);
                break;

            case "puntos":
                id_venta=getIntent().getIntExtra("id_venta",0);
                id_cliente=getIntent().getIntExtra("id_cliente",0);

                req = "113|";
                req+= id_cliente+"|";
                req+= id_venta+"|";
                req+= CGlobals.usuario+"|";
                insertar_comando(req);
                break;

            case "rifa":
                bomba_jarreo=getIntent().getIntExtra("id_bomba",0);

                // Uses its own code 115 with the same layout as the 107 commands and the letter D.
                req = "115|";
                req+= bomba_jarreo+"|";
                req+= "D|";
                req+= "0|";
                req+= CGlobals.usuario+"|";
                insertar_comando(req);
                break;

            case "transaccion_periferico":
                tran_id_tag=getIntent().getStringExtra("id_tag");
                tran_id_producto=getIntent().getStringExtra("id_producto");
                tran_id_cliente=getIntent().getStringExtra("par_id_cliente");
                tran_cantidad=getIntent().getStringExtra("cantidad");
                tran_nip=getIntent().getStringExtra("nip");
                tran_nip_chofer=getIntent().getStringExtra("nip_chofer");
                tran_referencia=getIntent().getStringExtra("referencia");
                tran_bomba=getIntent().getIntExtra("bomba",0);
                id_chofer=getIntent().getIntExtra("id_chofer",0);

                // The vehicle field is sent with tran_id_vehiculo's current value, and id_turno
                // with the field's current value, as neither is read from the intent in this
                // branch.
                req = "130|";
                req+= tran_id_tag+"|";
                req+= tran_id_cliente+"|";
                req+= tran_id_vehiculo+"|";
                req+= tran_id_producto+"|";
                req+= tran_cantidad+"|";
                req+= tran_nip+"|";
                req+= tran_referencia+"|";
                req+= id_chofer+"|";
                req+= tran_nip_chofer+"|";
                req+= tran_bomba+"|";
                req+= id_turno+"|";
                req+= CGlobals.usuario+"|";
                // Encrypted like "transaccion" before being sent.
                req=cifrar(req);
                insertar_comando(req);
                break;

            case "transaccion_vale":
                tran_id_producto=getIntent().getStringExtra("id_producto");
                id_cliente=getIntent().getIntExtra("id_cliente",0);
                monto_canjeado=getIntent().getDoubleExtra("monto_canjeado",0.);
                tran_bomba=getIntent().getIntExtra("bomba",0);
                tran_especie=getIntent().getStringExtra("especie");
                lista_vales=getIntent().getStringArrayListExtra("lista_vales");
                // The intent must carry "lista_vales"; a null list would throw here. Example:
                // ["A1","B2"] becomes "A1<B2<".
                for (String s : lista_vales){
                    lista_vales_s+=s+"<";
                }

                req = "142|";
                req+=tran_bomba+"|";
                req+=tran_id_producto+"|";
                req+=id_cliente+"|";
                req+=tran_especie+"|";
                req+=monto_canjeado+"|";
                req+=lista_vales_s+"|";
                req+=CGlobals.usuario+"|";
                insertar_comando(req);
                break;
        }

    }

    //Crea una cadena cifrada
    private String cifrar(String cadena){
        // dato_entrada keeps the plain input; the other three strings hold the successive stages.
        String dato_cod="";
        String dato_crc="";
        String dato_ale="";
        String dato_entrada = cadena;
        Random ale = new Random();
        CXXTEA xxtea = new CXXTEA();
        CCrc32 crc32 = new CCrc32();

        //Le agrega a los datos el código de cada aplicacion al final y a partir de ahi calcula CRC
        dato_cod = dato_entrada+"##"+CGlobals.crc_codigo;
        dato_crc = dato_entrada+"=="+crc32.Calcula(dato_cod);

        //Agrega un numero aleatorio al inicio de la cadena
        //Agrega un numero aleatorio cada 4 caracteres
        dato_ale = String.valueOf(ale.nextInt(9));
        // Example: dato_crc "abcdefgh" with random digits 3, 5, 1 gives "3abcd5efgh1": one digit
        // in front and one after every fourth character, including after the last group when the
        // length is a multiple of 4; nextInt(9) yields digits 0 to 8.
        for(int i =0; i < dato_crc.length();i++){
            dato_ale += dato_crc.substring(i,i+1);
            if((i+1)%4 ==0){
                dato_ale += ale.nextInt(9);
            }
        }
        //Este comando es para cifrar xxTEA
        xxtea.dato_entrada = dato_ale;
        xxtea.key = CGlobals.xxtea_llave;
        // A return value of 0 means success; otherwise the empty string is returned and
        // insertar_comando still sends it as "req".
        if (xxtea.Encrypt()==0) {
            return xxtea.dato_salida;
        }else {
            return "";
        }
    }

    /**
     * Volley runs the request asynchronously and delivers the listener callbacks on the main
     * thread, so onCreate returns before any answer and the handlers can show Toasts and start
     * components directly.
     */
    private void insertar_comando(final String request){
        //Solicitamos una respuesta en formato String
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url+"insertar_comando.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                //obtenemos el JSON que retorna la API
                try {
                    //El Json obtenido contiene los campos "estatus", "respuesta" y "estatus_mensaje"

                    JSONObject j = new JSONObject(response);

                    //Guardamos en esta variable el valor de la respuesta codificada
                    final int codigo = j.getInt("estatus");

                    // 0=exitoso
                    if (codigo == 0) {
                        // respuesta must be numeric text; Integer.valueOf turns it into the
                        // sequence number handed to BackGroundService.
                        String secuencia=j.getString("respuesta");
                        int id_secuencia = Integer.valueOf(secuencia);

                        // Only a venta can end without the service, and that happens only when
                        // imprime_ticket is non-zero.
                        if (origen.equals("venta")){
                            if (imprime_ticket==0){
                                Intent intent = new Intent(Proceso.this, BackGroundService.class);
                                intent.putExtra("secuencia",id_secuencia);
                                intent.putExtra("tipo",origen);
                                intent.putExtra("id_tag",tran_id_tag);
                                startService(intent);
                            }else{
                                // Returns to Principal and closes this activity; in the service
                                // paths the activity is left open.
                                Intent intent = new Intent(getApplicationContext(),Principal.class);
                                startActivity(intent);
                                finish();
                            }
                        }else if (origen.equals("transaccion_vale")){
                            // Same as the default path but without "id_tag".
                            Intent intent = new Intent(Proceso.this, BackGroundService.class);
                            intent.putExtra("secuencia",id_secuencia);
                            intent.putExtra("tipo",origen);
                            startService(intent);
                        }else{
                            // Covers every remaining kind; tran_id_tag is empty unless the kind
                            // read "id_tag" from its intent.
                            Intent intent = new Intent(Proceso.this, BackGroundService.class);
                            intent.putExtra("secuencia",id_secuencia);
                            intent.putExtra("tipo",origen);
                            intent.putExtra("id_tag",tran_id_tag);
                            startService(intent);
                        }

                    } else {
                        // Any non-zero estatus is treated as a failure and only the server's
                        // message is shown; nothing is retried.
                        Toast.makeText(Proceso.this, j.getString("estatus_mensaje"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {

                    //Si no se puede hacer la conversion porque la respuesta no es un JSONObject
                    e.printStackTrace();
                    // Reached when the body is not a JSON object or lacks "estatus", "respuesta"
                    // or "estatus_mensaje" when they are read.
                    Toast.makeText(Proceso.this, "Respuesta no valida del servidor", Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            //Si hay algún error por parte del request HTTP se muestra el error en un Toast
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network, timeout and HTTP errors end here; the command is not resent.
                Toast.makeText(Proceso.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }){
            //Modificamos los parametros enviados a la API
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these as form-encoded POST fields.
                Map<String, String> parametros = new HashMap<String, String>();

                //Enviamos la cadena del comando a ejecutar
                parametros.put("req",request);

                //Mandar identificador de aplicacion
                parametros.put("id_aplicacion", String.valueOf(CGlobals.id_aplicacion));
                // Both identifiers are sent with every command, whichever origin built it.
                parametros.put("identificador", String.valueOf(CGlobals.identificador));

                return parametros;
            }
        };
        // The queue comes from Servidor.cola; adding the request is what starts it.
        RequestQueue requestQueue = Servidor.cola(this);
        requestQueue.add(stringRequest);
    }
}
