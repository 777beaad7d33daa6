/*
 * Lets the operator pick how a dispense is measured, then forwards every received parameter to the
 * next screen. onCreate copies the incoming extras into fields. If par_fijo_control is "1" or "2",
 * it starts odometro at once, with especie set to that same code and cantidad taken from
 * par_fijo_cantidad. Otherwise the three buttons choose the mode: volume sends especie "1" and
 * amount sends "2" to volumen. Full sends "3" to odometro, or goes straight to Proceso when origen
 * is "preset". Every path, including back and cancel, finishes this activity, so it does not stay
 * on the back stack.
 */
package com.example.mysql;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class especie extends AppCompatActivity {

    /**
     * The par_ strings are copied from the launching intent in onCreate and passed on unchanged.
     * getStringExtra returns null for a missing key, so these empty defaults are replaced by null
     * when an extra is absent.
     */
    String par_odometro="";
    String par_nip="";
    String par_referencia="";
    String par_fijo_control="";
    String par_fijo_cantidad="";
    String par_producto_control="";
    String par_producto_id="";
    String par_monto_max="";
    String par_volumen_max="";
    /**
     * bomba, extendido and id_chofer fall back to 0 when the intent does not carry them.
     */
    int bomba=0;
    String id_producto="";
    String id_tag="";
    /**
     * Read only on the full-tank path, where a value of 1 selects the larger cantidad.
     */
    int extendido=0;
    int id_chofer=0;
    String origen="";
    /**
     * The peripheral, tank-capacity and three inventory values are never used in this activity.
     * They are only copied into the intent of whichever screen starts next.
     */
    int par_periferico_control = 0, par_capacidad_tanque = 0;
    double par_inventario_producto_uno = 0, par_inventario_producto_dos = 0, par_inventario_producto_tres = 0;
    /**
     * Besides being forwarded, this flag hides the amount button in onCreate.
     */
    boolean par_inventario_producto = false;

    /**
     * The three mode buttons. Each one's listener builds its own intent from the fields filled in
     * onCreate.
     */
    Button btnVolumen,btnMonto,btnLleno;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_especie);
        getSupportActionBar().hide();

        // Each extra is read under the same key it is later written with, so the next screen sees
        // the values exactly as received. The int and double reads default to 0, and the boolean
        // to false.
        par_odometro=getIntent().getStringExtra("par_odometro");
        par_nip=getIntent().getStringExtra("par_nip");
        par_referencia=getIntent().getStringExtra("par_referencia");
        par_fijo_control=getIntent().getStringExtra("par_fijo_control");
        par_fijo_cantidad=getIntent().getStringExtra("par_fijo_cantidad");
        par_producto_control=getIntent().getStringExtra("par_producto_control");
        par_producto_id=getIntent().getStringExtra("par_producto_id");
        par_monto_max=getIntent().getStringExtra("par_monto_max");
        par_volumen_max=getIntent().getStringExtra("par_volumen_max");
        bomba=getIntent().getIntExtra("bomba",0);
        id_producto=getIntent().getStringExtra("id_producto");
        id_tag=getIntent().getStringExtra("id_tag");
        extendido=getIntent().getIntExtra("extendido",0);
        id_chofer=getIntent().getIntExtra("id_chofer",0);
        origen=getIntent().getStringExtra("origen");
        par_periferico_control=getIntent().getIntExtra("par_periferico_control",0);
        par_capacidad_tanque=getIntent().getIntExtra("par_capacidad_tanque",0);
        par_inventario_producto_uno=getIntent().getDoubleExtra("par_inventario_producto_uno",0);
        par_inventario_producto_dos=getIntent().getDoubleExtra("par_inventario_producto_dos",0);
        par_inventario_producto_tres=getIntent().getDoubleExtra("par_inventario_producto_tres",0);
        par_inventario_producto=getIntent().getBooleanExtra("par_inventario_producto",false);

        // TextUtils.isEmpty is true for both null and "", so a caller that sends no origen ends up
        // with "1". origen is later compared with "preset" and forwarded to every screen except
        // Proceso, which always gets "preset".
        if (TextUtils.isEmpty(origen))
            origen="1";
        // Only traces the caller to standard output, which Android sends to logcat. It does not
        // affect the flow.
        System.out.println("origen de llamada::::"+origen);

        // Cantidad fija: se salta la selección y se pasa directo al odómetro
        if (par_fijo_control.equals("1")) {
            // The especie extra mirrors the fixed code and cantidad reuses par_fijo_cantidad, so
            // the odometer screen gets the preset quantity without the user choosing a mode.
            Intent odometro = new Intent(getApplicationContext(), odometro.class);
            odometro.putExtra("par_odometro",par_odometro);
            odometro.putExtra("par_nip",par_nip);
            odometro.putExtra("par_referencia",par_referencia);
            odometro.putExtra("par_fijo_control",par_fijo_control);
            odometro.putExtra("par_fijo_cantidad",par_fijo_cantidad);
            odometro.putExtra("par_producto_control",par_producto_control);
            odometro.putExtra("par_producto_id",par_producto_id);
            odometro.putExtra("par_monto_max",par_monto_max);
            odometro.putExtra("par_volumen_max",par_volumen_max);
            odometro.putExtra("bomba",bomba);
            odometro.putExtra("id_producto",id_producto);
            odometro.putExtra("especie","1");
            odometro.putExtra("cantidad",par_fijo_cantidad);
            odometro.putExtra("id_tag",id_tag);
            odometro.putExtra("id_chofer",id_chofer);
            odometro.putExtra("par_periferico_control",par_periferico_control);
            odometro.putExtra("par_capacidad_tanque",par_capacidad_tanque);
            odometro.putExtra("origen",origen);
            odometro.putExtra("par_inventario_producto_uno",par_inventario_producto_uno);
            odometro.putExtra("par_inventario_producto_dos",par_inventario_producto_dos);
            odometro.putExtra("par_inventario_producto_tres",par_inventario_producto_tres);
            odometro.putExtra("par_inventario_producto",par_inventario_producto);
            startActivity(odometro);
            finish();
        }
        // Same hand-off as the "1" case, differing only in especie "2". Any other value, such as
        // "0", matches neither branch and leaves the buttons for a manual choice.
        if (par_fijo_control.equals("2")) {
            Intent odometro = new Intent(getApplicationContext(), odometro.class);
            odometro.putExtra("par_odometro",par_odometro);
            odometro.putExtra("par_nip",par_nip);
            odometro.putExtra("par_referencia",par_referencia);
            odometro.putExtra("par_fijo_control",par_fijo_control);
            odometro.putExtra("par_fijo_cantidad",par_fijo_cantidad);
            odometro.putExtra("par_producto_control",par_producto_control);
            odometro.putExtra("par_producto_id",par_producto_id);
            odometro.putExtra("par_monto_max",par_monto_max);
            odometro.putExtra("par_volumen_max",par_volumen_max);
            odometro.putExtra("bomba",bomba);
            odometro.putExtra("id_producto",id_producto);
            odometro.putExtra("especie","2");
            odometro.putExtra("cantidad",par_fijo_cantidad);
            odometro.putExtra("id_tag",id_tag);
            odometro.putExtra("id_chofer",id_chofer);
            odometro.putExtra("par_periferico_control",par_periferico_control);
            odometro.putExtra("par_capacidad_tanque",par_capacidad_tanque);
            odometro.putExtra("origen",origen);
            odometro.putExtra("par_inventario_producto_uno",par_inventario_producto_uno);
            odometro.putExtra("par_inventario_producto_dos",par_inventario_producto_dos);
            odometro.putExtra("par_inventario_producto_tres",par_inventario_producto_tres);
            odometro.putExtra("par_inventario_producto",par_inventario_producto);
            startActivity(odometro);
            finish();
        }

        btnVolumen= findViewById(R.id.btnVolumen);
        btnMonto= findViewById(R.id.btnMonto);
        btnLleno= findViewById(R.id.btnLleno);

        // With inventory control on, only volume and full remain selectable. INVISIBLE keeps the
        // button's space in the layout, and a hidden view receives no taps, so its listener cannot
        // fire.
        if (par_inventario_producto)
            btnMonto.setVisibility(View.INVISIBLE);

        btnVolumen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Volume and amount both open volumen and differ only in especie: "1" here, "2"
                // for the amount button. Neither sends a cantidad.
                Intent volumen = new Intent(getApplicationContext(), volumen.class);
                volumen.putExtra("par_odometro",par_odometro);
                volumen.putExtra("par_nip",par_nip);
                volumen.putExtra("par_referencia",par_referencia);
                volumen.putExtra("par_fijo_control",par_fijo_control);
                volumen.putExtra("par_fijo_cantidad",par_fijo_cantidad);
                volumen.putExtra("par_producto_control",par_producto_control);
                volumen.putExtra("par_producto_id",par_producto_id);
                volumen.putExtra("par_monto_max",par_monto_max);
                volumen.putExtra("par_volumen_max",par_volumen_max);
                volumen.putExtra("bomba",bomba);
                volumen.putExtra("id_producto",id_producto);
                volumen.putExtra("id_tag",id_tag);
                volumen.putExtra("especie","1");
                volumen.putExtra("id_chofer",id_chofer);
                volumen.putExtra("origen",origen);
                volumen.putExtra("par_periferico_control",par_periferico_control);
                volumen.putExtra("par_capacidad_tanque",par_capacidad_tanque);
                volumen.putExtra("par_inventario_producto_uno",par_inventario_producto_uno);
                volumen.putExtra("par_inventario_producto_dos",par_inventario_producto_dos);
                volumen.putExtra("par_inventario_producto_tres",par_inventario_producto_tres);
                volumen.putExtra("par_inventario_producto",par_inventario_producto);
                startActivity(volumen);
                finish();
            }
        });

        btnMonto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same extras as the volume button except especie "2". The variable keeps the name
                // volumen even though it serves the amount option.
                Intent volumen = new Intent(getApplicationContext(), volumen.class);
                volumen.putExtra("par_odometro",par_odometro);
                volumen.putExtra("par_nip",par_nip);
                volumen.putExtra("par_referencia",par_referencia);
                volumen.putExtra("par_fijo_control",par_fijo_control);
                volumen.putExtra("par_fijo_cantidad",par_fijo_cantidad);
                volumen.putExtra("par_producto_control",par_producto_control);
                volumen.putExtra("par_producto_id",par_producto_id);
                volumen.putExtra("par_monto_max",par_monto_max);
                volumen.putExtra("par_volumen_max",par_volumen_max);
                volumen.putExtra("bomba",bomba);
                volumen.putExtra("id_producto",id_producto);
                volumen.putExtra("id_tag",id_tag);
                volumen.putExtra("especie","2");
                volumen.putExtra("id_chofer",id_chofer);
                volumen.putExtra("origen",origen);
                volumen.putExtra("par_periferico_control",par_periferico_control);
                volumen.putExtra("par_capacidad_tanque",par_capacidad_tanque);
                volumen.putExtra("par_inventario_producto_uno",par_inventario_producto_uno);
                volumen.putExtra("par_inventario_producto_dos",par_inventario_producto_dos);
                volumen.putExtra("par_inventario_producto_tres",par_inventario_producto_tres);
                volumen.putExtra("par_inventario_producto",par_inventario_producto);
                startActivity(volumen);
                finish();
            }
        });

        btnLleno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=null;
                // A preset origin skips the odometer and goes straight to Proceso with a fixed
                // cantidad of "400". Only bomba, product, chofer and inventory values go along;
                // the par_ limits, nip, reference, tag and peripheral extras are not sent on this
                // path.
                if(origen.equals("preset")){
                    intent = new Intent(getApplicationContext(), Proceso.class);
                    intent.putExtra("bomba",bomba);
                    intent.putExtra("id_producto",id_producto);
                    intent.putExtra("especie","1");
                    intent.putExtra("cantidad","400");
                    intent.putExtra("origen","preset");
                    intent.putExtra("id_chofer",id_chofer);
                    intent.putExtra("par_inventario_producto_uno",par_inventario_producto_uno);
            intent.putExtra("par_inventario_producto_dos",par_inventario_producto_dos);
            intent.putExtra("par_inventario_producto_tres",par_inventario_producto_tres);
            intent.putExtra("par_inventario_producto",par_inventario_producto);
                }else{
                    // Any other origin, including the default "1", goes to odometro with especie
                    // "3" and the same extras as the fixed-quantity paths.
                    intent = new Intent(getApplicationContext(), odometro.class);
                    intent.putExtra("par_odometro",par_odometro);
                    intent.putExtra("par_nip",par_nip);
                    intent.putExtra("par_referencia",par_referencia);
                    intent.putExtra("par_fijo_control",par_fijo_control);
                    intent.putExtra("par_fijo_cantidad",par_fijo_cantidad);
                    intent.putExtra("par_producto_control",par_producto_control);
                    intent.putExtra("par_producto_id",par_producto_id);
                    intent.putExtra("par_monto_max",par_monto_max);
                    intent.putExtra("par_volumen_max",par_volumen_max);
                    intent.putExtra("bomba",bomba);
                    intent.putExtra("id_producto",id_producto);
                    intent.putExtra("id_tag",id_tag);
                    intent.putExtra("id_chofer",id_chofer);
                    intent.putExtra("especie","3");
                    intent.putExtra("origen",origen);
                    intent.putExtra("par_inventario_producto_uno",par_inventario_producto_uno);
                    intent.putExtra("par_inventario_producto_dos",par_inventario_producto_dos);
                    intent.putExtra("par_inventario_producto_tres",par_inventario_producto_tres);
                    intent.putExtra("par_inventario_producto",par_inventario_producto);
                    // The full-tank quantity depends only on extendido: 1 gives "9999", while 0 or
                    // any other value gives "999". For example, extendido 2 still yields "999".
                    if (extendido==1)
                        intent.putExtra("cantidad","9999");
                    else
                        intent.putExtra("cantidad","999");
                    intent.putExtra("par_periferico_control",par_periferico_control);
                intent.putExtra("par_capacidad_tanque",par_capacidad_tanque);

                }

                // intent is assigned in both branches above, so it is never null here.
                startActivity(intent);
                finish();
            }
        });
    }
    /**
     * Has the single View parameter that a layout click handler needs. It starts Principal and
     * finishes this screen, so nothing selected here is passed on.
     */
    public void cancelar(View vista){
        Intent principal = new Intent(getApplicationContext(),Principal.class);
        startActivity(principal);
        finish();
    }

    /**
     * Back does not return to whatever launched this screen. Like cancelar, it starts a new
     * Principal and finishes this activity.
     */
    @Override
    public void onBackPressed() {
        // Al presionar "Atrás" se regresa a la pantalla principal.
        Intent cancelar = new Intent(this, Principal.class);
        startActivity(cancelar);
        finish();
    }
}
