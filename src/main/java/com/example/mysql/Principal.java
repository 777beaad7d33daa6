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
    }

    public void configuracion(View view) {
        startActivity(new Intent(getApplicationContext(), configuracion.class));
        finish();
    }
}
