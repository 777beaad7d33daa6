/*
 * Shows the concepts held in CGlobals.conceptos as a table of id, product, quantity, price and
 * amount, and sends them on to payment. cargar_conceptos rebuilds the table with a header row,
 * adds every monto into monto_total, and picks up the pump id from the concepts. Pressing accept
 * rejects an empty table, then packs the clase 0 concepts into "<"-terminated id and quantity
 * strings for FormaPago. Other handlers move to the pump, peripheral or main screens, carrying
 * origen "factura" and the client id. mostrar_botones decides from a CGlobals flag whether the
 * products button shows.
 */
package com.example.mysql;

import android.content.Intent;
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

public class factura extends AppCompatActivity {
    /**
     * Scratch references reused for every cell and row while the table is built. Afterwards they
     * point at the last views created.
     */
    TextView txtIdProducto, txtNombreProducto, txtCantidad,txtPrecio,txtMonto;
    TableRow fila;
    Button btnAceptar,btnBombas,btnPerifericos;
    TableLayout tabla;
    /**
     * Starts from the intent. cargar_conceptos replaces it with the id_bomba of the last concept
     * whose id_bomba is non-zero.
     */
    int id_bomba=0;
    int id_cliente=0;
    /**
     * Sum of monto over every concept, accumulated by cargar_conceptos from this initial zero and
     * sent to FormaPago.
     */
    double monto_total=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factura);
        getSupportActionBar().hide();

        id_cliente=getIntent().getIntExtra("id_cliente",0);
        id_bomba=getIntent().getIntExtra("id_bomba",0);

        // Runs before any button handler is set, so monto_total and id_bomba already hold their
        // concept-derived values when a button is pressed.
        cargar_conceptos();

        btnAceptar=findViewById(R.id.btnAceptarFactura);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int id_venta=0;
                int id_isla=0;
                String conceptos_id="";
                String conceptos_cantidades="";
                int id_turno=0;

                // La primera fila de la tabla es el encabezado
                TableLayout tabla = findViewById(R.id.tableLayoutFactura);
                // cargar_conceptos always adds the header row first, so a count of one or less
                // means the list had no concepts. Two concepts give a count of 3 and pass.
                if (tabla.getChildCount()<=1){
                    Toast.makeText(factura.this, "No se han agregado conceptos.", Toast.LENGTH_LONG).show();
                    return;
                }
                // id_venta keeps the last non-zero value seen, while id_isla and id_turno come
                // from the last concept whatever their value.
                for (Concepto item : CGlobals.conceptos) {
                    if (item.id_venta!=0)
                        id_venta=item.id_venta;
                    // Only clase 0 concepts enter the lists, each value followed by "<". Products
                    // with ids 3 and 5 give conceptos_id "3<5<", and conceptos_cantidades is built
                    // the same way from cantidad.
                    if (item.clase==0){
                        conceptos_id=conceptos_id+item.id_producto+"<";
                        conceptos_cantidades=conceptos_cantidades+item.cantidad+"<";
                    }
                    id_isla=item.id_isla;
                    id_turno=item.id_turno;

                }

                // FormaPago gets the packed lists with origen "factura", plus the client, the pump
                // and the unrounded total.
                Intent forma_pago = new Intent(getApplicationContext(), FormaPago.class);
                forma_pago.putExtra("id_venta",id_venta);
                forma_pago.putExtra("id_isla",id_isla);
                forma_pago.putExtra("conceptos_id",conceptos_id);
                forma_pago.putExtra("conceptos_cantidades",conceptos_cantidades);
                forma_pago.putExtra("id_turno",id_turno);
                forma_pago.putExtra("origen","factura");
                forma_pago.putExtra("id_cliente",id_cliente);
                forma_pago.putExtra("id_bomba",id_bomba);
                forma_pago.putExtra("monto_total",monto_total);
                startActivity(forma_pago);
                finish();
            }
        });
        mostrar_botones();
    }

    /**
     * removeAllViews clears the table, so the rows added below are exactly one header plus one row
     * per concept, in list order.
     */
    private void cargar_conceptos() {

        tabla = findViewById(R.id.tableLayoutFactura);
        tabla.removeAllViews();

        // Definir LayoutParams para los TableRows (filas)
        TableRow.LayoutParams layoutFila = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);

        // Definir LayoutParams para los TextViews (celdas)
        TableRow.LayoutParams layoutIdProducto = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams layoutNombreProducto = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams layoutCantidad = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams layoutPrecio = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams layoutMonto = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        // i == -1 genera la fila de encabezado
        for (int i=-1 ; i < CGlobals.conceptos.size();i++){
            fila = new TableRow(this);
            fila.setLayoutParams(layoutFila);
            if (i==-1){
                txtIdProducto = new TextView(this);
                txtIdProducto .setText("Id");
                txtIdProducto.setGravity(Gravity.CENTER);
                txtIdProducto.setLayoutParams(layoutIdProducto);
                txtIdProducto.setTypeface(txtIdProducto .getTypeface(), Typeface.BOLD);
                fila.addView(txtIdProducto );
                txtNombreProducto = new TextView(this);
                txtNombreProducto.setText("Producto");
                txtNombreProducto.setGravity(Gravity.CENTER);
                txtNombreProducto.setLayoutParams(layoutNombreProducto);
                txtNombreProducto.setTypeface(txtNombreProducto.getTypeface(), Typeface.BOLD);
                fila.addView(txtNombreProducto);
                txtCantidad = new TextView(this);
                txtCantidad.setText("Cantidad");
                txtCantidad.setGravity(Gravity.CENTER);
                txtCantidad.setLayoutParams(layoutCantidad);
                txtCantidad.setTypeface(txtCantidad.getTypeface(), Typeface.BOLD);
                fila.addView(txtCantidad);
                txtPrecio= new TextView(this);
                txtPrecio.setText("Precio");
                txtPrecio.setGravity(Gravity.CENTER);
                txtPrecio.setLayoutParams(layoutPrecio);
                txtPrecio.setTypeface(txtPrecio.getTypeface(), Typeface.BOLD);
                fila.addView(txtPrecio);
                txtMonto= new TextView(this);
                txtMonto.setText("Monto");
                txtMonto.setGravity(Gravity.CENTER);
                txtMonto.setLayoutParams(layoutMonto);
                txtMonto.setTypeface(txtMonto.getTypeface(), Typeface.BOLD);
                fila.addView(txtMonto);
                tabla.addView(fila);
            }else{
                txtIdProducto = new TextView(this);
                txtIdProducto.setText(String.valueOf(CGlobals.conceptos.get(i).id_producto));
                txtIdProducto.setGravity(Gravity.CENTER);
                txtIdProducto.setLayoutParams(layoutIdProducto);
                fila.addView(txtIdProducto);
                txtNombreProducto= new TextView(this);
                txtNombreProducto.setText(CGlobals.conceptos.get(i).producto);
                txtNombreProducto.setGravity(Gravity.CENTER);
                txtNombreProducto.setLayoutParams(layoutNombreProducto);
                fila.addView(txtNombreProducto);
                txtCantidad= new TextView(this);
                txtCantidad.setText(String.valueOf(CGlobals.conceptos.get(i).cantidad));
                txtCantidad.setGravity(Gravity.CENTER);
                txtCantidad.setLayoutParams(layoutCantidad);
                fila.addView(txtCantidad);
                txtPrecio= new TextView(this);
                txtPrecio.setText(String.valueOf(CGlobals.conceptos.get(i).precio));
                txtPrecio.setGravity(Gravity.CENTER);
                txtPrecio.setLayoutParams(layoutPrecio);
                fila.addView(txtPrecio);
                txtMonto= new TextView(this);
                // "#.##" prints at most two decimals and drops trailing zeros: 3.456 shows as
                // "3.46", 12.5 as "12.5" and 7.0 as "7".
                DecimalFormat formater = new DecimalFormat("#.##");
                String v_monto=formater.format(CGlobals.conceptos.get(i).monto);
                txtMonto.setText(v_monto);
                txtMonto.setGravity(Gravity.CENTER);
                txtMonto.setLayoutParams(layoutMonto);
                fila.addView(txtMonto);
                // The total adds the unrounded monto, so it can differ slightly from the sum of
                // the displayed values.
                monto_total=monto_total+CGlobals.conceptos.get(i).monto;
                tabla.addView(fila);

                // A single clase 1 concept hides the pump button for the whole screen. Nothing
                // here makes it visible again.
                if (CGlobals.conceptos.get(i).clase==1){
                    btnBombas=findViewById(R.id.btnBombasFacturar);
                    btnBombas.setVisibility(View.INVISIBLE);
                }

                // Concepts with id_bomba 0 leave the current value alone. Otherwise the later
                // concept overwrites the earlier one.
                if (CGlobals.conceptos.get(i).id_bomba!=0){
                    id_bomba=CGlobals.conceptos.get(i).id_bomba;
                }
            }
        }
    }
    /**
     * Opens the pump screen with origen "factura" and the client id, then finishes this one.
     */
    public void bombas(View v){
        Intent bombas = new Intent(this,bombas.class);
        bombas.putExtra("origen","factura");
        bombas.putExtra("id_cliente",id_cliente);
        startActivity(bombas);
        finish();
    }
    public void cancelar(View v){
        Intent principal = new Intent(this,Principal.class);
        startActivity(principal);
        finish();
    }
    /**
     * Sends the pump id resolved from the intent or the concepts, along with origen "factura" and
     * the client id.
     */
    public void perifericos(View v){
        Intent perifericos = new Intent(getApplicationContext(),Perifericos.class);
        perifericos.putExtra("id_bomba",id_bomba);
        perifericos.putExtra("origen","factura");
        perifericos.putExtra("id_cliente",id_cliente);
        perifericos.putExtra("id_bomba",id_bomba);
        startActivity(perifericos);
        finish();
    }
    /**
     * The products button is shown only when CGlobals.FacturaProductos is non-zero. A value of 0
     * hides it with INVISIBLE, which keeps its space in the layout.
     */
    private void mostrar_botones() {

        Button btnProductosFacturar;

        btnProductosFacturar= findViewById(R.id.btnProductosFacturar);

        if (CGlobals.FacturaProductos==0)
            btnProductosFacturar.setVisibility(View.INVISIBLE);
        else
            btnProductosFacturar.setVisibility(View.VISIBLE);
    }
    /**
     * Back does not return to the previous screen. Like cancelar, it starts a new Principal and
     * finishes this activity.
     */
    @Override
    public void onBackPressed() {
        // Al presionar "Atrás" se regresa a la pantalla principal.
        Intent cancelar = new Intent(this, Principal.class);
        startActivity(cancelar);
        finish();
    }
}
