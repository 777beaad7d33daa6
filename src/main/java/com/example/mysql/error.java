package com.example.mysql;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows why an operation failed; Aceptar goes back to the menu.
 */
public class error extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_licencia);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        ((TextView) findViewById(R.id.txtError)).setText(getIntent().getStringExtra("error"));
    }

    public void aceptar(View view) {
        startActivity(new Intent(getApplicationContext(), Principal.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        aceptar(null);
    }
}
