package com.example.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks what the tag requires: the reference (par_referencia "1"), the tag's NIP (par_nip "1") and
 * the driver's NIP (a driver was picked); then the transaction goes to Proceso (origen transaccion
 * or transaccion_periferico).
 */
public class referencia extends AppCompatActivity {

    EditText txtReferencia, txtNip, txtNipChofer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referencia);
        getSupportActionBar().hide();

        txtReferencia = pedir(R.id.txtReferencia, "1".equals(getIntent().getStringExtra("par_referencia")));
        txtNip = pedir(R.id.txtNip, "1".equals(getIntent().getStringExtra("par_nip")));
        txtNipChofer = pedir(R.id.txtNipChofer, getIntent().getIntExtra("id_chofer", 0) != 0);
        if (txtReferencia == null && txtNip == null && txtNipChofer == null) {
            enviar();
        }
    }

    /** The field, shown, when it is asked for; else hidden, and null. */
    private EditText pedir(int campo, boolean pide) {
        EditText texto = findViewById(campo);
        texto.setVisibility(pide ? View.VISIBLE : View.GONE);
        return pide ? texto : null;
    }

    private static String valor(EditText campo) {
        return campo == null ? "" : campo.getText().toString().trim();
    }

    public void aceptar(View view) {
        for (EditText campo : new EditText[]{txtReferencia, txtNip, txtNipChofer}) {
            if (campo != null && valor(campo).isEmpty()) {
                Toast.makeText(this, "Ingresa " + campo.getHint(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        enviar();
    }

    private void enviar() {
        Intent intent = new Intent(getApplicationContext(), Proceso.class);
        intent.putExtras(getIntent());
        // Proceso reads these as text; Cantidad hands on the product, quantity and odometer as numbers.
        for (String clave : new String[]{"id_producto", "cantidad", "odometro", "par_id_cliente"}) {
            intent.putExtra(clave, String.valueOf(getIntent().getExtras().get(clave)));
        }
        intent.putExtra("referencia", valor(txtReferencia));
        intent.putExtra("nip", valor(txtNip));
        intent.putExtra("nip_chofer", valor(txtNipChofer));
        startActivity(intent);
        finish();
    }

    public void cancelar(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Principal.class));
        finish();
    }
}
