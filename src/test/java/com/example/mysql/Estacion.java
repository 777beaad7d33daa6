package com.example.mysql;

import android.os.Looper;

import com.android.volley.NetworkDispatcher;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the station server stand-in (stubs/station, default package) started in-process on a
 * free port, with CGlobals.url pointed at it.
 */
public class Estacion {

    public static Object iniciar() throws Exception {
        Object server = Class.forName("StationServer").getConstructor(int.class, Path.class)
                .newInstance(0, Paths.get("stubs/station/station.txt"));
        CGlobals.url = "http://localhost:" + server.getClass().getMethod("port").invoke(server) + "/";
        return server;
    }

    public static void detener(Object server) throws Exception {
        server.getClass().getMethod("stop").invoke(server);
    }

    /** Live Volley dispatcher threads: a request queue that is never stopped keeps its own. */
    public static long despachadores() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there), at most 10 s. */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 500 && !condicion.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condicion.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
