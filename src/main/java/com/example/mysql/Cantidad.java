/*
 * Numeric keypad screen where the user enters a quantity of one product, checks it against the
 * stock passed in, and adds it as a Concepto to the shared CGlobals.conceptos list. onCreate reads
 * the product, location and pass-through values from the Intent, refuses a product that is already
 * in the list, and wires up the keys. onClick treats each button's label as a command and builds
 * the entry in the lblCantidad text. The origen extra decides which screen opens next: venta,
 * factura or factura_ticket, or referencia for transaccion_periferico, which also receives the
 * par_ values unchanged.
 */
package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Cantidad extends AppCompatActivity implements View.OnClickListener{

	/**
	 * onClick identifies keys by their label text, not by these fields. The fields are used only
	 * in onCreate, to attach listeners and to show or hide btnp.
	 */
	Button btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9,btnOK,btnC,btnp;
	
	TextView cantidad;
	
	int id_producto = 0;
	String nombre_producto = "";
	
	double precio = 0;
	/**
	 * Stock ceiling for the entry, compared with the decimal quantity on Aceptar. With existencia
	 * 3, an entry of 2.5 passes and 3.5 is refused.
	 */
	int existencia = 0;
	int id_isla = 0;
	
	int id_turno = 0;
	
	String origen = "";
	
	int id_cliente = 0;
	int id_bomba = 0;
	
	String unidad = "";
	
	/**
	 * The par_ values are not used on this screen. They are read from the Intent and handed on to
	 * referencia when origen is transaccion_periferico.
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
	String par_id_cliente = "";

	String especie = "";
	String id_tag = "";
	int id_chofer = 0;
	int odometro = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cantidad);

		getSupportActionBar().hide();
			
		id_producto = getIntent().getIntExtra("id_producto", 0);
		nombre_producto = getIntent().getStringExtra("nombre_producto");
		precio = getIntent().getDoubleExtra("precio_producto", 0);
		existencia = getIntent().getIntExtra("existencia_producto", 0);
		id_isla = getIntent().getIntExtra("id_isla", 0);
		id_turno = getIntent().getIntExtra("id_turno", 0);
		origen = getIntent().getStringExtra("origen");
		id_cliente = getIntent().getIntExtra("id_cliente", 0);
		id_bomba = getIntent().getIntExtra("id_bomba", 0);
		unidad = getIntent().getStringExtra("unidad");

		par_odometro = getIntent().getStringExtra("par_odometro");
		par_nip = getIntent().getStringExtra("par_nip");
		par_referencia = getIntent().getStringExtra("par_referencia");
		par_fijo_control = getIntent().getStringExtra("par_fijo_control");
		par_fijo_cantidad = getIntent().getStringExtra("par_fijo_cantidad");
		par_producto_control = getIntent().getStringExtra("par_producto_control");
		par_producto_id = getIntent().getStringExtra("par_producto_id");
		par_monto_max = getIntent().getStringExtra("par_monto_max");
		par_volumen_max = getIntent().getStringExtra("par_volumen_max");
		par_id_cliente = getIntent().getStringExtra("par_id_cliente");

		id_bomba = getIntent().getIntExtra("bomba", 0);
		especie = getIntent().getStringExtra("especie");
		id_tag = getIntent().getStringExtra("id_tag");
		id_chofer = getIntent().getIntExtra("id_chofer", 0);

		// Fall back to the client id when no client parameter was passed
		if (TextUtils.isEmpty(par_id_cliente)){par_id_cliente = String.valueOf(id_cliente);}

		// A product already in the shared list is refused: for the venta, factura and
		// factura_ticket origins the user is sent back to that screen. finish() does not end this
		// method, so the loop and the button setup below still run. Other origins go on to the
		// keypad.
		for (Concepto loop_conceptos : CGlobals.conceptos) {
			if (loop_conceptos.id_producto == id_producto){
				if (origen.equals("venta")) {
					Toast.makeText(this, "El producto ya esta en la lista", Toast.LENGTH_LONG).show();
					Intent venta = new Intent(getApplicationContext(), venta.class);
					venta.putExtra("id_bomba", id_bomba);
					startActivity(venta);
					finish();
				}
				if (origen.equals("factura")) {
					Toast.makeText(this, "El producto ya esta en la lista", Toast.LENGTH_LONG).show();
					Intent factura = new Intent(getApplicationContext(), factura.class);
					factura.putExtra("id_bomba", id_bomba);
					factura.putExtra("id_cliente", id_cliente);
					startActivity(factura);
					finish();
				}
				if (origen.equals("factura_ticket")) {
					Toast.makeText(this, "El producto ya esta en la lista", Toast.LENGTH_LONG).show();
					Intent factura = new Intent(getApplicationContext(), factura_ticket.class);
					factura.putExtra("id_bomba", id_bomba);
					factura.putExtra("id_cliente", id_cliente);
					startActivity(factura);
					finish();
				}
			}
		}
		
		
		btn0 = findViewById(R.id.btn0);
		btn1 = findViewById(R.id.btn1);
		btn2 = findViewById(R.id.btn2);
		btn3 = findViewById(R.id.btn3);
		btn4 = findViewById(R.id.btn4);
		btn5 = findViewById(R.id.btn5);
		btn6 = findViewById(R.id.btn6);
		btn7 = findViewById(R.id.btn7);
		btn8 = findViewById(R.id.btn8);
		btn9 = findViewById(R.id.btn9);
		
		btnOK = findViewById(R.id.btnOK);
		btnC = findViewById(R.id.btnC);
		btnp = findViewById(R.id.btnp);
		
		// The decimal point key is hidden and gets no listener unless the unit is LTR or K62, so
		// quantities in any other unit can only be whole numbers.
		btnp.setVisibility(View.INVISIBLE);
		
		if (unidad.equals("LTR")||unidad.equals("K62")) {
			btnp.setVisibility(View.VISIBLE);
			btnp.setOnClickListener(this);
		}
		
		btn0.setOnClickListener(this);
		btn1.setOnClickListener(this);    
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);    
		btn7.setOnClickListener(this);
		btn8.setOnClickListener(this);
		btn9.setOnClickListener(this);
		
		btnOK.setOnClickListener(this);
		btnC.setOnClickListener(this);
		
    }
	
	public void onClick(View v) {
        
        // Each key is recognised by its displayed label, so changing a button's text in the layout
        // changes what it does. A label that matches no case falls to default and is ignored.
        Button btnSeleccionado = findViewById(v.getId());

		String opc = btnSeleccionado.getText().toString();

		cantidad = findViewById(R.id.lblCantidad);
		
		String cadena = cantidad.getText().toString();

		// Entry stops at 9 characters; once full, only keys labelled "C" or "Aceptar" get past
		// this check.
		if (cadena.length()>= 9 && !opc.equals("C") && !opc.equals("Aceptar")){
			
		} 
		else {
			// The display shows 0 when empty, so 0 is treated as an empty entry and the next digit
			// replaces it instead of appending: 0 then 7 shows 7, not 07.
			if (cadena.equals("0")) cadena = "";
			
			switch (opc) {
				case "0":
					// A zero typed into an empty entry is dropped, which keeps leading zeros out.
					// After a point it is kept, so . then 0 gives .0.
					if (cadena!=""){
						cadena = cadena + "0";
						cantidad.setText(cadena);
					}
					
					break;
				case "1":
					cadena = cadena + "1";
					cantidad.setText(cadena);
					break;

				case "2":
					cadena = cadena + "2";
					cantidad.setText(cadena);
					break;
				case "3":
					cadena = cadena + "3";
					cantidad.setText(cadena);
					break;
				case "4":
					cadena = cadena + "4";
					cantidad.setText(cadena);
					break;
				case "5":
					cadena = cadena + "5";
					cantidad.setText(cadena);
					break;
				case "6":
					cadena = cadena + "6";
					cantidad.setText(cadena);
					break;
				case "7":
					cadena = cadena + "7";
					cantidad.setText(cadena);
					break;
				case "8":
					cadena = cadena + "8";
					cantidad.setText(cadena);
					break;
				case "9":
					cadena = cadena + "9";
					cantidad.setText(cadena);
					break;
				case ".":
					// Only one decimal point is allowed
					if (!cadena.contains(".")) {
						cadena = cadena + ".";
						cantidad.setText(cadena);
					}
					break;
				case "C":
					cantidad.setText("0");
					break;
				case "Aceptar":
					// After the reset above, an untouched display arrives here as an empty string.
					// A lone point is also refused because Double.valueOf cannot parse it.
					if (cadena.equals("0") || cadena.equals("")|| cadena.equals(".")){
						Toast.makeText(this, "Ingresa cantidad", Toast.LENGTH_SHORT).show();
					} else {
						// The text holds only digits and at most one point, for example 12.5, so
						// it parses directly. The keypad offers no sign or exponent.
						double cantidad_seleccionada = Double.valueOf(cadena);
						
						// For venta, factura and factura_ticket, the user is returned to the
						// calling screen, and break leaves the switch before any item is added.
						// For any other origin the check has no effect and the item is still
						// added.
						if (cantidad_seleccionada > existencia){
							if (origen.equals("venta")) {
								Toast.makeText(this, "Sin existencia", Toast.LENGTH_SHORT).show();
								Intent venta = new Intent(getApplicationContext(), venta.class);
								venta.putExtra("id_bomba", id_bomba);
								startActivity(venta);
								finish();
								break;
							}

							if (origen.equals("factura")) {
								Toast.makeText(this, "Sin existencia", Toast.LENGTH_SHORT).show();
								Intent factura = new Intent(getApplicationContext(), factura.class);
								factura.putExtra("id_cliente", id_cliente);
								factura.putExtra("id_bomba", id_bomba);
								startActivity(factura);
								finish();
								break;
							}

							if (origen.equals("factura_ticket")) {
								Toast.makeText(this, "Sin existencia", Toast.LENGTH_SHORT).show();
								Intent factura = new Intent(getApplicationContext(), factura_ticket.class);
								factura.putExtra("id_cliente", id_cliente);
								factura.putExtra("id_bomba", id_bomba);
								startActivity(factura);
								finish();
								break;
							}							
						}
						
						// The line item takes the unit price from the Intent and stores pump 0 and
						// class 0. monto is price times quantity, so a price of 20.0 with 2.5
						// entered gives 50.0.
						Concepto concepto = new Concepto();
						concepto.id_venta = 0;
						concepto.cantidad = cantidad_seleccionada;
						concepto.precio = precio;
						concepto.clase = 0;
						concepto.producto = nombre_producto;
						concepto.id_producto = id_producto;
						concepto.id_bomba = 0;
						concepto.id_isla = id_isla;
						concepto.id_turno = id_turno;
						concepto.monto = precio * cantidad_seleccionada;
						// Appending to the shared list is what makes the duplicate check in
						// onCreate refuse this product on a later visit.
						CGlobals.conceptos.add(concepto);

						if (origen.equals("venta")) {
							Intent venta = new Intent(getApplicationContext(), venta.class);
							venta.putExtra("id_bomba", id_bomba);
							startActivity(venta);
							finish();
						}

						if (origen.equals("factura")) {
							Intent factura = new Intent (getApplicationContext(), factura.class);
							factura.putExtra("id_cliente", id_cliente);
							factura.putExtra("id_bomba", id_bomba);
							startActivity(factura);
							finish();
						}
						
						if (origen.equals("factura_ticket")) {
							Intent factura = new Intent (getApplicationContext(), factura_ticket.class);
							factura.putExtra("id_cliente", id_cliente);
							factura.putExtra("id_bomba", id_bomba);
							startActivity(factura);
							finish();
						}
						
						// For a peripheral transaction, the entered amount is passed on as
						// cantidad together with the unchanged par_ values, the pump, the product,
						// especie, id_tag and id_chofer. referencia receives an empty string.
						if (origen.equals("transaccion_periferico")) {
							Intent referencia = new Intent (getApplicationContext(), referencia.class);
							referencia.putExtra("par_odometro", par_odometro);
							referencia.putExtra("par_nip", par_nip);
							referencia.putExtra("par_referencia", par_referencia);
							referencia.putExtra("par_fijo_control", par_fijo_control);
							referencia.putExtra("par_fijo_cantidad", par_fijo_cantidad);
							referencia.putExtra("par_monto_max", par_monto_max);
							referencia.putExtra("par_volumen_max", par_volumen_max);
							referencia.putExtra("par_id_cliente", par_id_cliente);
							referencia.putExtra("bomba", id_bomba);
							referencia.putExtra("id_producto", id_producto);
							referencia.putExtra("especie", especie);
							referencia.putExtra("cantidad", cantidad_seleccionada);
							referencia.putExtra("odometro", odometro);
							referencia.putExtra("referencia", "");
							referencia.putExtra("id_tag", id_tag);
							referencia.putExtra("id_chofer", id_chofer);
							referencia.putExtra("origen", origen);
							startActivity(referencia);
							finish();
						}

					}
					
					break;
				default:
					break;
			}
		}
    }

	/**
	 * Returns to the screen named by origen without adding anything to the shared list. For any
	 * other origin, including transaccion_periferico, it does nothing and this screen stays open.
	 */
	public void cancelar(View view) {
		if (origen.equals("venta")) {
			Intent venta = new Intent(getApplicationContext(), venta.class);
			venta.putExtra("id_bomba", id_bomba);
			startActivity(venta);
			finish();
		}
		if (origen.equals("factura")) {
			Intent factura = new Intent (getApplicationContext(), factura.class);
			factura.putExtra("id_cliente", id_cliente);
			factura.putExtra("id_bomba", id_bomba);
			startActivity(factura);
			finish();
		}
		if (origen.equals("factura_ticket")) {
			Intent factura = new Intent (getApplicationContext(), factura_ticket.class);
			factura.putExtra("id_cliente", id_cliente);
			factura.putExtra("id_bomba", id_bomba);
			startActivity(factura);
			finish();
		}
	}

	/**
	 * Back always opens Principal and finishes this screen, whatever the origen, instead of
	 * returning to the previous activity.
	 */
	@Override
	public void onBackPressed() {
		Intent cancelar = new Intent(this, Principal.class);
		startActivity(cancelar);
		finish();
	}
}
