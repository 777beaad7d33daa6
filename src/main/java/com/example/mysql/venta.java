/*
 * Sale screen that lists the concepts held in CGlobals.conceptos as a table, totals their amounts
 * and, on accept, packs their ids and quantities into intent extras for the asignar screen.
 * onCreate reads id_bomba and consignacion from the intent and builds the table with
 * cargar_conceptos. That call also sets monto_total, may hide the fuel button and may replace
 * id_bomba. onCreate then clears CGlobals.Formas_pago and sets button visibility. Other handlers
 * move to Perifericos, bombas or Principal and finish this screen, passing id_bomba, consignacion
 * and origen "venta" where needed.
 */
package com.example.mysql;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

public class venta extends AppCompatActivity {

    Button btnBombas, btnPerifericos, btnAceptar;

    TableLayout tabla;
    TableRow fila;
    TextView txtIdProducto, txtNombreProducto, txtCantidad, txtPrecio, txtMonto;

    /**
     * Pump id: starts from the intent extra, but cargar_conceptos overwrites it with the last
     * concept that has a non-zero id_bomba.
     */
    int id_bomba = 0;
    /**
     * Sum of every concept's unrounded monto, added up while the table rows are built and sent to
     * asignar as a double.
     */
    double monto_total = 0;
    /**
     * Read from the intent. When it is 0, mostrar_botones applies the VentaProductos rule, and it
     * is forwarded to bombas and asignar.
     */
    int consignacion = 0;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venta);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Obtenemos los parametros y los guardamos en variables de la clase
        id_bomba = getIntent().getIntExtra("id_bomba", 0);
        consignacion = getIntent().getIntExtra("consignacion",0);
        System.out.println("consignacion::::::" + consignacion);

        // Fills the table and, as side effects, sets monto_total and possibly id_bomba; the click
        // listeners below read these fields only when clicked.
        cargar_conceptos();
        // Payment forms held globally are emptied each time this screen is created, while the
        // concept list is kept.
        CGlobals.Formas_pago.clear();



        btnPerifericos = findViewById(R.id.btnProductosFacturar);

        mostrar_botones();

        btnPerifericos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes id_bomba, possibly replaced by a concept's pump, and origen "venta" to
                // the Perifericos screen.
                Intent intent = new Intent(getApplicationContext(), Perifericos.class);
                intent.putExtra("id_bomba", id_bomba);
                intent.putExtra("origen", "venta");
                startActivity(intent);
                finish();
            }
        });

        btnAceptar = findViewById(R.id.btnAceptarFactura);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Accumulators filled from the concepts; each stays 0 or empty if no concept
                // supplies it.
                int id_venta = 0;
                int id_isla = 0;
                String conceptos_id = "";
                String conceptos_id_prod_car = "";
                String conceptos_cantidades = "";
                int id_turno = 0;

                TableLayout tabla = findViewById(R.id.tableLayoutFactura);

                // La primera fila de la tabla es la de titulos
                if(tabla.getChildCount() <=1){
                    // With no concepts, cargar_conceptos adds only the header row. The child count
                    // is then 1, so the sale is refused with this toast.
                    Toast toast1 = Toast.makeText(venta.this, "No se han agregado conceptos.", Toast.LENGTH_LONG);
                    toast1.show();
                    return;
                }
                else{
                        // foreach
                        for (Concepto concepto: CGlobals.conceptos) {

                            // Each list is built by appending a value plus "<", which leaves a
                            // trailing separator; for example, store concepts (clase 0) with ids 5
                            // and 7 and quantities 2 and 1 give conceptos_id "5<7<" and
                            // conceptos_cantidades "2<1<". Only concepts with a non-zero id_venta
                            // add their id_producto to conceptos_id_prod_car, and id_venta keeps
                            // the last such value.
                            if(concepto.id_venta != 0){
                                id_venta = concepto.id_venta;
                                conceptos_id_prod_car = conceptos_id_prod_car + concepto.id_producto + "<";
                            }
                            if(concepto.clase == 0){ // Productos en tienda
                                conceptos_id = conceptos_id + concepto.id_producto + "<";
                                conceptos_cantidades = conceptos_cantidades + concepto.cantidad + "<";
                            }
                            // id_isla and id_turno come from the last concept in the list,
                            // whatever its class.
                            id_isla = concepto.id_isla;
                            id_turno = concepto.id_turno;
                        }
                }


                // Everything asignar needs travels as extras. This screen is finished, so back
                // from asignar does not return here.
                Intent intent = new Intent(getApplicationContext(), asignar.class);
                // Mandamos los ID's de los conceptos
                intent.putExtra("id_venta", id_venta);
                intent.putExtra("id_isla", id_isla);
                intent.putExtra("conceptos_id", conceptos_id);
                intent.putExtra("conceptos_id_prod_car", conceptos_id_prod_car);
                intent.putExtra("conceptos_cantidades", conceptos_cantidades);
                intent.putExtra("id_turno", id_turno);
                intent.putExtra("origen", "venta");
                intent.putExtra("id_bomba", id_bomba);
                intent.putExtra("consignacion", consignacion);
                intent.putExtra("monto_total", monto_total);

                startActivity(intent);
                finish();
            }
        });

    }

    public void cancelar(View vista) {
        Intent cancelar = new Intent(this, Principal.class);
        startActivity(cancelar);
        finish();
    }

    /**
     * Forwards consignacion and origen "venta" to the pump screen; id_bomba is not sent.
     */
    public void bombas(View vista) {
        Intent bombas = new Intent(this, com.example.mysql.bombas.class);
        bombas.putExtra("origen", "venta");
        bombas.putExtra("consignacion", consignacion);
        startActivity(bombas);
        finish();
    }

    /**
     * Rebuilds the table from CGlobals.conceptos: all old rows are removed, then index -1 produces
     * the bold header and indexes 0 to size-1 produce one row per concept. Along the way it adds
     * each monto to monto_total, hides the fuel button when a concept has clase 1 and copies
     * non-zero id_bomba values into the field.
     */
    public void cargar_conceptos(){

        tabla = findViewById(R.id.tableLayoutFactura);
        tabla.removeAllViews();//Borrar los datos viejos de la tabla

        TableRow.LayoutParams layoutFila = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 1f);
        // Width 0 with weight 1 on each of the five cells makes them split the row width equally.
        TableRow.LayoutParams layoutIdProducto = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams layoutNombreProducto = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams layoutCantidad = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams layoutPrecio = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams layoutMonto = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, 1f);

        // Starting at -1 adds one header pass before the concept indexes, so an empty list still
        // yields the header row that the accept button's child count check relies on.
        for (int i = -1; i < CGlobals.conceptos.size(); i++) {

                // Fila
                fila = new TableRow(this);
                fila.setLayoutParams(layoutFila);

                if (i == -1) {

                    // Titulos
                    // Id
                    txtIdProducto = new TextView(this);
                    txtIdProducto.setText("Id");
                    txtIdProducto.setGravity(Gravity.LEFT);
                    txtIdProducto.setLayoutParams(layoutIdProducto);
                    txtIdProducto.setTypeface(txtIdProducto.getTypeface(), Typeface.BOLD);
                    fila.addView(txtIdProducto);

                    // Nombre producto
                    txtNombreProducto = new TextView(this);
                    txtNombreProducto.setText("Producto");
                    txtNombreProducto.setGravity(Gravity.LEFT);
                    txtNombreProducto.setLayoutParams(layoutNombreProducto);
                    txtNombreProducto.setTypeface(txtNombreProducto.getTypeface(), Typeface.BOLD);
                    fila.addView(txtNombreProducto);

                    // Cantidad
                    txtCantidad = new TextView(this);
                    txtCantidad.setText("Cantidad");
                    txtCantidad.setGravity(Gravity.RIGHT);
                    txtCantidad.setLayoutParams(layoutCantidad);
                    txtCantidad.setTypeface(txtCantidad.getTypeface(), Typeface.BOLD);
                    fila.addView(txtCantidad);

                    // Precio
                    txtPrecio = new TextView(this);
                    txtPrecio.setText("Precio");
                    txtPrecio.setGravity(Gravity.RIGHT);
                    txtPrecio.setLayoutParams(layoutPrecio);
                    txtPrecio.setTypeface(txtPrecio.getTypeface(), Typeface.BOLD);
                    fila.addView(txtPrecio);

                    // Monto
                    txtMonto = new TextView(this);
                    txtMonto.setText("Monto");
                    txtMonto.setGravity(Gravity.RIGHT);
                    txtMonto.setLayoutParams(layoutMonto);
                    txtMonto.setTypeface(txtMonto.getTypeface(), Typeface.BOLD);
                    fila.addView(txtMonto);

                    tabla.addView(fila);
                }
                else{

                    // Valores
                    // Id
                    txtIdProducto = new TextView(this);
                    txtIdProducto.setText(String.valueOf(CGlobals.conceptos.get(i).id_producto)); // Id de producto
                    txtIdProducto.setGravity(Gravity.LEFT);
                    txtIdProducto.setLayoutParams(layoutIdProducto);
                    fila.addView(txtIdProducto);

                    // Nombre producto
                    txtNombreProducto = new TextView(this);
                    txtNombreProducto.setText(CGlobals.conceptos.get((i)).producto);  // Nombre producto
                    txtNombreProducto.setGravity(Gravity.LEFT);
                    txtNombreProducto.setLayoutParams(layoutNombreProducto);
                    fila.addView(txtNombreProducto);

                    // Cantidad
                    txtCantidad = new TextView(this);
                    txtCantidad.setText(String.valueOf(CGlobals.conceptos.get(i).cantidad));
                    txtCantidad.setGravity(Gravity.RIGHT);
                    txtCantidad.setLayoutParams(layoutCantidad);
                    fila.addView(txtCantidad);

                    // Precio
                    txtPrecio = new TextView(this);
                    txtPrecio.setText(String.valueOf(CGlobals.conceptos.get(i).precio));
                    txtPrecio.setGravity(Gravity.RIGHT);
                    txtPrecio.setLayoutParams(layoutPrecio);
                    fila.addView(txtPrecio);

                    // Monto
                    txtMonto = new TextView(this);
                    System.out.println("1monto: " + CGlobals.conceptos.get(i).monto);

                    // "#.##" keeps at most two decimals and drops trailing zeros: 10.0 shows "10",
                    // 12.5 shows "12.5" and 3.14159 shows "3.14". The decimal separator follows
                    // the default locale.
                    DecimalFormat formater = new DecimalFormat("#.##"); // Formatea a maximo 2 decimales
                    // Formateamos la salida y se muestra en el textview
                    String monto = formater.format(CGlobals.conceptos.get((i)).monto);

                    System.out.println("2monto: " + monto);
                    txtMonto.setText(monto);
                    txtMonto.setGravity(Gravity.RIGHT);
                    txtMonto.setLayoutParams(layoutMonto);
                    fila.addView(txtMonto);

                    // Adds the raw amount, not the formatted string, so the total is not rounded
                    // per row. The field starts at 0 and this method is called only from onCreate
                    // in this class, so the list is totalled once.
                    monto_total = monto_total + CGlobals.conceptos.get(i).monto;

                    tabla.addView(fila);

                    // Verificar si hay combustibles
                    if(CGlobals.conceptos.get(i).clase == 1){
                        // Concepts of clase 1 are fuel. The pump button is hidden with INVISIBLE,
                        // which keeps its space in the layout.
                        btnBombas = findViewById(R.id.btnBombasFacturar);
                        btnBombas.setVisibility(View.INVISIBLE);
                    }
                    // Later concepts overwrite earlier ones, so the last non-zero pump id wins
                    // over the intent value.
                    if(CGlobals.conceptos.get(i).id_bomba != 0){
                        id_bomba = CGlobals.conceptos.get(i).id_bomba;
                    }
                }
        }
    }

    /**
     * Acts only when consignacion is 0: the products button is then shown or hidden by
     * CGlobals.VentaProductos. Otherwise its visibility is left as the layout sets it.
     */
    private void mostrar_botones() {

        Button btnProductos = findViewById(R.id.btnProductosFacturar);

        //=======================
        // C O N S I G N A C I O N
        //=======================
        if(consignacion == 0){

              //=======================
             // V E N T A  P R O D U C T O S
            //=======================
            if (CGlobals.VentaProductos == 0) { //Venta productos
                btnProductos.setVisibility(View.INVISIBLE);
            } else {
                btnProductos.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Back leads to Principal, like cancelar, instead of the previous screen.
     */
    @Override
    public void onBackPressed() {
        Intent cancelar = new Intent(this, Principal.class);
        startActivity(cancelar);
        finish();

    }
}
