/*
 * Settings screen that copies the stored configuration from the "preferenciasConfig"
 * SharedPreferences into static CGlobals fields, shows it in widgets, and on acceptance validates
 * the edits and writes them back to both CGlobals and the preferences before reopening
 * MainActivity. onCreate must call cargar_preferencias before filling the widgets, because every
 * widget value is read from CGlobals. Bluetooth printer pairing goes through Printooth: vincular
 * launches ScanningActivity with request code 115, and onActivityResult shows the paired printer's
 * name. Choosing the last logo option makes aceptar copy a custom logo image into app-specific
 * storage. A device identifier comes from the IMEI when available, otherwise from the wlan0 MAC
 * address or ANDROID_ID.
 */
package com.example.mysql;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.ui.ScanningActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class configuracion extends AppCompatActivity {

    Switch swCodigoBarras;
    Switch swImprimeQR;
    EditText txtUrl;
    EditText txtIdApp;
    EditText txtBombas;
    Switch swImprimeBluetooth;
    Switch swMultiforma;
    Switch swNfcEnable;
    TextView txtImpresora;
    Button btnVincular;
    Spinner cmbLogo;
    Spinner cmbModelo;
    EditText Edi;
    EditText txtTicketTime;
    EditText txtFacturaTime;
    /**
     * Path of the custom logo file. crearImagen and crearImagen2 set it as a side effect, and
     * aceptar reads it right after crearImagen returns.
     */
    String rutaImagen;
    /**
     * Request code passed to requestPermissions at the end of onCreate.
     */
    private final int REQUEST_READ_PHONE_STATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        // Runs before the widgets are filled so that CGlobals holds the stored values, not
        // whatever an earlier screen left in memory.
        cargar_preferencias(this);

        txtUrl = findViewById(R.id.txtUrl);
        swCodigoBarras = findViewById(R.id.swCodigoBarras);
        swImprimeQR = findViewById(R.id.swimprimeQR);
        swNfcEnable = findViewById(R.id.swNfcEnable);
        swImprimeBluetooth = findViewById(R.id.swImprimeBluetooth);
        // The Bluetooth switch and the pairing button start out non-clickable; the model spinner
        // listener below decides whether they become clickable.
        swImprimeBluetooth.setClickable(false);
        swMultiforma = findViewById(R.id.swMultiforma);
        btnVincular = findViewById(R.id.button2);
        btnVincular.setClickable(false);
        txtImpresora = findViewById(R.id.txtNombreImpresora);
        txtIdApp = findViewById(R.id.txtIdAplicacion);
        cmbLogo = findViewById(R.id.cmbLogo);
        cmbModelo = findViewById(R.id.cmbModelo);
        txtBombas = findViewById(R.id.txtBombasMuestra);
        txtTicketTime = findViewById(R.id.txtTicketTime);
        txtFacturaTime = findViewById(R.id.txtFacturaTime);

        txtUrl.setText(CGlobals.url);
        txtBombas.setText(CGlobals.bombas_muestra);
        // CGlobals keeps these flags as ints, where 1 means on and any other value means off.
        swNfcEnable.setChecked(CGlobals.swNfcEnable == 1 ? true:false);
        swImprimeQR.setChecked(CGlobals.imprime_qr == 1 ? true:false);
        swCodigoBarras.setChecked(CGlobals.imprime_cb == 1 ? true:false);
        swImprimeBluetooth.setChecked(CGlobals.imprime_bluetooth == 1 ? true:false);
        swMultiforma.setChecked(CGlobals.swMultiforma == 1? true:false);
        txtIdApp.setText(String.valueOf(CGlobals.id_aplicacion));

        // The label shows a name only when Printooth already has a stored printer; otherwise it
        // keeps its layout text.
        if(Printooth.INSTANCE.hasPairedPrinter()){
            txtImpresora.setText(Printooth.INSTANCE.getPairedPrinter().getName());
        }

        txtTicketTime.setText(String.valueOf(CGlobals.TicketTime));
        txtFacturaTime.setText(String.valueOf(CGlobals.FacturaTime));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The position in this array is what gets stored as CGlobals.logo and the "logo"
        // preference, so reordering entries changes the meaning of saved values; aceptar treats
        // index 16 ("Otro") as the custom logo.
        String[] opciones = {"Sin Logo", "Gaslight","Pemex", "Pemex2", "G500","G5002", "Mobil","BP", "BP2", "Gulf", "Shell", "Shell2", "Avia", "Valero", "Petroblue", "Akron", "Otro"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, opciones);
        cmbLogo.setAdapter(adapter);
        cmbLogo.setSelection(CGlobals.logo);

        // The stored position selects the model; cargar_preferencias defaults it to 2 on first
        // run, which enables the Bluetooth controls.
        String[] modelos = {"Sin modelo", "Selderix IST9000s", "Scangle SP01 u otro"};
        ArrayAdapter<String> adapter_modelo = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modelos);
        cmbModelo.setAdapter(adapter_modelo);
        cmbModelo.setSelection(CGlobals.modelo);

        cmbModelo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Positions 0 and 1 disable the Bluetooth controls and only position 2 enables
                // them. setClickable does not change the checked state, so a switch that was
                // already on stays on.
                switch(position){
                    case 0:
                        swImprimeBluetooth.setClickable(false);
                        btnVincular.setClickable(false);
                        break;
                    case 1:
                        swImprimeBluetooth.setClickable(false);
                        btnVincular.setClickable(false);
                        break;
                    case 2:
                        swImprimeBluetooth.setClickable(true);
                        btnVincular.setClickable(true);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        // Solicitar permisos de lectura del estado del teléfono en tiempo de ejecución
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        // Asks only when the permission is not yet granted; the answer arrives asynchronously, so
        // getIMEI checks or catches the permission state again itself.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        }
    }

    /**
     * Loads preferenciasConfig into CGlobals; MainActivity loads it the same way at start.
     */
    static void cargar_preferencias(Context context) {
        // Every key read here is also written in aceptar, 13 in all, and the names must match
        // exactly (for example "tiempo_ticket" feeds CGlobals.TicketTime). Defaults apply when a
        // key is absent: id_aplicacion 1, bombas_muestra "0", modelo 2, strings "", and the other
        // ints 0.
        SharedPreferences preferences = context.getSharedPreferences("preferenciasConfig", Context.MODE_PRIVATE);

        CGlobals.imprime_cb = preferences.getInt("imprimeCB", 0);
        CGlobals.imprime_qr = preferences.getInt("imprimeQR", 0);
        CGlobals.swNfcEnable = preferences.getInt("swNfcEnable", 0);
        CGlobals.imprime_bluetooth = preferences.getInt("imprimeBluetooth", 0);
        CGlobals.url = preferences.getString("url", "");
        CGlobals.id_aplicacion = preferences.getInt("id_aplicacion", 1);
        CGlobals.logo = preferences.getInt("logo", 0);
        CGlobals.bombas_muestra = preferences.getString("bombas_muestra", "0");
        CGlobals.swMultiforma = preferences.getInt("swMultiforma", 0);
        CGlobals.TicketTime = preferences.getInt("tiempo_ticket", 0);
        CGlobals.FacturaTime = preferences.getInt("tiempo_factura", 0);
        CGlobals.ruta_logo = preferences.getString("ruta_logo", "");
        CGlobals.modelo = preferences.getInt("modelo", 2);
    }

    /**
     * Switch flags are copied into CGlobals before any validation. A later early return therefore
     * leaves those flags changed in memory while the preferences stay as they were.
     */
    public void aceptar(View view) throws IOException {

        // These locals look up the same view IDs as the fields set in onCreate and shadow them
        // inside this method.
        Switch swCodigoBarras = findViewById(R.id.swCodigoBarras);
        Switch swImprimeQR = findViewById(R.id.swimprimeQR);
        Switch swImprimeBluetooth = findViewById(R.id.swImprimeBluetooth);
        Switch swNfcEnable = findViewById(R.id.swNfcEnable);
        Switch swMultiforma = findViewById(R.id.swMultiforma);
        EditText txtUrl = findViewById(R.id.txtUrl);
        EditText txtIdAplicacion = findViewById(R.id.txtIdAplicacion);
        EditText txtBomb = findViewById(R.id.txtBombasMuestra);
        EditText txtTicketTime = findViewById(R.id.txtTicketTime);
        EditText txtFacturaTime = findViewById(R.id.txtFacturaTime);

        // This only warns and does not stop saving; codigo_barras and codigo_qr normally keep both
        // switches from being on together.
        if (swCodigoBarras.isChecked() && swImprimeQR.isChecked()) {
            Toast.makeText(getApplicationContext(), "No se puede tener habilitados QR y Codigo de barras", Toast.LENGTH_LONG).show();
        }

        if (swCodigoBarras.isChecked()) {
            CGlobals.imprime_cb = 1;
        } else {
            CGlobals.imprime_cb = 0;
        }

        if(swNfcEnable.isChecked()){
            CGlobals.swNfcEnable = 1;
        } else{
            CGlobals.swNfcEnable = 0;
        }

        if (swImprimeQR.isChecked()) {
            CGlobals.imprime_qr = 1;
        } else {
            CGlobals.imprime_qr = 0;
        }

        if(swImprimeBluetooth.isChecked()){
            CGlobals.imprime_bluetooth = 1;
        } else {
            CGlobals.imprime_bluetooth = 0;
        }

        if(swMultiforma.isChecked()){
            CGlobals.swMultiforma = 1;
        } else{
            CGlobals.swMultiforma = 0;
        }

        // An empty field skips the check and is saved as "". Otherwise it must be comma-separated
        // integers: "3,4" splits into "3" and "4" and passes, while "1,,2" yields an empty piece
        // and "1, 2" yields " 2", which Integer.valueOf rejects, so saving stops.
        if(!txtBomb.getText().toString().equals("")){
            for (String s : txtBomb.getText().toString().split(",")) {
                int nb = 0;

                try {
                    nb = Integer.valueOf(s);
                } catch(Exception Ev) {
                    Toast.makeText(getApplicationContext(), "El campo para las bombas a mostrar no es valido", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Bluetooth printing can only be saved when Printooth reports a paired printer.
        if(swImprimeBluetooth.isChecked() && !Printooth.INSTANCE.hasPairedPrinter()){
            Toast.makeText(getApplicationContext(), "Para impresion Bluetooth se requiere vincule una impresora", Toast.LENGTH_LONG).show();
            return;
        }

        int id_aplicacion;

        try {
            // An empty field throws NumberFormatException and is reported as invalid; 0 is
            // rejected explicitly, while negative numbers pass.
            id_aplicacion = Integer.valueOf(txtIdAplicacion.getText().toString());

            if(id_aplicacion == 0){
                Toast.makeText(getApplicationContext(), "El id aplicacion no puede ser 0", Toast.LENGTH_LONG).show();
                return;
            }
        }catch(NumberFormatException ex){
            Toast.makeText(getApplicationContext(), "Se requiere una id aplicacion valido", Toast.LENGTH_LONG).show();
            return;
        }

        int tiempo_ticket;
        int tiempo_factura;

        try {
            // Both times accept any int, including 0 or negatives; CGlobals is updated only after
            // both parse.
            tiempo_ticket = Integer.valueOf(txtTicketTime.getText().toString());
        }catch(NumberFormatException ex){
            Toast.makeText(getApplicationContext(), "Se requiere un tiempo valido", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            tiempo_factura = Integer.valueOf(txtFacturaTime.getText().toString());
        }catch(NumberFormatException ex){
            Toast.makeText(getApplicationContext(), "Se requiere un tiempo valido", Toast.LENGTH_LONG).show();
            return;
        }

        CGlobals.TicketTime = tiempo_ticket;
        CGlobals.FacturaTime = tiempo_factura;

        int logo = cmbLogo.getSelectedItemPosition();
        CGlobals.logo = logo;
        //  Si la opcion del combobox es Otro
        if (logo == 16){
            try {
                File directorio = crearImagen();
                System.out.println("Directorio de la imagen: " + directorio.getAbsolutePath());
                System.out.println("Ruta de la imagen: " + rutaImagen); // Imprimir la ruta de la imagen

                // rutaImagen is set even when no source file was found to copy, so the stored path
                // can point to a file that does not exist.
                CGlobals.ruta_logo = rutaImagen;

            } catch (IOException e){
                System.err.println("Error al crear/copiar la imagen: " + e.getMessage());
            }
        }

        int modelo = cmbModelo.getSelectedItemPosition();
        CGlobals.modelo = modelo;

        CGlobals.bombas_muestra = txtBomb.getText().toString();
        CGlobals.url = txtUrl.getText().toString();
        CGlobals.id_aplicacion = id_aplicacion;

        // commit writes synchronously, so the values are on disk before MainActivity starts.
        SharedPreferences preferences = getSharedPreferences("preferenciasConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("imprimeCB", CGlobals.imprime_cb);
        editor.putInt("imprimeQR", CGlobals.imprime_qr);
        editor.putInt("swNfcEnable", CGlobals.swNfcEnable);
        editor.putInt("swMultiforma", CGlobals.swMultiforma);
        editor.putInt("imprimeBluetooth", CGlobals.imprime_bluetooth);
        editor.putInt("id_aplicacion", CGlobals.id_aplicacion);
        editor.putString("url", CGlobals.url);
        editor.putString("bombas_muestra", CGlobals.bombas_muestra);
        editor.putInt("logo", CGlobals.logo);
        editor.putString("ruta_logo", CGlobals.ruta_logo);
        editor.putInt("tiempo_ticket", CGlobals.TicketTime);
        editor.putInt("tiempo_factura", CGlobals.FacturaTime);
        editor.putInt("modelo", CGlobals.modelo);
        editor.commit();

        // With back navigation disabled, this is the only exit from the screen.
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Clears the printer label whether or not a printer was paired.
     */
    public void desvincular(View view) {
        if(Printooth.INSTANCE.hasPairedPrinter()){
            Printooth.INSTANCE.removeCurrentPrinter();
            Toast.makeText(this, "Impresora desvinculada", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "No se tiene impresora vinculada", Toast.LENGTH_LONG).show();
        }

        txtImpresora.setText("");
    }

    /**
     * Removes any existing pairing first, so the printer chosen in ScanningActivity becomes the
     * only one. onActivityResult matches request code 115.
     */
    public void vincular(View view) {
        if(Printooth.INSTANCE.hasPairedPrinter()){
            Printooth.INSTANCE.removeCurrentPrinter();
        }
        Intent i = new Intent(this, ScanningActivity.class);
        startActivityForResult(i,115);
    }

    /**
     * Works out the path of logo.jpg in the app-specific Downloads directory and logs whether the
     * file exists; it copies nothing. It sets rutaImagen and returns the directory.
     */
    private File crearImagen2() throws IOException {
        String nombreImagen = "logo.jpg";
        // Obtener el directorio de almacenamiento externo específico de la aplicación
        File directorio = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Obtener la ruta del archivo de imagen
        File archivoImagen = new File(directorio, nombreImagen);

        if (archivoImagen.exists()) {
            System.out.println("El archivo existe en: " + archivoImagen.getAbsolutePath());
        } else {
            System.out.println("El archivo NO existe en: " + archivoImagen.getAbsolutePath());
        }

        rutaImagen = directorio.toString() + "/" + nombreImagen;
        return directorio;
    }

    /**
     * Looks for logo.PNG in the app-specific Downloads directory and, if it is missing, copies it
     * from the public Downloads directory. An existing copy is reused and never overwritten, so a
     * newer file in public Downloads is not picked up.
     */
    private File crearImagen() throws IOException {
        String nombreImagen = "logo.PNG";
        // Obtener el directorio de almacenamiento externo específico de la aplicación
        File directorio = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Obtener la ruta del archivo de imagen destino en el almacenamiento privado
        File archivoImagen = new File(directorio, nombreImagen);

        if (archivoImagen.exists()) {
            System.out.println("El archivo existe en: " + archivoImagen.getAbsolutePath());
        } else {
            System.out.println("El archivo NO existe en: " + archivoImagen.getAbsolutePath());
            // Ruta del archivo de origen en el directorio de descargas general
            File directorioDescargasGenerales = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File archivoOrigen = new File(directorioDescargasGenerales, nombreImagen);

            // When the source is missing, only a message is logged and no exception is thrown, so
            // the caller still records the target path.
            if (archivoOrigen.exists()) {
                // Copiar el archivo de origen al directorio de almacenamiento privado
                try (InputStream in = new FileInputStream(archivoOrigen);
                     OutputStream out = new FileOutputStream(archivoImagen)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies 1024 bytes at a time; read returns -1 at end of file, which ends the
                    // loop. try-with-resources closes both streams.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    System.out.println("Archivo copiado a: " + archivoImagen.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Rethrown so that aceptar's catch logs it and skips updating ruta_logo.
                    throw e; // Lanza la excepción para ser capturada por el método que llama
                }

            } else {
                System.out.println("El archivo no existe en la ubicación de origen: " + archivoOrigen.getAbsolutePath());
            }
        }

        rutaImagen = directorio.toString() + "/" + nombreImagen;
        return directorio;
    }

    /**
     * The identifier is kept only in CGlobals.identificador and shown in a toast; aceptar does not
     * write it to the preferences.
     */
    public void obtener_imei(View view) {
        String identificador = getIMEI();

        // An empty or missing IMEI switches the identifier to the MAC address or ANDROID_ID.
        if(identificador == null || identificador.equals("")){
            identificador = getMacAddress();
        }

        CGlobals.identificador = identificador;
        Toast.makeText(this, CGlobals.identificador, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, including a cancelled scan or a different request code, shows the
        // "not paired" toast and leaves the label unchanged.
        if(requestCode == 115 && resultCode == Activity.RESULT_OK){
            Toast.makeText(this, "Impresora vinculada", Toast.LENGTH_LONG).show();
            txtImpresora.setText(Printooth.INSTANCE.getPairedPrinter().getName());
        } else {
            Toast.makeText(this, "Impresora NO vinculada", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps barcode and QR mutually exclusive: turning on the barcode switch turns off QR.
     */
    public void codigo_barras(View view) {
        Switch swCodigoBarras = findViewById(R.id.swCodigoBarras);
        Switch swImprimeQR = findViewById(R.id.swimprimeQR);

        if (swCodigoBarras.isChecked() == true && swImprimeQR.isChecked() == true) {
            swImprimeQR.setChecked(false);
        }
    }

    /**
     * Mirror of codigo_barras: turning on QR turns off the barcode switch.
     */
    public void codigo_qr(View view) {
        Switch swCodigoBarras = findViewById(R.id.swCodigoBarras);
        Switch swImprimeQR = findViewById(R.id.swimprimeQR);

        if (swImprimeQR.isChecked() == true && swCodigoBarras.isChecked() == true) {
            swCodigoBarras.setChecked(false);
        }
    }

    /**
     * Empty and without a super call, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Uses only the interface named wlan0 (case-insensitive). A null hardware address, a missing
     * wlan0 interface or any exception all fall back to Settings.Secure.ANDROID_ID.
     */
    public String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // b & 0xFF turns the signed byte into 0..255 before hex formatting, and digits
                    // are not zero-padded. For example, bytes 0x02, 0x00, 0xAB give "2:0:ab:".
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    // Drops the trailing colon left by the loop, so "2:0:ab:" becomes "2:0:ab".
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "" on API 29 and above, which makes obtener_imei fall back to getMacAddress. Below
     * API 29, it also returns "" when READ_PHONE_STATE is not granted.
     */
    public String getIMEI() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                return "";
            }
            // On API 26 to 28 there is no explicit permission check; a missing READ_PHONE_STATE
            // surfaces as SecurityException, which is caught here.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                return  telephonyManager.getImei();
            } catch (SecurityException e) {
                Toast.makeText(this, "Permiso para obtener el IMEI denegado", Toast.LENGTH_LONG).show();
                return "";
            }
        } else {
            // Below API 26, the permission is checked explicitly before the older getDeviceId
            // call.
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permiso para obtener el IMEI denegado", Toast.LENGTH_LONG).show();
                return "";
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getDeviceId();
            }
        }
    }

}
