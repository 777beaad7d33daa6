/*
 * Robolectric tests of the configuracion settings screen. Each test builds the activity with
 * abrir, types into its fields with escribir, and calls its click handlers directly with a null
 * view. The tests check three things about aceptar: it stores the settings so a fresh activity
 * shows them again, it refuses an id of 0 with a toast and starts nothing, and it accepts an empty
 * pump list. The last test pairs a Bluetooth printer through the library's scanning screen and
 * then unpairs it. Assertions read or reset CGlobals statics and the app's shared preferences, so
 * state one step writes is seen by later steps.
 */
package com.example.mysql;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.device.DeviceFiles;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.ui.ScanningActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class configuracionTest {
    /**
     * Gives each test a fresh folder, which the printer test uses as its device directory.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Granted before any activity is built in a test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private configuracion abrir() {
        // setup() takes the activity through create, start and resume, so its fields already show
        // the saved settings before the test reads or changes them.
        return Robolectric.buildActivity(configuracion.class).setup().get();
    }

    private void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    @Test
    public void loGuardadoEsLoQueRecarga() throws Exception {
        configuracion c = abrir();
        escribir(c, R.id.txtUrl, "http://localhost:8080/");
        escribir(c, R.id.txtIdAplicacion, "3");
        escribir(c, R.id.txtBombasMuestra, "1,3");
        escribir(c, R.id.txtTicketTime, "5");
        ((Switch) c.findViewById(R.id.swimprimeQR)).setChecked(true);
        ((Spinner) c.findViewById(R.id.cmbLogo)).setSelection(2);
        // With valid input, aceptar is expected to start MainActivity; the application's shadow
        // records the next started activity.
        c.aceptar(null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Clearing these statics first means the second activity cannot simply echo values aceptar
        // left in them.
        CGlobals.url = "";
        CGlobals.id_aplicacion = 0;
        configuracion otra = abrir();
        assertEquals("http://localhost:8080/", ((EditText) otra.findViewById(R.id.txtUrl)).getText().toString());
        assertEquals("3", ((EditText) otra.findViewById(R.id.txtIdAplicacion)).getText().toString());
        assertEquals("1,3", ((EditText) otra.findViewById(R.id.txtBombasMuestra)).getText().toString());
        assertEquals("5", ((EditText) otra.findViewById(R.id.txtTicketTime)).getText().toString());
        assertTrue(((Switch) otra.findViewById(R.id.swimprimeQR)).isChecked());
        // The spinner is compared by position, 2 as chosen before saving, not by its text.
        assertEquals(2, ((Spinner) otra.findViewById(R.id.cmbLogo)).getSelectedItemPosition());
    }

    @Test
    public void idAplicacionCeroNoSeGuarda() throws Exception {
        configuracion c = abrir();
        escribir(c, R.id.txtUrl, "http://localhost:8080/");
        escribir(c, R.id.txtIdAplicacion, "0");
        c.aceptar(null);
        // A null next activity shows aceptar went nowhere, and an empty url in
        // "preferenciasConfig" shows nothing was written.
        assertEquals("El id aplicacion no puede ser 0", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", app.getSharedPreferences("preferenciasConfig", 0).getString("url", ""));
    }

    @Test
    public void bombasAMostrarVacioSeGuarda() throws Exception {
        configuracion c = abrir();
        escribir(c, R.id.txtUrl, "http://localhost:8080/");
        escribir(c, R.id.txtBombasMuestra, "");
        c.aceptar(null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // An empty field is kept as an empty string rather than refused.
        assertEquals("", CGlobals.bombas_muestra);
    }

    @Test
    public void vinculaYDesvinculaLaImpresoraBluetooth() throws Exception {
        // device.dir points DeviceFiles at the temp folder, so bluetooth.in holds one printer as
        // name and address split by a pipe.
        System.setProperty("device.dir", carpeta.getRoot().getPath());
        DeviceFiles.append("bluetooth.in", "SP01-Caja|00:11:22:33:44:55");
        configuracion c = abrir();
        c.vincular(null);
        // vincular is expected to open the scanning screen for a result; the captured intent is
        // reused to build that screen and to send its result back.
        Intent scan = shadowOf(c).getNextStartedActivityForResult().intent;
        ScanningActivity s = Robolectric.buildActivity(ScanningActivity.class, scan).setup().get();
        // The list of found printers is the first child of the content view; clicking position 0
        // picks the single printer from bluetooth.in.
        ListView encontradas = (ListView) ((android.view.ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        encontradas.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The result is handed to c by hand with the same intent, after which the label shows the
        // paired printer's name.
        shadowOf(c).receiveResult(scan, Activity.RESULT_OK, null);
        assertEquals("SP01-Caja", ((TextView) c.findViewById(R.id.txtNombreImpresora)).getText().toString());

        // desvincular must clear both the library's paired printer and the name label.
        c.desvincular(null);
        assertFalse(Printooth.INSTANCE.hasPairedPrinter());
        assertEquals("", ((TextView) c.findViewById(R.id.txtNombreImpresora)).getText().toString());
    }
}
