/*
 * Runs as a background IntentService that first checks this device against a license fetched from
 * the server and, if that passes, polls the server for transactions whose tickets must be printed.
 * Each poll asks two endpoints for a pending transaction, and the reply's tipo picks a builder
 * that downloads the ticket JSON and lays it out as 32-column text with marker strings for the
 * logo, bold or centered lines, Code 128 barcodes and QR codes. The lines go either to the
 * integrated printer SDK (CGlobals.modelo 1) or, through getSomePrintables, to a paired Printooth
 * Bluetooth printer. After a print the transaction is posted back to the server as printed. State
 * is shared through static CGlobals fields: server URL, logo choice, which codes to print, and
 * proceso_impresion, which keeps the poll loop alive.
 */
package com.example.mysql.background;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.mysql.ApiService;
import com.example.mysql.CCrc32;
import com.example.mysql.CGlobals;
import com.example.mysql.CXXTEA;
import com.example.mysql.Estructura.CResponse;
import com.example.mysql.MainActivity;
import com.example.mysql.R;
import com.example.mysql.Servidor;
import com.example.mysql.error_licencia;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.data.printable.ImagePrintable;
import com.mazenrashed.printooth.data.printable.Printable;
import com.mazenrashed.printooth.data.printable.TextPrintable;
import com.mazenrashed.printooth.data.printer.DefaultPrinter;
import com.mazenrashed.printooth.utilities.Printing;
import com.selderix.sdk.print.PrinterProviderImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * As an IntentService, onHandleIntent runs on the service's worker thread. That is why the
 * blocking Retrofit execute() calls, Thread.sleep pauses and the join in print_selderix can run
 * inline here without a callback.
 */
public class impresionTrasaccion extends IntentService {
    /**
     * Print manager used by print_selderix. It is fetched again with
     * PrinterProviderImpl.getInstance(this) just before every print_selderix call, so it is
     * non-null whenever that method's thread runs.
     */
    private PrinterProviderImpl mPrintManager = null;
    /**
     * Busy flag for print_selderix. It is set while a print thread holds the printer, and cleared
     * on every exit of that thread. A run that finds it already true returns without printing,
     * which makes print_selderix throw.
     */
    boolean isPrintting = false;

