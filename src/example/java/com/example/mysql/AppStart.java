package com.example.mysql;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.device.DeviceManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: starts the launcher activity, MainActivity, then
 * plays the user's steps from -Dsteps (separated by ";": "type <view id> <text>", "click <text on
 * the view>", "back", "open <app screen>": starts that screen as a developer's "adb shell am start"
 * would). Activities and services that the app starts are started as Android would, and an activity
 * started for a result hands it back when it finishes. A click on an item's text picks it in a Spinner.
 * The terminal's identity (ANDROID_ID) is the device_id of device.in in -Ddevice.dir.
 * After the start and after each step it prints the texts on the screen and writes a PNG of it to
 * -Dscreens (default target/screens). While a dialog is open, its texts are printed too and a click
 * goes to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Deque<Activity> pantallas = new ArrayDeque<>();
    private final List<Service> servicios = new ArrayList<>();
    /** Activities started for a result, with the activity that asked for it. */
    private final Map<Activity, Activity> pedidos = new HashMap<>();
    private String ultimoToast;
    private int n;

    @Test
    public void start() throws Exception {
        // The user allows the permissions the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, new DeviceManager().getDeviceId());
        pantallas.push(Robolectric.buildActivity(MainActivity.class).setup().get());
        mostrar("start");
        for (String paso : System.getProperty("steps", "").split(";")) {
            String[] p = paso.trim().split(" ", 3);
            Activity a = pantallas.peek();
            if (p[0].equals("type")) {
                ((EditText) a.findViewById(a.getResources().getIdentifier(p[1], "id", a.getPackageName()))).setText(p.length > 2 ? p[2] : "");
            } else if (p[0].equals("click")) {
                String texto = paso.trim().substring(6);
                Dialog d = dialogo();
                if (!clic(d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView(), texto)) {
                    System.out.println("no view shows \"" + texto + "\"");
                }
            } else if (p[0].equals("open")) {
                a.startActivity(new Intent(a, Class.forName("com.example.mysql." + p[1])));
            } else if (p[0].equals("back")) {
                a.onBackPressed();
            } else {
                continue;
            }
            mostrar(paso.trim());
        }
    }

    /**
     * Runs the app's loopers and starts what it asked for until nothing new happens for a second, the
     * services it started have stopped and its server requests are answered (at most a minute).
     */
    private boolean esperar(String paso) throws Exception {
        boolean nueva = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long quieto = System.currentTimeMillis(), inicio = quieto;
        while (System.currentTimeMillis() - quieto < 1000 && System.currentTimeMillis() - inicio < 60000) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult r = shadowOf(pantallas.peek()).getNextStartedActivityForResult();
            Intent i = r == null ? null : r.intent;
            Intent s = app.getNextStartedService();
            if (i != null && i.getComponent() == null) {
                System.out.println("   (the app asks: " + i.getAction() + ")");
            } else if (i != null) {
                Activity quien = pantallas.peek();
                pantallas.push(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get());
                if (r.requestCode >= 0) {
                    pedidos.put(pantallas.peek(), quien);
                }
                capturar(paso);
                nueva = true;
            }
            if (s != null) {
                servicios.add(Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create().startCommand(0, 1).get());
            }
            if (pantallas.stream().anyMatch(x -> !x.isFinishing())) {
                for (Activity x : pantallas) {
                    if (x.isFinishing() && pedidos.containsKey(x)) {
                        shadowOf(pedidos.remove(x)).receiveResult(x.getIntent(), shadowOf(x).getResultCode(), shadowOf(x).getResultIntent());
                    }
                }
                pantallas.removeIf(Activity::isFinishing);
            }
            servicios.removeIf(x -> shadowOf(x).isStoppedBySelf());
            if (i != null || s != null || !servicios.isEmpty() || esperaServidor()) {
                quieto = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        return nueva;
    }

    /** Whether one of Volley's dispatchers is busy with a request of the app (idle ones wait for the next). */
    private static boolean esperaServidor() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> (t instanceof NetworkDispatcher || t instanceof CacheDispatcher) && t.getState() != Thread.State.WAITING);
    }

    /** After a step, the screen that it opened, or else the same screen as it is now. */
    private void mostrar(String paso) throws Exception {
        if (!esperar(paso)) {
            capturar(paso);
        }
    }

    private void capturar(String paso) throws Exception {
        Activity a = pantallas.peek();
        System.out.println("== " + (++n) + " " + a.getClass().getSimpleName() + "   (" + paso + ")");
        View decor = a.getWindow().getDecorView();
        textos(decor);
        if (dialogo() != null) {
            System.out.println("   dialog:");
            textos(dialogo().getWindow().getDecorView());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(ultimoToast)) {
            System.out.println("   toast: " + toast);
        }
        ultimoToast = toast;
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap png = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(png));
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        File f = new File(dir, String.format("%02d-%s.png", n, a.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(f)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + f.getPath());
    }

    private static Dialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void textos(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) {
            System.out.println("   [" + ((Spinner) v).getSelectedItem() + "]");
        } else if (v instanceof TextView) {
            String id = v.getId() == View.NO_ID || !(v instanceof EditText) ? "" : v.getResources().getResourceEntryName(v.getId()) + ": ";
            System.out.println("   " + id + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textos(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private boolean clic(View v, String texto) {
        if (v instanceof Spinner && v.getVisibility() == View.VISIBLE) {
            Spinner lista = (Spinner) v;
            for (int i = 0; i < lista.getCount(); i++) {
                if (String.valueOf(lista.getItemAtPosition(i)).equals(texto)) {
                    lista.setSelection(i);
                    return true;
                }
            }
        }
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().equals(texto)) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> lista = (AdapterView<?>) v.getParent();
                int pos = lista.getPositionForView(v);
                lista.performItemClick(v, pos, lista.getItemIdAtPosition(pos));
            } else {
                v.performClick();
            }
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clic(((ViewGroup) v).getChildAt(i), texto)) {
                    return true;
                }
            }
        }
        return false;
    }
}
