/*
 * Shows the text of the "error" extra; Aceptar and Back both open MainActivity and close this
 * screen.
 */
package com.example.mysql;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows why the licence check failed; Aceptar goes back to the login.
 */
public class error_licencia extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_licencia);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        ((TextView) findViewById(R.id.txtError)).setText(getIntent().getStringExtra("error"));
    }

    public void aceptar(View view) {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back calls aceptar, so in the error subclass Back leads to the menu instead of the
        // login.
        aceptar(null);
    }
}
