package com.example.mysql.background;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.example.mysql.CGlobals;
import com.example.mysql.Estacion;
import com.example.mysql.error_licencia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class impresionTrasaccionTest {

    @Test
    public void licenciaRechazadaAbreErrorLicencia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Object server = Estacion.iniciar();
        try {
            app.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit().putString("sesion", "{}").commit();
            CGlobals.proceso_impresion = 1;
            impresionTrasaccion servicio = Robolectric.buildService(impresionTrasaccion.class).create().get();
            servicio.onHandleIntent(new Intent());

            Intent error = shadowOf(app).getNextStartedActivity();
            assertEquals(error_licencia.class.getName(), error.getComponent().getClassName());
            assertEquals("El servidor contesto con un codigo de error", error.getStringExtra("error"));
            assertEquals(0, CGlobals.proceso_impresion);
            assertFalse(app.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).contains("sesion"));
        } finally {
            Estacion.detener(server);
        }
    }
}
