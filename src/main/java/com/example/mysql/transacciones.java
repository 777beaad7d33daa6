/*
 * Entry screen of a tag transaction. The tag id comes from the txtTag field through aceptar, or,
 * with NFC on, from a tag read while this screen is in front. Both paths meet in leer, which
 * refuses an empty id and otherwise starts Proceso with origen transaccion_inicio and finishes.
 * Back restarts Principal.
 */
package com.example.mysql;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selderix.sdk.utils.BytesUtil;

/**
 * Reads the vehicle's tag, typed or (with CGlobals.swNfcEnable 1) by NFC, and starts its
 * transaction (command 102).
 */
public class transacciones extends AppCompatActivity {

    /**
     * Stays null when swNfcEnable is not 1 or the device has no NFC adapter, so every NFC call
     * checks it first.
     */
    NfcAdapter nfc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transacciones);
        getSupportActionBar().hide();

        if (CGlobals.swNfcEnable == 1) {
            nfc = NfcAdapter.getDefaultAdapter(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfc != null) {
            // With SINGLE_TOP, a scanned tag returns to this same instance through onNewIntent
            // instead of opening a second copy of the screen.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_MUTABLE lets the system add the tag's extras to the intent. The null filters
            // and tech lists send any tag to this activity while it is in front.
            nfc.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the enable in onResume; foreground dispatch has to be released before the
        // activity leaves the foreground.
        if (nfc != null) {
            nfc.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without a tag identifier are ignored. The id bytes are turned into a hex text
        // before being checked like a typed tag.
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id != null) {
            leer(BytesUtil.bytes2HexString(id));
        }
    }

    public void aceptar(View view) {
        leer(((EditText) findViewById(R.id.txtTag)).getText().toString().trim());
    }

    private void leer(String id_tag) {
        if (id_tag.isEmpty()) {
            Toast.makeText(this, "Ingresa el tag", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getApplicationContext(), Proceso.class);
        intent.putExtra("origen", "transaccion_inicio");
        intent.putExtra("id_tag", id_tag);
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
