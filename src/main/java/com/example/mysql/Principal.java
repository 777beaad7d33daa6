/*
 * Shows the logged-in user and hides each menu button whose CGlobals permission flag is 0. The
 * click handlers then start the next screen, with an origen extra that tells it which flow is
 * running. Most handlers go through abrir, which first empties CGlobals.conceptos and
 * CGlobals.Formas_pago. consignacion clears only the lines and passes consignacion 1 instead of an
 * origen. configuracion opens its screen without clearing anything.
 */
package com.example.mysql;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main menu: one button per function, each shown by the CGlobals flag the login set.
 */
public class Principal extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        ((TextView) findViewById(R.id.txtUsuario)).setText(CGlobals.usuario);

        mostrar(R.id.btnVenta, CGlobals.PrincipalVenta != 0);
        // Both invoice buttons need PrincipalFactura as well as their own flag. For example,
        // PrincipalFactura 1, FacturaBombas 0 and FacturaTickets 1 show only the ticket-invoice
        // button.
        mostrar(R.id.btnFactura, CGlobals.PrincipalFactura != 0 && CGlobals.FacturaBombas != 0);
        mostrar(R.id.btnFacturaTickets, CGlobals.PrincipalFactura != 0 && CGlobals.FacturaTickets != 0);
        mostrar(R.id.btnTransacciones, CGlobals.PrincipalTransaccion != 0);
        mostrar(R.id.btnPreset, CGlobals.PrincipalPreset != 0);
        mostrar(R.id.btnJarreo, CGlobals.Jarreo != 0);
        mostrar(R.id.btnAutoJarreo, CGlobals.AutoJarreo != 0);
        mostrar(R.id.btnConsignacion, CGlobals.Consignacion != 0);
        mostrar(R.id.btnRifa, CGlobals.TicketRifa != 0);
        mostrar(R.id.btnPuntos, CGlobals.PrincipalPuntos != 0);
        mostrar(R.id.btnCorteTurno, CGlobals.CorteTurno != 0);
    }

    private void mostrar(int boton, boolean permiso) {
        // GONE rather than INVISIBLE, so a hidden button leaves no gap in the layout.
        findViewById(boton).setVisibility(permiso ? View.VISIBLE : View.GONE);
    }

    /** A new sale or invoice starts with no lines and no payment forms. */
    private void abrir(Class<?> pantalla, String origen) {
        // These are shared lists that later screens append to. Clearing them here keeps lines and
        // payments from an earlier flow out of the new one.
        CGlobals.conceptos.clear();
        CGlobals.Formas_pago.clear();
        Intent intent = new Intent(getApplicationContext(), pantalla);
        intent.putExtra("origen", origen);
        startActivity(intent);
        finish();
    }

    public void venta(View view) {
        abrir(venta.class, "venta");
    }

    public void factura(View view) {
        // Both invoice kinds open the client list first; asignar uses origen to tell them apart.
        abrir(asignar.class, "factura");
    }

    public void factura_ticket(View view) {
        abrir(asignar.class, "factura_ticket");
    }

    public void transacciones(View view) {
        abrir(transacciones_menu.class, "transaccion");
    }

    public void preset(View view) {
        // Preset, jarreo, autojarreo, rifa and puntos all start by choosing a pump.
        abrir(bombas.class, "preset");
    }

    public void jarreo(View view) {
        abrir(bombas.class, "jarreo");
    }

    public void autojarreo(View view) {
        abrir(bombas.class, "autojarreo");
    }

    public void consignacion(View view) {
        // Formas_pago is not cleared here, and no origen extra is set; venta receives consignacion
        // 1 instead.
        CGlobals.conceptos.clear();
        Intent intent = new Intent(getApplicationContext(), venta.class);
        intent.putExtra("consignacion", 1);
        startActivity(intent);
        finish();
    }

    public void rifa(View view) {
        abrir(bombas.class, "rifa");
    }

    public void puntos(View view) {
        abrir(bombas.class, "puntos");
    }

    public void corte_turno(View view) {
        abrir(Proceso.class, "corte_turno");
    }

    public void configuracion(View view) {
        startActivity(new Intent(getApplicationContext(), configuracion.class));
        finish();
    }
}
