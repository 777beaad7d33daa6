/*
 * Shows a summary of the vehicle and its available amount, built from values passed in by the
 * previous screen, and then sends the user on to the next step. onCreate copies each Intent extra
 * into a field, and cargar_datos reads those fields to fill the TextViews. The fields are the
 * state shared with the button handlers, which run only after the screen is displayed. aceptar
 * forwards the same values to the drivers screen or the pumps screen, depending on
 * cuantos_choferes. cancelar returns to Principal, and both handlers finish this activity.
 */
package com.example.mysql;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Datos extends AppCompatActivity {

    /**
     * These defaults only hold until onCreate runs; getStringExtra returns null for an absent key,
     * so any of these String fields can be null afterwards rather than "".
     */
    String par_odometro = "";
    String par_nip = "";
    String par_referencia = "";
    String par_fijo_control = "";
    String par_fijo_cantidad = "";
    String par_producto_control = "";
    String par_producto_id = "";
    String par_monto_max = "";
    String par_volumen_max = "";
    String par_descripcion = "";
    String par_marca = "";
    String par_modelo = "";
    String par_placa = "";
    String par_numero_economico = "";
    String par_saldo = "";
    String id_tag = "";
    /**
     * For the int and double fields, onCreate passes 0 as the fallback, so a missing extra reads
     * the same as an explicit zero.
     */
    int par_id_cliente  = 0;
    int par_periferico_control = 0;
    int par_capacidad_tanque = 0;
    int res_original = 0;
    int par_solo_periferico = 0;
    int cuantos_choferes = 0;
    double par_inventario_producto_uno = 0;
    double par_inventario_producto_dos = 0;
    double par_inventario_producto_tres = 0;
    int par_vencimiento = 0;
    String par_vencimiento_fecha = "";
    double par_vencimiento_monto = 0;
    double par_vencimiento_volumen = 0;

    /**
     * Set to true by cargar_datos only when at least one per-product inventory is positive, then
     * forwarded by aceptar; it is computed in onCreate, so it is ready before any button click.
     */
    boolean par_inventario_producto = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datos);
        //cambiamos la orientación de la activity
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        par_odometro=getIntent().getStringExtra("par_odometro");
        par_nip=getIntent().getStringExtra("par_nip");
        par_referencia=getIntent().getStringExtra("par_referencia");
        par_fijo_control=getIntent().getStringExtra("par_fijo_control");
        par_fijo_cantidad=getIntent().getStringExtra("par_fijo_cantidad");
        par_producto_control=getIntent().getStringExtra("par_producto_control");
        par_producto_id=getIntent().getStringExtra("par_producto_id");
        par_monto_max=getIntent().getStringExtra("par_monto_max");
        par_volumen_max=getIntent().getStringExtra("par_volumen_max");
        par_descripcion=getIntent().getStringExtra("par_descripcion");
        par_marca=getIntent().getStringExtra("par_marca");
        par_modelo=getIntent().getStringExtra("par_modelo");
        par_placa=getIntent().getStringExtra("par_placa");
        par_numero_economico=getIntent().getStringExtra("par_numero_economico");
        par_saldo=getIntent().getStringExtra("par_saldo");
        id_tag=getIntent().getStringExtra("id_tag");
        par_id_cliente=getIntent().getIntExtra("par_id_cliente",0);
        cuantos_choferes=getIntent().getIntExtra("cuantos_choferes",0);
        par_periferico_control=getIntent().getIntExtra("par_periferico_control",0);
        par_capacidad_tanque=getIntent().getIntExtra("par_capacidad_tanque",0);
        par_solo_periferico=getIntent().getIntExtra("par_solo_periferico",0);
        res_original=getIntent().getIntExtra("res_original",0);
        // inventario por producto
        par_inventario_producto_uno=getIntent().getDoubleExtra("par_inventario_producto_uno",0);
        par_inventario_producto_dos=getIntent().getDoubleExtra("par_inventario_producto_dos",0);
        par_inventario_producto_tres=getIntent().getDoubleExtra("par_inventario_producto_tres",0);
        //Estos son los datos de los vencimientos
        par_vencimiento = getIntent().getIntExtra("par_vencimiento",0);
        par_vencimiento_fecha = getIntent().getStringExtra("par_vencimiento_fecha");
        par_vencimiento_monto = getIntent().getDoubleExtra("par_vencimiento_monto",0);
        par_vencimiento_volumen = getIntent().getDoubleExtra("par_vencimiento_volumen",0);


        // Runs last because it reads the fields assigned above.
        cargar_datos();

    }

    /**
     * Picks one of three displays for the available amount: a fixed quantity when par_vencimiento
     * is 1, otherwise per-product inventories if any is positive, otherwise par_monto_max. The
     * vehicle text fields are filled in every case.
     */
    private void cargar_datos(){



        TextView textMarca = findViewById(R.id.txtMarca);
        TextView textModelo = findViewById(R.id.txtModelo);
        TextView textPlaca = findViewById(R.id.txtPlaca);
        TextView textEconomico = findViewById(R.id.txtEcomomico);
        TextView textDisponible = findViewById(R.id.txtSaldo);
        // inventario por producto
        TextView textDisponible_prod_uno = findViewById(R.id.txtSaldo2);
        TextView textDisponible_prod_dos = findViewById(R.id.txtSaldo3);
        TextView textDisponible_prod_tres = findViewById(R.id.txtSaldo4);

        // In this branch par_fijo_control "1" formats with three decimals and "2" with two. For
        // example, "1234.5" becomes "1,234.500" or "1,234.50". Any other value leaves txtSaldo
        // unchanged. Double.valueOf throws NumberFormatException if par_fijo_cantidad is not
        // numeric.
        if(par_vencimiento == 1){
            if(par_fijo_control.equals("1")){
                String disponible= String.format("%,.3f", Double.valueOf(par_fijo_cantidad));
                textDisponible.setText(disponible);
            }
            if(par_fijo_control.equals("2")){
                String disponible= String.format("%,.2f", Double.valueOf(par_fijo_cantidad));
                textDisponible.setText(disponible);
            }
        }else{

            // inventario por producto se agrega la validación de los productos
            if(!(par_inventario_producto_uno <= 0 && par_inventario_producto_dos <= 0 && par_inventario_producto_tres <= 0)){
                if(par_inventario_producto_uno > 0){
                    String disponible= String.format("%,.2f", Double.valueOf(par_inventario_producto_uno));
                    textDisponible_prod_uno.setText(String.valueOf(disponible));
                    par_inventario_producto = true;
                }
                if(par_inventario_producto_dos > 0){
                    String disponible= String.format("%,.2f", Double.valueOf(par_inventario_producto_dos));
                    textDisponible_prod_dos.setText(String.valueOf(disponible));
                    par_inventario_producto = true;
                }
                if(par_inventario_producto_tres > 0){
                    String disponible= String.format("%,.2f", Double.valueOf(par_inventario_producto_tres));
                    textDisponible_prod_tres.setText(String.valueOf(disponible));
                    par_inventario_producto = true;
                }

            }else{
                // Reached only when all three inventories are 0 or less. A par_monto_max of "2500"
                // shows as "2,500.00", with separators taken from the device's default locale.
                String disponible= String.format("%,.2f", Double.valueOf(par_monto_max));
                textDisponible.setText(String.valueOf(disponible));
            }

        }
        // Shown regardless of which branch above filled the amount.
        textMarca.setText(par_marca);
        textModelo.setText(par_modelo);
        textPlaca.setText(par_placa);
        textEconomico.setText(par_numero_economico);

    }

    /**
     * Starts a new Principal instead of going back, and finish removes this screen so Back does
     * not return to it.
     */
    public void cancelar(View view){
        //regresamos a la activity principal
        Intent principal = new Intent(getApplicationContext(), Principal.class);
            startActivity(principal);
            finish();
    }

    /**
     * Both branches send the same set of extras, so the next screen gets the same data whichever
     * route is taken. Only the target screen depends on whether the client has associated drivers.
     */
    public void aceptar(View view){

        if(cuantos_choferes>0){
            //si tiene choferes asociados lo mandamos a la pantalla de choferes

            Intent choferes = new Intent(getApplicationContext(), obtner_choferes.class);
            choferes.putExtra("par_odometro",par_odometro);
            choferes.putExtra("par_nip",par_nip);
            choferes.putExtra("par_referencia",par_referencia);
            choferes.putExtra("par_fijo_control",par_fijo_control);
            choferes.putExtra("par_fijo_cantidad",par_fijo_cantidad);
            choferes.putExtra("par_producto_control",par_producto_control);
            choferes.putExtra("par_producto_id",par_producto_id);
            choferes.putExtra("par_monto_max",par_monto_max);
            choferes.putExtra("par_volumen_max",par_volumen_max);
            // Tells the receiving screen that it was reached through the transaction flow.
            choferes.putExtra("origen","transaccion");
            choferes.putExtra("id_tag",id_tag);
            choferes.putExtra("par_id_cliente",par_id_cliente);
            choferes.putExtra("par_periferico_control",par_periferico_control);
            choferes.putExtra("par_capacidad_tanque",par_capacidad_tanque);
            choferes.putExtra("par_solo_periferico",par_solo_periferico);
            choferes.putExtra("res_original",res_original);
            choferes.putExtra("par_inventario_producto_uno",par_inventario_producto_uno);
            choferes.putExtra("par_inventario_producto_dos",par_inventario_producto_dos);
            choferes.putExtra("par_inventario_producto_tres",par_inventario_producto_tres);
            // Sent as a boolean extra; its value depends on cargar_datos having already run during
            // onCreate.
            choferes.putExtra("par_inventario_producto",par_inventario_producto);



            startActivity(choferes);
            // finish keeps this screen off the back stack once the user has moved on.
            finish();



        }else{


            //sin choferes pasamos directo a la pantalla de bombas
            Intent bombas = new Intent(getApplicationContext(), com.example.mysql.bombas.class);
            bombas.putExtra("par_odometro",par_odometro);
            bombas.putExtra("par_nip",par_nip);
            bombas.putExtra("par_referencia",par_referencia);
            bombas.putExtra("par_fijo_control",par_fijo_control);
            bombas.putExtra("par_fijo_cantidad",par_fijo_cantidad);
            bombas.putExtra("par_producto_control",par_producto_control);
            bombas.putExtra("par_producto_id",par_producto_id);
            bombas.putExtra("par_monto_max",par_monto_max);
            bombas.putExtra("par_volumen_max",par_volumen_max);
            bombas.putExtra("origen","transaccion");
            bombas.putExtra("id_tag",id_tag);
            bombas.putExtra("par_id_cliente",par_id_cliente);
            bombas.putExtra("par_periferico_control",par_periferico_control);
            bombas.putExtra("par_capacidad_tanque",par_capacidad_tanque);
            bombas.putExtra("par_solo_periferico",par_solo_periferico);
            bombas.putExtra("res_original",res_original);
            bombas.putExtra("par_inventario_producto_uno",par_inventario_producto_uno);
            bombas.putExtra("par_inventario_producto_dos",par_inventario_producto_dos);
            bombas.putExtra("par_inventario_producto_tres",par_inventario_producto_tres);
            bombas.putExtra("par_inventario_producto",par_inventario_producto);

            startActivity(bombas);
            // As in the drivers branch, this screen is closed after the next one starts.
            finish();

        }

    }

}