    @Override
    protected void onHandleIntent(Intent intent) {
        // License codes from valida_licencia: 0 means the device is authorized; 101 is a failed
        // call or parse; 102 is a device absent from the license; 103 is a server error status. A
        // plain 1 (empty URL, failed decryption, missing "==" or CRC mismatch) falls into the
        // default message below.
        int l_res=valida_licencia();
        if(l_res!=0) {
            String mensaje_error="";
            switch (l_res)
            {
                case 101:{
                    // Code 101 also covers exceptions raised while reading the decrypted license,
                    // not only network failures, because valida_licencia returns 101 from both
                    // catch blocks.
                    mensaje_error="Error al consumir servicio liga >"+ CGlobals.url+"< es posible que no se tenga conexión con el servidor.";

                    break;
                }
                case 102:{
                    // The ID shown is chosen in the same order valida_licencia uses for matching:
                    // the IMEI first, then, when that is empty, the wlan0 MAC or ANDROID_ID. The
                    // administrator therefore sees the exact value that has to be added to the
                    // license list.
                    String ide=getIMEI();
                    if(ide.equals(""))
                        ide=getMacAddress();

                    mensaje_error="Este dispositivo no se encuentra registrado en la licencia. Favor de validarlo con el administrador \n" +
                            "ID:" +
                            "\n" +
                            ide;
                    break;
                }
                case 103:{
                    mensaje_error="El servidor contesto con un codigo de error";
                    break;

                }
                default:{
                    mensaje_error="Error no identificado";
                    break;
                }
            }
            // On any license failure the poll flag is dropped and the stored login preferences are
            // wiped, so the loop below never starts. The user is then sent to the error screen.
            CGlobals.proceso_impresion=0;
            SharedPreferences preferences = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
            preferences.edit().clear().commit();
            Intent inten = new Intent(getApplicationContext(), error_licencia.class);
            inten.putExtra("error",mensaje_error);
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK. Without
            // it, startActivity throws.
            inten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(inten);
            return;
        }

        // The loop lasts while another part of the program keeps proceso_impresion at 1. When no
        // printer mode is enabled, it keeps spinning with a 2 s pause so polling can resume if the
        // globals change.
        while (CGlobals.proceso_impresion == 1) {
            // Both fetches run in every pass: first a pending end-of-transaction ticket, then a
            // ticket queued for printing. Each fetch pauses 4 s on its own, so a pass with nothing
            // to print lasts at least 4 + 4 + 2 = 10 s plus network time.
            if(CGlobals.imprime_bluetooth==1||CGlobals.modelo==1) {
                obtener_fin_transaccion();
                obtener_ticket_imprimir();
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the marker lines built by the consultar_* methods into Printooth printables for the
     * Bluetooth path. A line "LGOGL" becomes the logo image; "barq_" plus content becomes a QR
     * image; "barc_" plus content becomes a barcode image followed by its text. Lines starting
     * with <BC>, <BL> or <NC> become bold centered, bold left, or plain centered text. Anything
     * else is printed as-is using code page PC437.
     */
    private ArrayList<Printable> getSomePrintables(ArrayList<String> impresion) {
        String cadena="";
        String sub="";
        ArrayList<Printable> al = new ArrayList<>();

        for (String s:impresion)
        {
            cadena=s;
            // The whole line must equal "LGOGL". In the builders it is the first entry of every
            // copy, so each copy starts with the logo.
            if(s.equals("LGOGL")){
                Bitmap bm = null;
                // Logo values 1 to 15 choose a bundled drawable, and 16 loads an image file from
                // CGlobals.ruta_logo. Any other value leaves bm null, so no logo is added.
                switch (CGlobals.logo){
                    case 1:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.glogo);
                        break;
                    }
                    case 2:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.pemex);
                        break;
                    }
                    case 3:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.pemexdos);
                        break;
                    }
                    case 4:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.g500);
                        break;
                    }
                    case 5:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.g500dos);
                        break;
                    }
                    case 6:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.mobil);
                        break;
                    }
                    case 7:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.bp);
                        break;
                    }
                    case 8:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.bpdos);
                        break;
                    }
                    case 9:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.gulf);
                        break;
                    }
                    case 10:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.shell);
                        break;
                    }
                    case 11:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.shelldos);
                        break;
                    }
                    case 12:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.avia);
                        break;
                    }
                    case 13:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.valero);
                        break;
                    }
                    case 14:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.petroblue);
                        break;
                    }
                    case 15:{
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.akron_2);
                        break;
                    }
                    case 16:{
                        File TEMP_PHOTO_FILE = new File(CGlobals.ruta_logo, "");
                        bm = BitmapFactory.decodeFile(TEMP_PHOTO_FILE.getAbsolutePath());
                        break;
                    }
                }
                // The continue runs even when no image was added, so the "LGOGL" marker itself is
                // never printed as text.
                if (CGlobals.logo!=0&&bm!=null)
                    al.add(new ImagePrintable.Builder(bm).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).setNewLinesAfter(1).build());
                continue;
            }
            // The prefix check needs more than five characters. A bare "barq_" or "barc_"
            // therefore falls through to plain text instead of producing an empty code.
            if(cadena.length()>5){
                sub=cadena.substring(0,5);
                if (sub.equals("barq_")) {
                    String qr = cadena.substring(5);
                    // Everything after the five-character prefix is the QR payload. For example,
                    // "barq_t00100000000123" encodes "t00100000000123".
                    Bitmap image = encodeAsBitmap(qr);
                    al.add(new ImagePrintable.Builder(image).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).build());
                    continue;
                }
                if (sub.equals("barc_")) {
                    String codigo = cadena.substring(5);
                    // The barcode gets a centered human-readable copy of its content below it,
                    // plus one blank line after that.
                    Bitmap image = bitmapBarcode(codigo);
                    al.add(new ImagePrintable.Builder(image).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).build());
                    al.add(new TextPrintable.Builder().setText(codigo).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).setNewLinesAfter(1).build());
                    continue;
                }
            }
            // The four-character tags are stripped before printing. For example, "<BC>Firma\n"
            // prints "Firma" bold and centered.
            if(cadena.length()>4){
                sub=cadena.substring(0,4);
                if (sub.equals("<BC>")) {
                    cadena=cadena.substring(4);
                    al.add(new TextPrintable.Builder().setText(cadena).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).setEmphasizedMode(DefaultPrinter.Companion.getEMPHASIZED_MODE_BOLD()).build());
                    continue;
                }
                if (sub.equals("<BL>")) {
                    cadena=cadena.substring(4);
                    al.add(new TextPrintable.Builder().setText(cadena).setEmphasizedMode(DefaultPrinter.Companion.getEMPHASIZED_MODE_BOLD()).build());
                    continue;
                }
                if (sub.equals("<NC>")) {
                    cadena=cadena.substring(4);
                    al.add(new TextPrintable.Builder().setText(cadena).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).build());
                    continue;
                }
            }
            // Untagged lines keep their own embedded newlines. Because the builders add multi-line
            // blocks as single entries, one entry can print many rows.
            al.add(new TextPrintable.Builder().setText(s).setCharacterCode(DefaultPrinter.Companion.getCHARCODE_PC437()).build());
        }

        // Two blank lines end the job so the last printed row clears the tear bar.
        al.add(new TextPrintable.Builder().setText("\n\n").build());
        return al;
    }

    /**
     * Renders content as a 250×250 QR bitmap by copying each ZXing matrix cell into one pixel,
     * black for set cells and white otherwise. It returns null when ZXing cannot encode the
     * content.
     */
    Bitmap encodeAsBitmap(String contenido) {
        Writer writer = new QRCodeWriter();
        try {
            int width=250;
            int height=250;
            BitMatrix bm = writer.encode(contenido, BarcodeFormat.QR_CODE, width, height);
            Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The copy is column by column over the full 250×250 area, since the encoder was asked
            // for exactly that size.
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    mBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            return mBitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same approach as encodeAsBitmap, but as a Code 128 bitmap 350 pixels wide and 50 high. It
     * also returns null when encoding fails.
     */
    Bitmap bitmapBarcode(String contenido) {
        Writer writer = new Code128Writer();
        try {
            BitMatrix bm = writer.encode(contenido, BarcodeFormat.CODE_128, 350, 50);
            Bitmap mBitmap = Bitmap.createBitmap(350, 50, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < 350; i++) {
                for (int j = 0; j < 50; j++) {
                    mBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            mBitmap.createScaledBitmap(mBitmap,350,50,false);
            return mBitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the server, for this app's id, whether a finished transaction is waiting for its
     * ticket. It then prints it with the local or remote builder. The return value is always 0 and
     * is ignored by the caller.
     */
    private int obtener_fin_transaccion()
    {
        Gson gson = new GsonBuilder().setLenient().create();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(CGlobals.url)
                .addConverterFactory(GsonConverterFactory.create(gson));

        Retrofit retrofit = builder.build();
        ApiService client = retrofit.create(ApiService.class);

        try {
            // Retrofit and its lenient Gson converter are rebuilt on every call from CGlobals.url,
            // so a URL change made elsewhere takes effect on the next poll.
            Call<CResponse> call=client.getEndTransaccionBT(CGlobals.id_aplicacion);
            Response<CResponse> result = call.execute();
            CResponse respuesta;
            respuesta=result.body();
            System.out.println("Respuesta transacciones: " + respuesta.estatus);
            if (respuesta.estatus == 0) {
                JSONObject jsonTransaccion;
                // The envelope's respuesta field is itself a JSON string. It carries
                // id_transaccion and tipo as strings, which is why they go through getString and
                // Integer.valueOf rather than getInt.
                jsonTransaccion = new JSONObject(respuesta.respuesta);

                int id_tran= Integer.valueOf(jsonTransaccion.getString("id_transaccion") );
                int tipo= Integer.valueOf(jsonTransaccion.getString("tipo") );
                // tipo 1 is a transaction made at this station and goes to the multi-copy builder.
                // tipo 2 is a remote transaction. Other values are silently skipped.
                if(tipo==1) {
                    consultar_ticket_transaccion(id_tran);
                }
                if(tipo==2) {
                    consultar_ticket_transaccion_remota(id_tran);
                }
            }
            else
            {
                // "No existe" is the normal reply when nothing is pending, so only other messages
                // are shown to the user.
                if (!respuesta.estatus_mensaje.equals("No existe")) {
                    Toast.makeText(this,"Error: " + respuesta.estatus_mensaje,Toast.LENGTH_SHORT).show();
                }
            }

        }
        catch (Exception Ex)
        {
            // Network errors, a null body and JSON errors all end here as a toast. The 4 s pause
            // below still runs afterward.
            Toast.makeText(this,Ex.getMessage(),Toast.LENGTH_SHORT).show();
        }

        try {
            // This pause, together with the one in obtener_ticket_imprimir and the 2 s in
            // onHandleIntent, paces the polling.
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same pattern as obtener_fin_transaccion, but against the print-queue endpoint. A local
     * transaction goes to consultar_ticket_imprimir, which prints a single copy, while a remote
     * one uses the same remote builder.
     */
    private int obtener_ticket_imprimir()
    {
        Gson gson = new GsonBuilder().setLenient().create();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(CGlobals.url)
                .addConverterFactory(GsonConverterFactory.create(gson));

        Retrofit retrofit = builder.build();
        ApiService client = retrofit.create(ApiService.class);

        try {
            Call<CResponse> call=client.getTicketImprimir(CGlobals.id_aplicacion);
            Response<CResponse> result = call.execute();
            CResponse respuesta;
            respuesta=result.body();
            System.out.println("Respuesta transacciones 1: " + respuesta.estatus);
            System.out.println("Respuesta respuesta 1: " + respuesta.respuesta);
            System.out.println("Respuesta estatus_mensaje 1: " + respuesta.estatus_mensaje);
            if (respuesta.estatus == 0) {
                JSONObject jsonTransaccion;
                jsonTransaccion = new JSONObject(respuesta.respuesta);

                int id_tran= Integer.valueOf(jsonTransaccion.getString("id_transaccion") );
                int tipo= Integer.valueOf(jsonTransaccion.getString("tipo") );
                if(tipo==1) {
                    consultar_ticket_imprimir(id_tran);
                }
                if(tipo==2) {
                    consultar_ticket_transaccion_remota(id_tran);
                }
            }
            else
            {
                if (!respuesta.estatus_mensaje.equals("No existe")) {
                    Toast.makeText(this,"Error: " + respuesta.estatus_mensaje,Toast.LENGTH_SHORT).show();
                }
            }

        }
        catch (Exception Ex)
        {
            Toast.makeText(this,Ex.getMessage(),Toast.LENGTH_SHORT).show();
        }

        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds and prints one copy of a local ticket with a detailed payment list. It fetches the
     * ticket JSON by transaction id, lays out the header, customer block, sale data, payment
     * methods, products and totals, and adds optional barcode/QR, signature and footer lines. On
     * success it posts the transaction as printed. The return value is always 1.
     */
    private int consultar_ticket_imprimir(int id_transaccion) {
        Gson gson = new GsonBuilder().setLenient().create();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(CGlobals.url)
                .addConverterFactory(GsonConverterFactory.create(gson));

        Retrofit retrofit = builder.build();
        ApiService client = retrofit.create(ApiService.class);

        try {
            Call<CResponse> call = client.getTicketTransaccionId(id_transaccion);
            Response<CResponse> result = call.execute();
            CResponse respuesta;
            respuesta = result.body();

            if (respuesta.estatus == 0) {
                System.out.println("HOLAAAAAAA");
                ArrayList<String> impresion = new ArrayList<>();
                JSONObject ticket,jsonEstacion,jsonTransaccion,jsonVenta,jsonTotales;
                JSONArray jsonArrayDetalles,jsonArrayFormasPago;
                // The ticket object holds its sections as JSON strings that are parsed again:
                // estacion, transaccion, venta and totales as objects, and detalles and
                // formas_pago_list as arrays.
                ticket = new JSONObject(respuesta.respuesta);
                jsonEstacion = new JSONObject(ticket.getString("estacion"));
                jsonTransaccion = new JSONObject(ticket.getString("transaccion"));
                jsonVenta = new JSONObject(ticket.getString("venta"));
                jsonTotales = new JSONObject(ticket.getString("totales"));
                jsonArrayDetalles = new JSONArray(ticket.getString("detalles"));
                jsonArrayFormasPago = new JSONArray(ticket.getString("formas_pago_list"));
                // These lists feed print_selderix in parallel, one entry per copy. Here there is
                // one copy, so each list gets exactly one entry, and index 0 is read.
                List<String> cadena_total_arr= new ArrayList<String>();
                List<String> codigo_br_arr= new ArrayList<String>();
                List<String> codigo_qr1_arr= new ArrayList<String>();
                List<String> codigo_qr2_arr= new ArrayList<String>();
                List<String> cadena_firma_arr= new ArrayList<String>();
                List<String> cadena_pie_arr= new ArrayList<String>();
                String cadena_total="";String cadena="";
                String cadena1="";String cadena2="";String cadena3="";String cadena4="";String cadena5="";String cadena6="";String cadena7="";String cadena8="";
                String pos="";String forma_pago="";
                String codigo_br="";String codigo_qr1="";String codigo="";
                String producto="";String cadena_firma="";String cadena_pie="";double volu=0.0;String cadena_total1="";
                int ticket_copia = jsonTransaccion.getInt("ticket_copia");
                int ticket_firma = jsonTransaccion.getInt("ticket_firma");
                String isl="";
                String bomb="";
                int id_tran= Integer.valueOf(jsonTransaccion.getString("id_transaccion") );
                int id_bomb= Integer.valueOf(jsonVenta.getString("id_bomba") );
                int muestra_saldo_cliente= Integer.valueOf(jsonTransaccion.getString("muestra_saldo_ticket") );
                // impreso is 0 when the ticket has not been printed before. It decides between
                // ORIGINAL and COPIA and whether codes and WebId appear.
                int copia= Integer.valueOf(jsonTransaccion.getString("impreso") );
                // tipo ends as 2 when the ticket belongs to a customer other than id_pg, and as 1
                // otherwise. Only tipo 1 originals get the WebId line, barcode and QR.
                int tipo=2;
                // The "LGOGL" marker opens both the Printooth line list and the SDK text.
                // print_selderix relies on it being the first five characters: it reads the logo
                // from it and strips it off.
                cadena = "LGOGL";
                impresion.add(cadena);
                cadena_total += cadena;
                cadena1 = "";
                // Station header: trade name, type and id, RFC and permit number, one per line,
                // all added as a single printable entry.
                cadena2 = cadena1 + jsonEstacion.getString("nombre_comercial") + "\n";
                cadena3 = cadena2 + jsonEstacion.getString("tipo") + " " + jsonEstacion.getString("id_estacion") + "\n";
                cadena4 = cadena3 + "RFC: " + jsonEstacion.getString("rfc") + "\n";
                cadena5 = cadena4 + "Per. CRE: " + jsonEstacion.getString("numeroCRE") + "\n";
                cadena6=cadena5+"     \n";
                impresion.add(cadena6);
                JSONArray jsonEncabezado,jsonPie;
                // encabezado and pie are arrays of objects whose linea field is one printed row.
                // An empty array adds an empty entry.
                jsonEncabezado=new JSONArray(ticket.getString("encabezado"));
                jsonPie=new JSONArray(ticket.getString("pie"));
                cadena_total1=cadena_total+cadena6;
                cadena7="";
                for (int i = 0; i < jsonEncabezado.length(); i++) {
                    JSONObject linea = jsonEncabezado.getJSONObject(i);
                    cadena7 += linea.getString("linea") + "\n";
                }
                impresion.add(cadena7);
                cadena_total1 += cadena7;
                cadena7="";
                // A customer different from id_pg gets the full fleet block: vehicle, plate,
                // driver, tag, reference, odometer, and optionally efficiency and balance.
                if (jsonTransaccion.getInt("id_cliente") != jsonTransaccion.getInt("id_pg")) {
                    tipo=2;
                    cadena7 += "--------------------------------\n";
                    cadena7 += "Cliente  :" + jsonTransaccion.getString("id_cliente")+" - "+jsonTransaccion.getString("tipo_cliente")+" - \n";
                    cadena7 += "Empresa  :" + jsonTransaccion.getString("razon_social") + "\n";
                    cadena7 += "Vehiculo :" + jsonTransaccion.getString("id_vehiculo") + "\n";
                    cadena7 += "Placa    :" + jsonTransaccion.getString("placa") + "\n";
                    cadena7 += "Modelo   :" + jsonTransaccion.getString("modelo") + "\n";
                    cadena7 += "Num Eco  :" + jsonTransaccion.getString("numero_economico") + "\n";
                    // With id_chofer 0 the free-text conductor field is printed. Otherwise the
                    // registered driver's nombre is printed.
                    if (jsonTransaccion.getInt("id_chofer") == 0)
                        cadena7 += "Conductor:" + jsonTransaccion.getString("conductor") + "\n";
                    else
                        cadena7 += "Conductor:" + jsonTransaccion.getString("nombre") + "\n";
                    cadena7 += "Tag      :" + jsonTransaccion.getString("id_tag") + "\n";
                    cadena7 += "Ref      :" + jsonTransaccion.getString("referencia") + "\n";
                    cadena7 += "Odometro :" + jsonTransaccion.getString("odometro") + "\n";
                    double odom = Double.valueOf(jsonTransaccion.getString("odometro_diferencia"));
                    // The loop keeps only the last detail's volume, so efficiency is computed
                    // against that product line alone.
                    for (int i = 0; i < jsonArrayDetalles.length(); i++) {
                        JSONObject detail = jsonArrayDetalles.getJSONObject(i);
                        volu = Double.valueOf(detail.getString("volumen"));
                    }
                    // Efficiency is printed only for a positive odometer difference. For example,
                    // a difference of 400 with a last volume of 40 prints "Ren :10.000000Km/L".
                    if(odom>0) {
                        double dif_odom = odom / volu;
                        String rendimiento = String.format("%,.6f", dif_odom);
                        cadena7 += "Ren :" + rendimiento + "Km/L\n";
                    }
                    // The balance line depends on the transaction flag muestra_saldo_ticket, not
                    // on a global setting.
                    if (muestra_saldo_cliente > 0) {
                        cadena7 += "Saldo    :" + jsonTransaccion.getString("saldo") + "\n";
                    }
                }
                else
                {
                    // The id_pg case gets only a blank line and the company name instead of the
                    // fleet block.
                    tipo=1;
                    cadena7 += "   \n";
                    cadena7 += "Empresa  :" + jsonTransaccion.getString("razon_social") + "\n";
                }
                cadena7 += "--------------------------------\n";

                // Any non-zero impreso value prints COPIA and is reduced to 1, because copia
                // becomes the first digit of the verification code.
                if (copia==0)
                {
                    cadena7+="           ORIGINAL\n";
                }
                else
                {
                    cadena7+="           COPIA\n";
                    copia=1;
                }
                cadena7+="--------------------------------\n\n";
                // The code is derived from pump, transaction and copy flag (see obtener_codigo).
                // It is shown as WebId and used as barcode/QR content with a leading "t".
                codigo=obtener_codigo(id_bomb,id_tran,copia);
                cadena7+= "Fecha Vta  :" + jsonVenta.getString("fecha_venta")+"\n";
                cadena7+= "Fecha Imp  :" + jsonVenta.getString("fecha_actual")+"\n";
                cadena7+= "Turno      :" + jsonVenta.getString("id_turno")+"\n";
                cadena7+= "Transacción:" + jsonTransaccion.getString("id_transaccion")+"\n";
                // WebId appears only on an original of a tipo 1 ticket, the same condition that
                // controls the barcode and QR below.
                if(copia==0&&tipo==1)
                    cadena7+= "WebId      :t" + codigo +"\n";
                cadena7+= "Venta      :" + jsonVenta.getString("id_venta")+"\n";
                // Island, pump and position are right-aligned to two characters with spaces turned
                // into zeros, so "3" prints as "03". Values of three or more characters are left
                // as they are.
                isl=String.format("%2s", jsonVenta.getString("id_isla")).replace(' ', '0');
                cadena7+= "Isla       :" +isl+"\n";
                bomb=String.format("%2s", jsonVenta.getString("id_bomba")).replace(' ', '0');
                cadena7+= "Bomba      :" +bomb+"\n";
                pos=String.format("%2s", jsonVenta.getString("id_posicion")).replace(' ', '0');
                cadena7+= "Posición   :" + pos+"\n";
                cadena7+= "Forma Pago :"+"\n";

                // Each payment method prints its amount on the same row, then an optional
                // bank/account line and an optional remitting-company line.
                for (int i = 0; i < jsonArrayFormasPago.length(); i++) {
                    JSONObject formapago = jsonArrayFormasPago.getJSONObject(i);
                    forma_pago = formapago.getString("forma_pago");
                    double monto = Double.valueOf(formapago.getString("monto"));
                    String banco = formapago.getString("banco");
                    String cuenta = formapago.getString("cuenta");
                    String emp_rem = formapago.getString("emp_rem");
                    String mon=String.format("$ %,.2f", monto);
                    int tam_fp=forma_pago.length();
                    int tam_mon=mon.length();
                    int mot=0;
                    // espacios para alinear el monto a la derecha del renglón
                    if(tam_fp<34)
                    {
                        // For short names the amount field is widened so the two fit the row. For
                        // example, "EFECTIVO" (8) and "$ 500.00" (8) give a width of 34 - 16 = 18,
                        // so the row is "EFECTIVO " plus ten spaces plus the amount, 27 characters
                        // in total.
                        mot=34-(tam_fp+tam_mon);
                    }
                    else
                    {
                        // For names of 34 characters or more the width is recomputed. A
                        // 36-character name gives 36 - 34 = 2, and with an 8-character amount the
                        // width becomes 32 - (2 + 8) = 22.
                        mot=tam_fp-34;
                        mot=32-(mot+tam_mon);
                    }
                    String m=""+mot+"";
                    mon = String.format("%1$"+m+"s", mon).replace(' ', ' ');
                    cadena7+=forma_pago+" ";
                    cadena7+=mon+"\n";
                    // The bank is printed before the account and between asterisks. The account
                    // line closes the row with its own newline, so with a bank but no account the
                    // next text continues on the same row.
                    if(banco.length()>0)
                        cadena7+="*"+banco+"  ";
                    if(cuenta.length()>0)
                    cadena7+=cuenta+"*\n";
                    if(emp_rem.length()>0)
                        cadena7+="         -"+emp_rem+"\n";
                }
                cadena7+="\n\n" ;
                cadena7+="PRODUCTO" +"\n";
                cadena7+="  CANTIDAD   PRECIO        TOTAL"+"\n";
                cadena7+="--------------------------------"+"\n";
                // Each product takes two rows: the name on one, then quantity with unit, unit
                // price and amount on the next.
                for (int i = 0; i < jsonArrayDetalles.length(); i++) {
                    JSONObject detalle = jsonArrayDetalles.getJSONObject(i);
                     producto = detalle.getString("nombre");
                    String clave_unidad = detalle.getString("clave_unidad");
                    double volumen = Double.valueOf(detalle.getString("volumen"));
                    double precio = Double.valueOf(detalle.getString("precio"));
                    double monto = Double.valueOf(detalle.getString("monto"));
                    String vol = String.format("%,.3f", volumen);
                    String pre = String.format("$ %,.2f",precio);
                    String mon = String.format("$ %,.2f",monto);
                    // Names are cut to 30 characters and then padded to 30, so every name row has
                    // the same width.
                    if (producto.length()>30)
                        producto =producto.substring(0,30);
                    producto = String.format("%-30s",producto);
                    cadena7+=producto+"\n";
                    // The quantity, price and amount columns are 10, 9 and 13 characters, which
                    // matches the 32-dash rule. For example, 40.5 with unit "LTR" gives
                    // "40.500LTR" padded to 10, a price of 22.5 gives "$ 22.50" padded to 9, and
                    // an amount of 911.25 gives "$ 911.25" padded to 13.
                    vol = String.format("%1$10s", vol+clave_unidad).replace(' ', ' ');
                    pre = String.format("%1$9s", pre).replace(' ', ' ');
                    mon = String.format("%1$13s", mon).replace(' ', ' ');
                    cadena7+=vol+pre+mon+"\n";
                }
                cadena7+="\n" ;
                // Totals come from the server's totales object, not from summing the detail lines.
                double iva = Double.valueOf(jsonTotales.getString("iva"));
                double subtotal = Double.valueOf(jsonTotales.getString("subtotal"));
                double total = Double.valueOf(jsonTotales.getString("total"));
                String iva_muestra=String.format("$ %,.2f", iva);
                String subtotal_muestra=String.format("$ %,.2f", subtotal);
                String total_muestra=String.format("$ %,.2f", total);
                // The subtotal, VAT and total columns are 10, 9 and 13 wide, again 32 in all, so
                // they sit under the "SUBTOTAL IVA TOTAL" heading.
                iva_muestra = String.format("%1$9s", iva_muestra).replace(' ', ' ');
                subtotal_muestra = String.format("%1$10s", subtotal_muestra).replace(' ', ' ');
                total_muestra = String.format("%1$13s", total_muestra).replace(' ', ' ');
                cadena7+="\n  SUBTOTAL      IVA        TOTAL\n";
                cadena7+="--------------------------------"+"\n";
                cadena7+=subtotal_muestra+iva_muestra+total_muestra+"\n";
                cadena7+="    \n";
                // The whole body, from customer block to totals, goes in as one entry. It is
                // appended to the SDK text as well.
                impresion.add(cadena7);
                cadena_total1+=cadena7;
                // A barcode is added only when the global switch is on, the ticket is an original
                // and tipo is 1. Its marker line "barc_t" plus the code serves both print paths.
                if(copia==0){
                    if(CGlobals.imprime_cb==1) {
                        if (tipo == 1) {
                            cadena8 = "barc_t" + codigo;
                            codigo_br += cadena8;
                            impresion.add(cadena8);
                        }
                    }
                }

                // The barcode entry is added even when empty, so the list stays aligned with the
                // others per copy.
                codigo_br_arr.add(codigo_br);
                if(copia==0){
                    if(CGlobals.imprime_qr==1) {
                        if (tipo == 1) {
                            cadena8 = "barq_t" + codigo;
                            codigo_qr1 += cadena8;
                            impresion.add(cadena8);
                        }
                    }
                }
                codigo_qr1_arr.add(codigo_qr1);

                // With ticket_firma 1, the Printooth path gets four blank lines, a signature rule
                // and a bold centered "Firma".
                if (ticket_firma==1)
                {
                    cadena8="\n\n\n\n________________________________\n";
                    impresion.add(cadena8);
                    cadena8="<BC>Firma\n";
                    impresion.add(cadena8);
                    cadena_firma=cadena_firma+cadena8;
                }
                cadena_firma_arr.add(cadena_firma);
                cadena8="";
                // The footer lines go both into the Printooth entry and into the separate SDK
                // footer text.
                for (int i = 0; i < jsonPie.length(); i++) {
                    JSONObject linea = jsonPie.getJSONObject(i);
                    cadena8 += linea.getString("linea") + "\n";
                    cadena_pie += linea.getString("linea") + "\n";
                }
                cadena_pie_arr.add(cadena_pie);
                impresion.add(cadena8);
                cadena8="\n  \n";
                impresion.add(cadena8);
                // The SDK text holds the logo marker, header, encabezado and body. Codes,
                // signature and footer reach the SDK through their own lists.
                cadena_total_arr.add(cadena_total1);
                System.out.println("CGlobals.modelo: "+CGlobals.modelo);
                // modelo 1 prints on the integrated printer through the SDK. Any other value uses
                // the Printooth printer.
                if(CGlobals.modelo==1) {
                    mPrintManager = PrinterProviderImpl.getInstance(this);
                    print_selderix(cadena_total_arr,codigo_br_arr,codigo_qr1_arr,codigo_qr2_arr,cadena_firma_arr,cadena_pie_arr,0);
                }
                else {
                    Printing printing = null;

                    // Printooth.INSTANCE is the library's singleton, and printer() returns the
                    // printing handle for the paired device.
                    if (Printooth.INSTANCE.hasPairedPrinter())
                        printing = Printooth.INSTANCE.printer();
                    else
                        Toast.makeText(getApplicationContext(), "printing==null",
                                Toast.LENGTH_SHORT).show();
                    // The ticket is sent as one job, then after 3 s a second job with a single "."
                    // is sent.
                    printing.print(getSomePrintables(impresion));
                    Thread.sleep(3000);
                    ArrayList<Printable> al = new ArrayList<>();
                    Printable pr = new TextPrintable.Builder().setText(".").build();
                    al.add(pr);
                    printing.print(al);
                }
                // This is reached only if printing did not throw. A failed SDK print makes
                // print_selderix throw, which skips this line and leaves the transaction unmarked.
                marcar_transaccion_impresa(String.valueOf(id_tran));
            }
            else
            {
                // A non-zero status from the ticket endpoint shows a fixed error toast and prints
                // nothing.
                Toast.makeText(this, "ERROR XDDD", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception Ex)
        {
            // Any failure while parsing, printing or sleeping ends here as a toast, and the
            // transaction is not marked.
            Toast.makeText(this,Ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return 1;
    }

    /**
     * Builds and prints a local ticket in ticket_copia + 1 copies. It differs from
     * consultar_ticket_imprimir in three ways: it shows a single forma_pago field, adds the
     * operator line, and can add a second QR with station, amount and sale time. The Printooth
     * path receives every copy in one line list, while the SDK path receives one entry per copy in
     * each parallel list.
     */
    private int consultar_ticket_transaccion(int id_transaccion) {
        Gson gson = new GsonBuilder().setLenient().create();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(CGlobals.url)
                .addConverterFactory(GsonConverterFactory.create(gson));

        Retrofit retrofit = builder.build();
        ApiService client = retrofit.create(ApiService.class);

        try {
            Call<CResponse> call=client.getTicketTransaccionId(id_transaccion);
            Response<CResponse> result = call.execute();
            CResponse respuesta;
            respuesta=result.body();

            if(respuesta.estatus==0)
            {
                ArrayList<String> impresion = new ArrayList<>();
                JSONObject ticket,jsonEstacion,jsonTransaccion,jsonVenta,jsonTotales;
                JSONArray jsonArrayDetalles;
                ticket = new JSONObject(respuesta.respuesta);
                jsonEstacion = new JSONObject(ticket.getString("estacion"));
                jsonTransaccion = new JSONObject(ticket.getString("transaccion"));
                jsonVenta = new JSONObject(ticket.getString("venta"));
                jsonTotales = new JSONObject(ticket.getString("totales"));
                jsonArrayDetalles = new JSONArray(ticket.getString("detalles"));
                List<String> cadena_total_arr= new ArrayList<String>();
                List<String> codigo_br_arr= new ArrayList<String>();
                List<String> codigo_qr1_arr= new ArrayList<String>();
                List<String> codigo_qr2_arr= new ArrayList<String>();
                List<String> cadena_firma_arr= new ArrayList<String>();
                List<String> cadena_pie_arr= new ArrayList<String>();
                String cadena_total="";String cadena="";
                String cadena1="";String cadena2="";String cadena3="";String cadena4="";String cadena5="";String cadena6="";String cadena7="";String cadena8="";
                String codigo_br="";String codigo_qr1="";String codigo_qr2="";String codigo="";
                String cadena_firma="";String cadena_pie="";double volu=0.0;String cadena_total1="";
                int ticket_copia = jsonTransaccion.getInt("ticket_copia");
                int ticket_firma = jsonTransaccion.getInt("ticket_firma");

                int id_tran= Integer.valueOf(jsonTransaccion.getString("id_transaccion") );
                int id_bomb= Integer.valueOf(jsonVenta.getString("id_bomba") );
                int copia= Integer.valueOf(jsonTransaccion.getString("impreso") );
                int muestra_saldo_cliente= Integer.valueOf(jsonTransaccion.getString("muestra_saldo_ticket") );
                int tipo=0;
                // With ticket_copia 1 and impreso 0, the loop runs twice. The first copy is
                // ORIGINAL with WebId and codes when tipo is 1, and the second is COPIA without
                // them, because copia is set to 1 at the end of each pass.
                for(int j=0;j<=ticket_copia;j++) {
                    // Per-copy strings are cleared at the start of each pass, so every list entry
                    // describes one copy only. The impresion list itself keeps growing across
                    // copies.
                    cadena_total="";cadena="";cadena_total1="";
                    cadena1="";cadena2="";cadena3="";cadena4="";cadena5="";cadena6="";cadena7="";cadena8="";codigo_br="";codigo_qr1="";codigo_qr2="";
                    codigo="";
                    cadena_firma="";cadena_pie="";volu=0;
                    cadena = "LGOGL";
                    impresion.add(cadena);
                    cadena_total += cadena;
                    cadena1 = "";
                    cadena2 = cadena1 + jsonEstacion.getString("nombre_comercial") + "\n";
                    cadena3 = cadena2 + jsonEstacion.getString("tipo") + " " + jsonEstacion.getString("id_estacion") + "\n";
                    cadena4 = cadena3 + "RFC: " + jsonEstacion.getString("rfc") + "\n";
                    cadena5 = cadena4 + "Per. CRE:" + jsonEstacion.getString("numeroCRE") + "\n";
                    cadena6=cadena5+"     \n";
                    impresion.add(cadena6);
                    JSONArray jsonEncabezado,jsonPie;
                    jsonEncabezado=new JSONArray(ticket.getString("encabezado"));
                    jsonPie=new JSONArray(ticket.getString("pie"));
                    cadena_total1=cadena_total+cadena6;
                    cadena7="";
                    for (int i = 0; i < jsonEncabezado.length(); i++) {
                        JSONObject linea = jsonEncabezado.getJSONObject(i);
                        cadena7 += linea.getString("linea") + "\n";
                    }
                    impresion.add(cadena7);
                    cadena_total1 += cadena7;
                    cadena7="";
                    if (jsonTransaccion.getInt("id_cliente") != jsonTransaccion.getInt("id_pg")) {
                        tipo=2;
                        cadena7 += "--------------------------------\n";
                        cadena7 += "Cliente  :" + jsonTransaccion.getString("id_cliente")+" - "+ jsonTransaccion.getString("tipo_cliente") + " - \n";
                        cadena7 += "Empresa  :" + jsonTransaccion.getString("razon_social") + "\n";
                        cadena7 += "Vehiculo :" + jsonTransaccion.getString("id_vehiculo") + "\n";
                        cadena7 += "Placa    :" + jsonTransaccion.getString("placa") + "\n";
                        cadena7 += "Modelo   :" + jsonTransaccion.getString("modelo") + "\n";
                        cadena7 += "Num Eco  :" + jsonTransaccion.getString("numero_economico") + "\n";
                        if (jsonTransaccion.getInt("id_chofer") == 0)
                            cadena7 += "Conductor:" + jsonTransaccion.getString("conductor") + "\n";
                        else
                            cadena7 += "Conductor:" + jsonTransaccion.getString("nombre") + "\n";
                        cadena7 += "Tag      :" + jsonTransaccion.getString("id_tag") + "\n";
                        cadena7 += "Ref      :" + jsonTransaccion.getString("referencia") + "\n";
                        cadena7 += "Odometro :" + jsonTransaccion.getString("odometro") + "\n";
                        double odom = Double.valueOf(jsonTransaccion.getString("odometro_diferencia"));
                        for (int i = 0; i < jsonArrayDetalles.length(); i++) {
                            JSONObject detail = jsonArrayDetalles.getJSONObject(i);
                            volu = Double.valueOf(detail.getString("volumen"));
                        }
                        if(odom>0) {
                            double dif_odom = odom / volu;
                            String rendimiento = String.format("%,.6f", dif_odom);
                            cadena7 += "Ren :" + rendimiento + "Km/L\n";
                        }
                        if (muestra_saldo_cliente > 0) {
                            cadena7 += "Saldo    :" + jsonTransaccion.getString("saldo") + "\n";
                        }
                    }
                    else
                    {
                        tipo=1;
                        cadena7 += "   \n";
                        cadena7 += "Empresa  :" + jsonTransaccion.getString("razon_social") + "\n";
                    }
                        cadena7 += "--------------------------------\n";

                    if (copia==0)
                    {
                        cadena7+="           ORIGINAL\n";
                    }
                    else
                    {
                        cadena7+="           COPIA\n";
                        copia=1;
                    }
                    cadena7+="--------------------------------\n\n";

                    // The code is recomputed per copy with the current copia, so a copy's code
                    // starts with 1 even though it is not printed.
                    codigo=obtener_codigo(id_bomb,id_tran,copia);

                    cadena7+= "Fecha Vta  :" + jsonVenta.getString("fecha_venta")+"\n";
                    cadena7+= "Fecha Imp  :" + jsonVenta.getString("fecha_actual")+"\n";
                    cadena7+= "Turno      :" + jsonVenta.getString("id_turno")+"\n";
                    cadena7+= "Transacción:" + jsonTransaccion.getString("id_transaccion")+"\n";
                    if(copia==0&&tipo==1)
                        cadena7+= "WebId      :t" + codigo +"\n";
                    cadena7+= "Venta      :" + jsonVenta.getString("id_venta")+"\n";
                    cadena7+= "Isla       :" +String.format("%2s", jsonVenta.getString("id_isla")).replace(' ', '0')+"\n";
                    cadena7+= "Bomba      :" +String.format("%2s", jsonVenta.getString("id_bomba")).replace(' ', '0')+"\n";
                    cadena7+= "Posición   :" + String.format("%2s", jsonVenta.getString("id_posicion")).replace(' ', '0')+"\n";
                    // Unlike the single-copy builder, payment is a single field of the transaction
                    // rather than a list with amounts.
                    cadena7+= "Forma Pago :" + jsonTransaccion.getString("forma_pago")+"\n";
                    cadena7+="\n\n" ;
                    cadena7+="PRODUCTO" +"\n";
                    cadena7+="  CANTIDAD   PRECIO        TOTAL"+"\n";
                    cadena7+="--------------------------------"+"\n";
                    for (int i = 0; i < jsonArrayDetalles.length(); i++) {
                        JSONObject detalle = jsonArrayDetalles.getJSONObject(i);
                        String producto = detalle.getString("nombre");
                        String clave_unidad = detalle.getString("clave_unidad");
                        double volumen = Double.valueOf(detalle.getString("volumen"));
                        double precio = Double.valueOf(detalle.getString("precio"));
                        double monto = Double.valueOf(detalle.getString("monto"));
                        if (producto.length()>30)
                            producto =producto.substring(0,30);
                        String vol = String.format("%,.3f", volumen);
                        String pre = String.format("$ %,.2f",precio);
                        String mon = String.format("$ %,.2f",monto);
                        vol = String.format("%1$10s", vol+clave_unidad).replace(' ', ' ');
                        pre = String.format("%1$9s", pre).replace(' ', ' ');
                        mon = String.format("%1$13s", mon).replace(' ', ' ');
                        producto = String.format("%-30s",producto);
                        cadena7+=producto+"\n";
                        cadena7+=vol+pre+mon+"\n";
                    }
                    cadena7+="\n" ;
                    double iva = Double.valueOf(jsonTotales.getString("iva"));
                    double subtotal = Double.valueOf(jsonTotales.getString("subtotal"));
                    double total = Double.valueOf(jsonTotales.getString("total"));
                    String iva_muestra=String.format("$ %,.2f", iva);
                    String subtotal_muestra=String.format("$ %,.2f", subtotal);
                    String total_muestra=String.format("$ %,.2f", total);
                    iva_muestra = String.format("%1$9s", iva_muestra).replace(' ', ' ');
                    subtotal_muestra = String.format("%1$10s", subtotal_muestra).replace(' ', ' ');
                    total_muestra = String.format("%1$13s", total_muestra).replace(' ', ' ');
                    cadena7+="\n  SUBTOTAL      IVA        TOTAL\n";
                    cadena7+="--------------------------------"+"\n";
                    cadena7+=subtotal_muestra+iva_muestra+total_muestra+"\n";
                    cadena7+="    \n";
                    // The user name from CGlobals.usuario is printed after the totals, prefixed
                    // with "..".
                    cadena7+= ".."+CGlobals.usuario+" \n";
                    cadena_total1+=cadena7;
                    impresion.add(cadena7);
                    if(copia==0){
                        if(CGlobals.imprime_cb==1) {
                            if (tipo == 1) {
                                cadena8 = "barc_t" + codigo;
                                codigo_br += cadena8;
                                impresion.add(cadena8);
                            }
                        }
                    }
                    codigo_br_arr.add(codigo_br);
                    if(copia==0){
                        if(CGlobals.imprime_qr==1) {
                            if(tipo==1){
                                cadena8="barq_t"+codigo;
                                codigo_qr1+=cadena8;
                                impresion.add(cadena8);
                            }
                        }
                    }
                    codigo_qr1_arr.add(codigo_qr1);
                    // The second QR follows the same original/tipo 1/imprime_qr rule as the first,
                    // and its content depends on ImprimeQRG500.
                    if(copia==0){
                        if(CGlobals.imprime_qr==1) {
                            if (tipo == 1) {
                                // With ImprimeQRG500 0, the content is a fixed-width digit string:
                                // the station id padded to 5, tipo_e padded to 2, "t" plus the
                                // code, the transaction amount padded to 7, then the sale
                                // timestamp digits.
                                if(CGlobals.ImprimeQRG500==0){
                                    cadena=jsonEstacion.getString("id_estacion");
                                    // padLeft only adds characters. "42" becomes "00042", while an
                                    // id of five or more characters is left as it is.
                                    cadena= padLeft(cadena,5,"0");
                                    codigo_qr2+=cadena;
                                    cadena5=jsonEstacion.getString("tipo_e");
                                    cadena5=padLeft(cadena5,2,"0");
                                    codigo_qr2+=cadena5;
                                    codigo_qr2+="t"+codigo;
                                    cadena6=jsonTransaccion.getString("monto");
                                    cadena6=padLeft(cadena6,7,"0");
                                    codigo_qr2+=cadena6;
                                    // The five substrings take fecha_venta characters 0-3, 5-6,
                                    // 8-9, 11-12 and 14-15. The value must be at least 16
                                    // characters long with separators at positions 4, 7, 10 and
                                    // 13, or substring throws and the copy is lost in the catch.
                                    codigo_qr2+=jsonVenta.getString("fecha_venta").substring(0,4);
                                    codigo_qr2+=jsonVenta.getString("fecha_venta").substring(5,7);
                                    codigo_qr2+=jsonVenta.getString("fecha_venta").substring(8,10);
                                    codigo_qr2+=jsonVenta.getString("fecha_venta").substring(11,13);
                                    codigo_qr2+=jsonVenta.getString("fecha_venta").substring(14,16);
                                }
                                else
                                {
                                    // Otherwise the fields are joined with "|" as station, sale
                                    // time in epoch milliseconds, transaction id, "t" plus code,
                                    // and amount. The joined string is then Base64-encoded.
                                    String date_time=jsonVenta.getString("fecha_venta");
                                    long date=milliseconds(date_time);
                                    cadena5=jsonEstacion.getString("id_estacion");
                                    cadena6=jsonTransaccion.getString("monto");
                                    cadena5= padLeft(cadena5,5,"0");
                                    codigo_qr2+=cadena5;
                                    codigo_qr2+="|";
                                    codigo_qr2+=date;
                                    codigo_qr2+="|";
                                    cadena5=jsonTransaccion.getString("id_transaccion");
                                    codigo_qr2+=cadena5;
                                    codigo_qr2+="|";
                                    codigo_qr2+="t"+codigo;
                                    codigo_qr2+="|";
                                    codigo_qr2+=cadena6;
                                    // The sale time comes from milliseconds, which gives 0 if
                                    // fecha_venta does not match the yyyy/MM/dd HH:mm:ss pattern.
                                    codigo_qr2=toBase64(codigo_qr2);
                                }
                                // The stored value keeps its "barq_" prefix. getSomePrintables
                                // reads the prefix, and print_selderix removes it before encoding.
                                cadena8="barq_"+codigo_qr2;
                                codigo_qr2=cadena8;
                                impresion.add(cadena8);
                            }
                        }
                    }
                    codigo_qr2_arr.add(codigo_qr2);
                    if (ticket_firma==1)
                    {
                        cadena8="\n\n\n\n________________________________\n";
                        impresion.add(cadena8);
                        cadena8="<BC>Firma\n";
                        impresion.add(cadena8);
                        cadena_firma=cadena_firma+cadena8;
                    }
                    cadena_firma_arr.add(cadena_firma);

                    cadena8="";
                    for (int i = 0; i < jsonPie.length(); i++) {
                        JSONObject linea = jsonPie.getJSONObject(i);
                        cadena8 += linea.getString("linea") + "\n";
                        cadena_pie += linea.getString("linea") + "\n";
                    }
                    cadena_pie_arr.add(cadena_pie);
                    impresion.add(cadena8);
                    // After the first pass, every later copy is treated as a copy, whatever
                    // impreso was.
                    copia=1;
                    cadena8="\n  \n";
                    impresion.add(cadena8);
                    cadena_total_arr.add(cadena_total1);
                }

                if(CGlobals.modelo==1) {
                    mPrintManager = PrinterProviderImpl.getInstance(this);
                    // ticket_copia tells print_selderix how many list entries to walk (0 to
                    // ticket_copia), matching the copies built above.
                    print_selderix(cadena_total_arr,codigo_br_arr,codigo_qr1_arr,codigo_qr2_arr,cadena_firma_arr,cadena_pie_arr,ticket_copia);
                }
                else {
                    Printing printing = null;

                    if (Printooth.INSTANCE.hasPairedPrinter())
                        printing = Printooth.INSTANCE.printer();
                    else
                        Toast.makeText(getApplicationContext(), "printing==null",
                                Toast.LENGTH_SHORT).show();
                    printing.print(getSomePrintables(impresion));
                    Thread.sleep(3000);
                    ArrayList<Printable> al = new ArrayList<>();
                    Printable pr = new TextPrintable.Builder().setText(".").build();
                    al.add(pr);
                    printing.print(al);
                }
                marcar_transaccion_impresa(String.valueOf(id_tran));
            }
            else
            {
                Toast.makeText(this, "ERROR XDDD", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception Ex)
        {
            Toast.makeText(this,Ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return 1;
    }

    /**
     * Builds and prints a remote ("TRANSACCION WEB") ticket in ticket_copia + 1 copies. It shows
     * the remote control number and the full customer block without a balance line, and prints no
     * barcode or QR. On success it posts to the remote-marking endpoint instead of the local one.
     */
    private int consultar_ticket_transaccion_remota(int id_transaccion) {
        Gson gson = new GsonBuilder().setLenient().create();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(CGlobals.url)
                .addConverterFactory(GsonConverterFactory.create(gson));

        Retrofit retrofit = builder.build();
        ApiService client = retrofit.create(ApiService.class);

        try {
            Call<CResponse> call=client.getTicketTransaccionIdRemota(id_transaccion);
            Response<CResponse> result = call.execute();
            CResponse respuesta;
            respuesta=result.body();

            if(respuesta.estatus==0)
            {
                ArrayList<String> impresion = new ArrayList<>();
                JSONObject ticket,jsonEstacion,jsonTransaccion,jsonVenta,jsonTotales;
                JSONArray jsonArrayDetalles;
                ticket = new JSONObject(respuesta.respuesta);
                jsonEstacion = new JSONObject(ticket.getString("estacion"));
                jsonTransaccion = new JSONObject(ticket.getString("transaccion"));
                jsonVenta = new JSONObject(ticket.getString("venta"));
                jsonTotales = new JSONObject(ticket.getString("totales"));
                jsonArrayDetalles = new JSONArray(ticket.getString("detalles"));
                List<String> cadena_total_arr= new ArrayList<String>();
                List<String> codigo_br_arr= new ArrayList<String>();
                List<String> codigo_qr1_arr= new ArrayList<String>();
                List<String> codigo_qr2_arr= new ArrayList<String>();
                List<String> cadena_firma_arr= new ArrayList<String>();
                List<String> cadena_pie_arr= new ArrayList<String>();
                String cadena_total="";String cadena="";
                String cadena1="";String cadena2="";String cadena3="";String cadena4="";String cadena5="";String cadena6="";String cadena8="";
                String cadena_firma="";String cadena_pie="";double volu=0.0;
                int ticket_copia = jsonTransaccion.getInt("ticket_copia");
                int ticket_firma = jsonTransaccion.getInt("ticket_firma");
                int id_tran= Integer.valueOf(jsonTransaccion.getString("id_transaccion") );
                int id_bomb= Integer.valueOf(jsonVenta.getString("id_bomba") );
                int copia= Integer.valueOf(jsonTransaccion.getString("impreso") );
                // As in the local builder, each pass adds one entry to the firma, pie and total
                // lists. The barcode and QR lists are left empty here.
                for(int j=0;j<=ticket_copia;j++) {
                    cadena_total="";cadena="";
                    cadena1="";cadena2="";cadena3="";cadena4="";cadena5="";cadena6="";cadena8="";
                    cadena_firma="";cadena_pie="";volu=0;
                    cadena = "LGOGL";
                    impresion.add(cadena);
                    cadena_total += cadena;
                    cadena1 = "";
                    cadena2 = cadena1 + jsonEstacion.getString("nombre_comercial") + "\n";
                    cadena3 = cadena2 + jsonEstacion.getString("tipo") + " " + jsonEstacion.getString("id_estacion") + "\n";
                    cadena4 = cadena3 + "RFC: " + jsonEstacion.getString("rfc") + "\n";
                    cadena5 = cadena4 + "Per. CRE:" + jsonEstacion.getString("numeroCRE") + "\n";
                    cadena6 = cadena5 + "--------------------------------\n";
                    impresion.add(cadena6);
                    // The <BC> tag makes getSomePrintables print the heading bold and centered on
                    // the Bluetooth path.
                    cadena6="<BC>TRANSACCION WEB\n";
                    impresion.add(cadena6);
                    JSONArray jsonEncabezado,jsonPie;
                    jsonEncabezado=new JSONArray(ticket.getString("encabezado"));
                    jsonPie=new JSONArray(ticket.getString("pie"));
                    cadena_total+=cadena6;
                    cadena6="";
                    for (int i = 0; i < jsonEncabezado.length(); i++) {
                        JSONObject linea = jsonEncabezado.getJSONObject(i);
                        cadena6 += linea.getString("linea") + "\n";
                    }
                    impresion.add(cadena6);
                    cadena_total += cadena6;
                    cadena6="";
                    cadena6 += "--------------------------------\n";
                    cadena6 += "Cliente  :" + jsonTransaccion.getString("id_cliente") + "\n";
                    cadena6 += "Empresa  :" + jsonTransaccion.getString("razon_social") + "\n";
                    cadena6 += "Vehiculo :" + jsonTransaccion.getString("id_vehiculo") + "\n";
                    cadena6 += "Placa    :" + jsonTransaccion.getString("placa") + "\n";
                    cadena6 += "Modelo   :" + jsonTransaccion.getString("modelo") + "\n";
                    cadena6 += "Num Eco  :" + jsonTransaccion.getString("numero_economico") + "\n";
                    // Remote tickets always print the free-text conductor field, with no lookup by
                    // id_chofer.
                    cadena6 += "Conductor:" + jsonTransaccion.getString("conductor") + "\n";
                    cadena6 += "Tag      :" + jsonTransaccion.getString("id_tag") + "\n";
                    cadena6 += "Ref      :" + jsonTransaccion.getString("referencia") + "\n";
                    cadena6 += "Odometro :" + jsonTransaccion.getString("odometro") + "\n";
                    double odom = Double.valueOf(jsonTransaccion.getString("odometro_diferencia"));
                    for (int i = 0; i < jsonArrayDetalles.length(); i++) {
                        JSONObject detail = jsonArrayDetalles.getJSONObject(i);
                        volu = Double.valueOf(detail.getString("volumen"));
                    }
                    // The efficiency line follows the same rule as the local builders: a positive
                    // odometer difference divided by the last detail's volume.
                    if(odom>0) {
                        double dif_odom = odom / volu;
                        String rendimiento = String.format("%,.6f", dif_odom);
                        cadena6 += "Ren :" + rendimiento + "Km/L\n";
                    }
                    cadena6 += "--------------------------------\n";
                    impresion.add(cadena6);
                    // Here ORIGINAL/COPIA is its own bold centered entry, not text inside the
                    // body.
                    if (copia==0)
                    {
                        cadena6="<BC>ORIGINAL\n";
                    }
                    else
                    {
                        cadena6="<BC>COPIA\n";
                        copia=1;
                    }
                    impresion.add(cadena6);
                    cadena6="--------------------------------\n\n";
                    impresion.add(cadena6);
                    cadena_total += cadena6;
                    cadena6="";
                    obtener_codigo(id_bomb,id_tran,copia);
                    cadena6+= "Fecha Compra:" + jsonVenta.getString("fecha_venta")+"\n";
                    cadena6+= "Fecha Imp   :" + jsonVenta.getString("fecha_actual")+"\n";
                    cadena6+= "Ticket      :" + jsonTransaccion.getString("id_transaccion")+"\n";
                    cadena6+= "Isla        :" +String.format("%2s", jsonVenta.getString("id_isla")).replace(' ', '0')+"\n";
                    cadena6+= "Bomba       :" +String.format("%2s", jsonVenta.getString("id_bomba")).replace(' ', '0')+"\n";
                    cadena6+= "Venta       :" + jsonVenta.getString("id_venta")+"\n";
                    // Control rmto prints the ws_transaccion field of the transaction.
                    cadena6+= "Control rmto:" + jsonTransaccion.getString("ws_transaccion")+"\n";
                    cadena6+="\n\n";
                    cadena6+="PRODUCTO" +"\n";
                    cadena6+="  CANTIDAD   PRECIO        TOTAL"+"\n";
                    cadena6+="--------------------------------"+"\n";
                    for (int i = 0; i < jsonArrayDetalles.length(); i++) {
                        JSONObject detalle = jsonArrayDetalles.getJSONObject(i);
                        String producto = detalle.getString("nombre");
                        String clave_unidad = detalle.getString("clave_unidad");
                        double volumen = Double.valueOf(detalle.getString("volumen"));
                        double precio = Double.valueOf(detalle.getString("precio"));
                        double monto = Double.valueOf(detalle.getString("monto"));
                        // Remote tickets show quantities with two decimals, while local ones use
                        // three. The column widths are the same 10/9/13.
                        String vol = String.format("%,.2f", volumen);
                        String pre = String.format("$ %,.2f",precio);
                        String mon = String.format("$ %,.2f",monto);
                        if (producto.length()>30)
                            producto =producto.substring(0,30);
                        producto = String.format("%-30s",producto);
                        cadena6+=producto+"\n";
                        vol = String.format("%1$10s", vol+clave_unidad).replace(' ', ' ');
                        pre = String.format("%1$9s", pre).replace(' ', ' ');
                        mon = String.format("%1$13s", mon).replace(' ', ' ');
                        cadena6+=vol+pre+mon+"\n";
                    }
                    cadena6+="\n";
                    double iva = Double.valueOf(jsonTotales.getString("iva"));
                    double subtotal = Double.valueOf(jsonTotales.getString("subtotal"));
                    double total = Double.valueOf(jsonTotales.getString("total"));
                    String iva_muestra=String.format("$ %,.2f", iva);
                    String subtotal_muestra=String.format("$ %,.2f", subtotal);
                    String total_muestra=String.format("$ %,.2f", total);
                    iva_muestra = String.format("%1$9s", iva_muestra).replace(' ', ' ');
                    subtotal_muestra = String.format("%1$10s", subtotal_muestra).replace(' ', ' ');
                    total_muestra = String.format("%1$13s", total_muestra).replace(' ', ' ');
                    cadena6+="\n  SUBTOTAL      IVA        TOTAL\n";
                    cadena6+="--------------------------------"+"\n";
                    cadena6+=subtotal_muestra+iva_muestra+total_muestra+"\n";
                    cadena6+="    \n";
                    impresion.add(cadena6);
                    cadena_total+=cadena6;
                    cadena = "";

                    // Unlike the local builders, cadena_firma is replaced rather than appended,
                    // which gives the same result since it is cleared each pass.
                    if (ticket_firma==1)
                    {
                        cadena8="\n\n\n\n________________________________\n";
                        impresion.add(cadena8);
                        cadena8="<BC>Firma\n";
                        cadena_firma=cadena8;
                        impresion.add(cadena8);
                    }
                    cadena_firma_arr.add(cadena_firma);
                    // The footer is gathered twice: once into cadena for the Printooth list and
                    // once into cadena_pie for the SDK list.
                    for (int i = 0; i < jsonPie.length(); i++) {
                        JSONObject linea = jsonPie.getJSONObject(i);
                        cadena_pie += linea.getString("linea") + "\n";
                        cadena += linea.getString("linea") + "\n";
                    }
                    cadena_pie_arr.add(cadena_pie);
                    impresion.add(cadena);
                    copia=1;
                    cadena8="\n  \n";
                    impresion.add(cadena8);
                    cadena_total_arr.add(cadena_total);
                }

                if(CGlobals.modelo==1) {
                    mPrintManager = PrinterProviderImpl.getInstance(this);
                    // Since the barcode and QR lists are empty, the size checks in print_selderix
                    // skip every code for remote tickets.
                    print_selderix(cadena_total_arr,codigo_br_arr,codigo_qr1_arr,codigo_qr2_arr,cadena_firma_arr,cadena_pie_arr,ticket_copia);
                }
                else {
                    Printing printing = null;

                    if (Printooth.INSTANCE.hasPairedPrinter())
                        printing = Printooth.INSTANCE.printer();
                    else
                        Toast.makeText(getApplicationContext(), "printing==null",
                                Toast.LENGTH_SHORT).show();
                    printing.print(getSomePrintables(impresion));
                    Thread.sleep(3000);
                    ArrayList<Printable> al = new ArrayList<>();
                    Printable pr = new TextPrintable.Builder().setText(".").build();
                    al.add(pr);
                    printing.print(al);
                }
                // Remote transactions are marked through their own endpoint so they are not
                // offered again as pending.
                marcar_transaccion_remota_impresa(String.valueOf(id_tran));
            }
            else
            {
                Toast.makeText(this, "ERROR XDDD", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception Ex)
        {
            Toast.makeText(this,Ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return 1;
    }

    /**
     * Posts id_transaccion as a form field to marcar_transaccion_remota_ticket.php under
     * CGlobals.url. The request is queued asynchronously and both response and error are ignored,
     * so a failed mark is not reported.
     */
    private void marcar_transaccion_remota_impresa(final String id_transaccion) {

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, CGlobals.url + "marcar_transaccion_remota_ticket.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  parametros = new HashMap<>();
                parametros.put("id_transaccion",String.valueOf(id_transaccion));
                return parametros;
            }
        };

        // The request goes on the queue returned by Servidor.cola(this) and is sent after this
        // method returns.
        Servidor.cola(this).add(stringRequest);
    }

    /**
     * Same as marcar_transaccion_remota_impresa, but for local transactions, posting to
     * marcar_transaccion_ticket.php.
     */
    private void marcar_transaccion_impresa(final String id_transaccion) {

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, CGlobals.url + "marcar_transaccion_ticket.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  parametros = new HashMap<>();
                parametros.put("id_transaccion",String.valueOf(id_transaccion));
                return parametros;
            }
        };

        Servidor.cola(this).add(stringRequest);
    }

    /**
     * Left-pads inputString with copies of caracter until it reaches length. Strings already at or
     * over length are returned unchanged, so padLeft("123.5", 7, "0") gives "00123.5" and a longer
     * value is never cut.
     */
    public String padLeft(String inputString, int length, String caracter ) {
        if (inputString.length() >= length) {
            return inputString;
        }
        StringBuilder sb = new StringBuilder();
        // The loop compares the pad's length to the shortfall, so a one-character caracter gives
        // exactly the missing count.
        while (sb.length() < length - inputString.length()) {
            sb.append(caracter);
        }
        sb.append(inputString);

        return sb.toString();
    }

    /**
     * Builds the ticket code as the copy flag, the pump padded to two digits, the transaction
     * padded to nine digits, and two check digits. This gives 14 digits when the pump is under
     * 100.
     */
    private String obtener_codigo(int ticket_id_pump, int ticket_id_transaccion,int copia) {
        String id_bomba =String.valueOf(ticket_id_pump);
        String id_transaccion =String.valueOf(ticket_id_transaccion);
        // Zero padding uses the same right-align-then-replace trick as the ticket text. Pump 1
        // becomes "01" and transaction 1 becomes "000000001".
        id_bomba =String.format("%1$2s", id_bomba ).replace(' ', '0');
        id_transaccion =String.format("%1$9s", id_transaccion).replace(' ', '0');
        // dígitos verificadores por módulo 97
        Long code_verif=Long.parseLong(""+copia+id_bomba +"89"+id_transaccion);
        // The check digits make the number (copy, pump, "89", transaction, digits) leave remainder
        // 1 when divided by 97. For copy 0, pump 1 and transaction 1, the base number is
        // 189000000001, which is 25 mod 97. Times 100 that gives 75, so the digits are 98 - 75 =
        // 23.
        Long digitos_verificador=98-(code_verif*100)%97%97;
        String digitos=String.valueOf(digitos_verificador);
        digitos=String.format("%1$2s", digitos).replace(' ', '0');
        // The "89" used for the check is not part of the returned code. The example above returns
        // "00100000000123".
        return ""+copia+id_bomba+id_transaccion+digitos;
    }

    /**
     * Encodes the trimmed string's bytes (null treated as empty) with Android's Base64 DEFAULT
     * flags, which put line terminators in the output.
     */
    public static String toBase64(final String value) {
        return Base64.encodeToString(
                (value == null ? "" : value).trim().getBytes(), Base64.DEFAULT);
    }

    /**
     * Parses a date in yyyy/MM/dd HH:mm:ss using the device's default time zone and returns epoch
     * milliseconds. It returns 0 when parsing fails.
     */
    public long milliseconds(String date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {

            Date mDate = sdf.parse(date);
            long timeInMilliseconds = mDate.getTime();
            System.out.println("Date in milli :: " + timeInMilliseconds);
            return timeInMilliseconds;
        } catch (Exception e) {
            System.out.println("Error :: "+e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Prints copies 0 to copia on the integrated printer. Each list must hold at least copia + 1
     * entries, or be empty, because index i is read from every non-empty list. The work runs on a
     * new thread while the caller waits in join, and an exception reports failure so the caller
     * can skip marking the ticket.
     */
    private void print_selderix(final List<String> cadena,final List<String> codigo_br,final List<String> codigo_qr1,final List<String> codigo_qr2,
                             final List<String> cadena_firma,final List<String> cadena_pie,final int copia) throws Exception {
        System.out.println("CGlobals.modelo: "+CGlobals.modelo);
        // A one-element array lets the inner thread report success back to this method, since a
        // local boolean captured by the anonymous class cannot be assigned.
        final boolean[] impreso = {false};
        Thread hilo = new Thread(){
            @Override
            public void run() {
                System.out.println("print_selderix");
                super.run();
                try {
                    System.out.println("isPrintting: "+isPrintting);
                    // A print already in progress makes this run return without printing. impreso
                    // stays false, so the method throws.
                    if (isPrintting) return;
                    isPrintting = true;

                    int grayLevel = 0;

                    // initPrint must come before getStatus. A non-zero status closes the manager
                    // and abandons the job, which also counts as a failure.
                    mPrintManager.initPrint();
                    if (mPrintManager.getStatus() != 0) {
                        mPrintManager.close();
                        isPrintting = false;
                        return;
                    }
                    mPrintManager.setGray(grayLevel);
                    Bundle format = new Bundle();
                    // Each pass builds one copy and calls startPrint at its end, so copies come
                    // out as separate jobs.
                    for(int i=0;i<=copia;i++)
                    {
                        format = new Bundle();
                        format.putInt("align", 1);
                        format.putInt("offset", 0);
                        // The logo bytes depend on the copy's text starting with "LGOGL". Without
                        // it, or with a logo value outside 1 to 16, an empty array is passed.
                        byte[] img=agregar_logo_cabecera(cadena.get(i));
                        mPrintManager.addImage(format, img);
                        mPrintManager.feedLine(1);

                        // All text is set in a TrueType font loaded from the shared download
                        // folder under the storage directory.
                        String path = Environment.getStorageDirectory().toString() + "/emulated/0/download/fuente.ttf";
                        format = new Bundle();
                        format.putInt("font", 1);
                        format.putInt("align", 0);
                        format.putInt("lineHeight", 10);
                        format.putString("fontName", path);
                        format.putBoolean("fontBold", true);
                        // se omite el marcador "LGOGL" del inicio
                        String contenido=cadena.get(i).substring(5,cadena.get(i).length());
                        mPrintManager.addText(format, contenido);
                        // The barcode and first QR are printed after the main text, with three
                        // feed lines each.
                        if(codigo_br.size()>0){
                            format = new Bundle();
                            format.putInt("align", 1);
                            format.putInt("width", 300);
                            format.putInt("height", 100);
                            format.putSerializable("barcode_type", BarcodeFormat.CODE_128);
                            // los códigos llevan el marcador de su línea ("barc_", "barq_"), que no se imprime
                            mPrintManager.addBarCode(format, codigo_br.get(i).replace("barc_", ""));
                            mPrintManager.feedLine(3);
                        }
                        if(codigo_qr1.size()>0){
                            format = new Bundle();
                            format.putInt("align", 1);
                            format.putInt("offset", -1);
                            format.putInt("expectedHeight", 200);
                            mPrintManager.addQrCode(format, codigo_qr1.get(i).replace("barq_", ""));
                            mPrintManager.feedLine(3);
                        }

                        // The signature block is printed as a black rule and the word "firma"
                        // whenever the list has entries, whatever text the entry holds.
                        if(cadena_firma.size()>0){
                            format = new Bundle();
                            format.putInt("font", 1);
                            format.putInt("align", 1);
                            format.putInt("lineHeight", 10);
                            format.putString("fontName", path);
                            format.putBoolean("fontBold", true);
                            mPrintManager.feedLine(1);
                            mPrintManager.addBlackLine();
                            mPrintManager.addText(format, "firma");
                            mPrintManager.feedLine(1);
                        }

                        if(cadena_pie.size()>0) {
                            format = new Bundle();
                            format.putInt("font", 1);
                            format.putInt("align", 0);
                            format.putInt("lineHeight", 10);
                            format.putString("fontName", path);
                            format.putBoolean("fontBold", true);
                            mPrintManager.addText(format, cadena_pie.get(i));
                        }

                        // The second QR comes after the footer, so it is the last item on the copy
                        // before the final feed.
                        if(codigo_qr2.size()>0){
                            format = new Bundle();
                            format.putInt("align", 1);
                            format.putInt("offset", -1);
                            format.putInt("expectedHeight", 200);
                            mPrintManager.addQrCode(format, codigo_qr2.get(i).replace("barq_", ""));
                            mPrintManager.feedLine(3);
                        }
                        mPrintManager.feedLine(3);
                        mPrintManager.startPrint();
                    }

                    mPrintManager.close();

                    isPrintting = false;
                    impreso[0] = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    isPrintting = false;
                    mPrintManager.close();
                }
            }
        };
        // quien llama marca el ticket como impreso al volver, así que se espera a la impresión
        hilo.start();
        hilo.join();
        // The caller treats this exception as a failed print and does not post the transaction as
        // printed.
        if (!impreso[0])
            throw new Exception("No se imprimio el ticket");
    }

    /**
     * Returns the configured logo as JPEG bytes for the SDK printer. It returns an empty array
     * when the text does not start with "LGOGL" or the logo value is not 1 to 16. The text must be
     * at least five characters long, or substring throws.
     */
    private byte[] agregar_logo_cabecera(String cadena){
        Bitmap bitmap;
        byte[] b = new byte[0];
        String marca=cadena.substring(0,5);
        if(!marca.equals("LGOGL"))
            return b;
        switch (CGlobals.logo)
        {
            case 1:{
                bitmap = getLogoBitmap(this, R.drawable.glogo);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 2:{
                bitmap = getLogoBitmap(this, R.drawable.pemex);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 3:{
                bitmap = getLogoBitmap(this, R.drawable.pemexdos);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 4:{
                bitmap = getLogoBitmap(this, R.drawable.g500);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 5:{
                bitmap = getLogoBitmap(this, R.drawable.g500dos);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 6:{
                bitmap = getLogoBitmap(this, R.drawable.mobil);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 7:{
                bitmap = getLogoBitmap(this, R.drawable.bp);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 8:{
                bitmap = getLogoBitmap(this, R.drawable.bpdos);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 9:{
                bitmap = getLogoBitmap(this, R.drawable.gulf);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 10:{
                bitmap = getLogoBitmap(this, R.drawable.shell);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 11:{
                bitmap = getLogoBitmap(this, R.drawable.shelldos);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 12:{
                bitmap = getLogoBitmap(this, R.drawable.avia);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 13:{
                bitmap = getLogoBitmap(this, R.drawable.valero);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 14:{
                bitmap = getLogoBitmap(this, R.drawable.petroblue);
                b = getBitmapBytes(bitmap);
                break;
            }
            case 15:{
                bitmap = getLogoBitmap(this, R.drawable.akron_2);
                b = getBitmapBytes(bitmap);
                break;
            }
            // Logo 16 reads the image file at CGlobals.ruta_logo, the same source
            // getSomePrintables uses.
            case 16:{
                File TEMP_PHOTO_FILE = new File(CGlobals.ruta_logo);
                bitmap = BitmapFactory.decodeFile(TEMP_PHOTO_FILE.getAbsolutePath());
                b = getBitmapBytes(bitmap);
                break;
            }
            default:{
                return  b;
            }
        }
        return b;
    }

    /**
     * The cast requires the resource to be a bitmap image. Other drawable types throw
     * ClassCastException here.
     */
    private Bitmap getLogoBitmap(Context context, int resousrce) {
        BitmapDrawable draw = (BitmapDrawable) context.getResources().getDrawable(resousrce);
        return draw.getBitmap();
    }

    /**
     * Compresses the bitmap to JPEG at quality 100. Any exception, including a null bitmap from a
     * failed file decode, returns null.
     */
    public byte[] getBitmapBytes(Bitmap bitmap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the command text in req together with the app id and the device identifier chosen by
     * valida_licencia. A failure is shown as a toast.
     */
    private void insertar_comando(final String request) {

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, CGlobals.url + "insertar_comando.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(impresionTrasaccion.this, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  parametros = new HashMap<>();
                parametros.put("req",request);
                parametros.put("id_aplicacion",String.valueOf(CGlobals.id_aplicacion));
                parametros.put("identificador",String.valueOf(CGlobals.identificador));
                return parametros;
            }
        };

        // Unlike the marking requests, this one creates a fresh Volley queue for each call.
        Volley.newRequestQueue(this).add(stringRequest);
    }

    /**
     * IntentService takes the worker thread's name in its constructor, and the platform needs this
     * no-argument constructor to create the service.
     */
    public impresionTrasaccion() {
        super("impresionTrasaccion");
    }

    // VALIDA LICENCIA !

    private int valida_licencia()
    {

        // With no server URL there is nothing to check against. The login preferences are cleared,
        // the login screen is started, and the method falls through to return 1.
        if(CGlobals.url.equals(""))
        {
            SharedPreferences preferences = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
            preferences.edit().clear().commit();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
        {
            // Only the license call gets 60 s read and connect timeouts, since it runs once before
            // polling starts.
            Gson gson = new GsonBuilder().setLenient().create();

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(CGlobals.url)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson));

            Retrofit retrofit = builder.build();
            ApiService client = retrofit.create(ApiService.class);

            try {
                Call<CResponse> call=client.getLic();
                Response<CResponse> result = call.execute();
                CResponse respuesta;
                respuesta=result.body();
                // The encrypted license text arrives in respuesta and is decrypted with the key
                // held in CGlobals.xxtea_llave.
                if(respuesta.estatus==0) {
                    CXXTEA xxtea = new CXXTEA();
                    CCrc32 crc32=new CCrc32();
                    String dato_salida = "";
                    String s_crc_org = "";
                    String s_crc_cal1 = "";
                    String dato_crc = "";
                    xxtea.dato_entrada = respuesta.respuesta;
                    xxtea.key = CGlobals.xxtea_llave;
                    // VALIDAMOS LA LLAVE DE OBTENIDA DEL XXTEA
                    if (xxtea.Decrypt() == 0) {
                        // The dropped positions are indices 0, 5, 10 and so on. For example,
                        // "abcdefghij" keeps "bcdeghij".
                        String dato_ale = xxtea.dato_salida;
                        // se descarta cada quinto caracter
                        for (int i = 0; i < dato_ale.length(); i++) {
                            if (i%5 != 0) {
                                dato_crc = dato_crc + (dato_ale.substring(i, i + 1));
                            }
                        }
                        int dato_index;
                        try {
                            // The text is split at the first "==". For example, "abc==1f2e" gives
                            // the data "abc" and the expected CRC "1f2e". Without "==" the method
                            // returns 1.
                            dato_index=dato_crc.indexOf("==");
                            if(dato_index!=-1)
                            {
                                String dato=dato_crc.substring(0,dato_index);
                                dato_index+=2;
                                s_crc_org=dato_crc.substring(dato_index);
                                // The CRC is computed over the data plus "##" plus
                                // CGlobals.crc_codigo, so both the license data and the app-side
                                // code must match.
                                String dato_cod=dato+"##"+CGlobals.crc_codigo;
                                String s_crc_cal=crc32.Calcula(dato_cod);
                                if(s_crc_cal.equals(s_crc_org))
                                {
                                    dato_salida=dato;
                                    s_crc_cal1=dato_salida;
                                    // el campo 69 trae las terminales autorizadas separadas por coma
                                    String series=s_crc_cal1.split("&")[69];
                                    String[] series_terminales = series.split(",");
                                    // The IMEI is compared first. On a match it becomes
                                    // CGlobals.identificador, which insertar_comando later sends.
                                    String imei = getIMEI();
                                    for (int i = 0; i < series_terminales.length; i++) {
                                        String serie = series_terminales[i];
                                        if (imei.equals(serie)) {
                                            CGlobals.identificador=imei.toString();
                                            return 0;
                                        }
                                    }
                                    // Only when the IMEI is empty, as it always is from API 29 on,
                                    // is the wlan0 MAC or ANDROID_ID tried against the same list.
                                    if(imei.equals(""))
                                        imei=getMacAddress();
                                    for (int i = 0; i < series_terminales.length; i++) {
                                        if (imei.equals(series_terminales[i])) {
                                            CGlobals.identificador=imei.toString();
                                            return 0;
                                        }
                                    }
                                    // 102 means the license is valid but lists neither identifier
                                    // of this device.
                                    return 102;
                                }
                            }
                        } catch (Exception e) {

                            Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();
                            return 101;
                        }
                    }
                    // Reached when decryption fails, no "==" separator is found, or the CRC does
                    // not match. onHandleIntent reports all three as an unidentified error.
                    return 1;
                }
                else
                {
                    // A non-zero envelope status from the license endpoint gives 103.
                    Toast.makeText(this,"Error al consumir servicio: "+respuesta.estatus,Toast.LENGTH_SHORT).show();
                    return 103;
                }
            }
            catch (Exception Ex)
            {
                // A failed call, a null body or a bad URL gives 101.
                Toast.makeText(this,Ex.getMessage(),Toast.LENGTH_SHORT).show();
                return 101;
            }
        }
        return 1;
    }

    /**
     * Returns the device IMEI for license matching. It returns an empty string on API 29 and
     * above, uses getImei on API 26 to 28, and uses getDeviceId below that after checking
     * READ_PHONE_STATE.
     */
    public String getIMEI()
    {
        String cad;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            return  tm.getImei();
        }
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        // 0 is PackageManager.PERMISSION_GRANTED. Without the permission an empty string is
        // returned, so the MAC fallback is used.
        if (permissionCheck != 0) {
            Toast.makeText(this,"Permiso para obtener el IMEI denegado",Toast.LENGTH_LONG).show();
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        cad = telephonyManager.getDeviceId();
        return cad;
    }

    /**
     * Returns the wlan0 hardware address as lowercase hex bytes joined by colons. It falls back to
     * Settings.Secure.ANDROID_ID when there is no wlan0, the address is null, or listing
     * interfaces throws.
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
                    // Bytes are not zero-padded. For example, 0x02 and 0x0A give "2:a", and
                    // license entries must use that same form to match.
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        // This fallback covers both a missing wlan0 interface and an exception raised while
        // reading the interfaces.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
