package com.example.mysql;

import android.content.Intent;
import android.view.View;

/**
 * Shows why an operation failed, as error_licencia does; Aceptar goes back to the menu.
 */
public class error extends error_licencia {

    @Override
    public void aceptar(View view) {
        startActivity(new Intent(getApplicationContext(), Principal.class));
        finish();
    }
}
