/*
 * Prints tickets passed in an Intent on one of two kinds of printer, then reports the printed
 * transaction to a web service. onHandleIntent copies the intent extras into fields. When
 * CGlobals.modelo is 1, print_selderix drives the built-in PrinterProviderImpl device from the
 * parallel per-ticket lists. Otherwise printSomePrintable sends the "impresion" lines to the
 * paired Printooth printer, after getSomePrintables has turned each prefixed line into a logo, QR,
 * barcode or styled text. After printing, marcar_transaccion_impresa or
 * marcar_transaccion_remota_impresa posts the transaction id through Volley, chosen by the "tipo"
 * extra.
 */
package com.example.mysql.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.mysql.CGlobals;
import com.example.mysql.R;
import com.example.mysql.Servidor;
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
import com.mazenrashed.printooth.utilities.PrintingCallback;
import com.selderix.sdk.print.PrinterProviderImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs as an IntentService, so onHandleIntent is called on one worker thread, one intent after
 * another; the fields below are overwritten by each intent and read by the helpers while that
 * intent is handled.
 */
public class BackGroundImpresion extends IntentService {

    public static final int WIDTH = 500;
    /**
     * Fully opaque ARGB white and black, written pixel by pixel by encodeAsBitmap and
     * bitmapBarcode for unset and set matrix cells.
     */
    public static int white = 0xFFFFFFFF;
    public static int black = 0xFF000000;
    /**
     * Printooth printer handle; it stays null when no printer is paired, and printSomePrintable
     * then prints nothing and sends no report.
     */
    private Printing printing = null;
    /**
     * Created at most once per service instance by initListeners and handed to the Printooth
     * printer, so later intents reuse the same callback.
     */
    PrintingCallback printingCallback = null;
    String cadena = "";
    /**
     * Ticket lines for the paired-printer path; a line may carry a prefix such as "barq_" or
     * "<BC>" that getSomePrintables turns into formatting.
     */
    ArrayList<String> arrayList = new ArrayList<>();
    ArrayList<String> arrayListFactura = new ArrayList<>();
    ArrayList<String> arrayListFacturaQR = new ArrayList<>();
    /**
     * Transaction to report after printing; 0, which is also the default when the extra is absent,
     * means no report is sent.
     */
    int id_transaccion = 0;
    /**
     * Chooses the report endpoint ("transaccion_remota" versus any other value) and, when
     * "factura", the QR size in encodeAsBitmap. An intent without this extra leaves it null, and
     * any equals call reached on it then throws into onHandleIntent's catch.
     */
    String tipo ="";
    /**
     * Built-in printer driver, fetched for each intent in onHandleIntent when CGlobals.modelo is 1
     * and used only by print_selderix.
     */
    private PrinterProviderImpl mPrintManager = null;
    /**
     * Set while the print thread in print_selderix drives the printer, and cleared on each exit
     * from that thread after it was set.
     */
    boolean isPrintting = false;

    /**
     * Parallel per-ticket lists for print_selderix, all indexed by the same ticket number i. Each
     * cadena_total_arr entry starts with a 5-character prefix. The other lists are read only when
     * non-empty, and they must then hold an entry at every index up to count.
     */
    List<String> cadena_total_arr= new ArrayList<>();
    List<String> codigo_br_arr= new ArrayList<>();
    List<String> codigo_qr1_arr= new ArrayList<>();
    List<String> codigo_qr2_arr= new ArrayList<>();
    List<String> cadena_firma_arr= new ArrayList<>();
    List<String> cadena_pie_arr= new ArrayList<>();
    /**
     * Index of the last ticket, inclusive: the loop runs i = 0..count, so count 0 prints one
     * ticket and count 2 prints three, which needs three entries in each non-empty list.
     */
    int count=0;




    /**
     * IntentService uses this name for its worker thread.
     */
    public BackGroundImpresion() {
        super("BackGroundImpresion");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            cadena = intent.getStringExtra("cadena");
            // A missing list extra comes back null. In print_selderix, a null list makes the print
            // thread throw inside its own try, so nothing more prints and no report is sent. In
            // the Printooth path, a null arrayList throws in getSomePrintables and lands in the
            // catch below.
            arrayList = intent.getStringArrayListExtra("impresion");
            id_transaccion = intent.getIntExtra("id_transaccion",0);


            cadena_total_arr=intent.getStringArrayListExtra("cadena_total_arr");
            codigo_br_arr=intent.getStringArrayListExtra("codigo_br_arr");
            codigo_qr1_arr=intent.getStringArrayListExtra("codigo_qr1_arr");
            codigo_qr2_arr=intent.getStringArrayListExtra("codigo_qr2_arr");
            cadena_firma_arr=intent.getStringArrayListExtra("cadena_firma_arr");
            cadena_pie_arr=intent.getStringArrayListExtra("cadena_pie_arr");
            // The default 0 means a single ticket at index 0.
            count = intent.getIntExtra("count",0);
            tipo = intent.getStringExtra("tipo");

            // CGlobals.modelo 1 selects the built-in printer; any other value goes to the paired
            // Bluetooth printer through Printooth.
            if(CGlobals.modelo == 1) {
                mPrintManager = PrinterProviderImpl.getInstance(this);
                print_selderix();
            }
            else {
                // printing must be set before initListeners runs, because that method registers
                // the callback only when a printer handle exists.
                if (Printooth.INSTANCE.hasPairedPrinter()) {
                    printing = Printooth.INSTANCE.printer();
                }
                initListeners();
                // Without a paired printer the intent ends with a toast: nothing is printed and no
                // transaction is reported.
                if (!Printooth.INSTANCE.hasPairedPrinter()) {
                    Toast.makeText(getApplicationContext(), "No se tiene impresora vinculada ", Toast.LENGTH_SHORT).show();
                } else {

                    printSomePrintable();
                }
            }




        } catch (Exception ex) {
            // Any failure ends this intent with a log line and is not retried. This includes an
            // InterruptedException from the join in print_selderix or the sleeps in
            // printSomePrintable.
            System.out.println("Error::::: " + ex.getMessage());

        }

    }


    /**
     * Builds and prints the tickets on a new thread and waits for it, so the next intent is handled
     * once they are printed; then reports the transaction to the server, only if they were.
     */
    private void print_selderix() throws InterruptedException {

        // One-element array so the anonymous thread can hand back its result. Captured locals must
        // be effectively final, but the element can still be written, and it is read after join.
        final boolean[] impreso = {false};
        Thread hilo = new Thread() {
            public void run() {
                super.run();
                try {
                    // A call waits for its print thread (join below), so a later one finds the
                    // flag cleared; it would return here only while an earlier thread still ran.
                    if (isPrintting) {
                        return;
                    }
                    isPrintting = true;
                    // Gray level 0 is passed to setGray once for the whole session, before any
                    // ticket is queued.
                    int gray = 0;
                    // initPrint opens the session before getStatus is asked, and each exit path
                    // below closes it again.
                    mPrintManager.initPrint();
                    // Any non-zero status ends the job before anything is queued, closes the
                    // printer and clears the flag so a later call can retry.
                    if (mPrintManager.getStatus() != 0) {
                        mPrintManager.close();
                        isPrintting = false;
                        return;
                    }




                    mPrintManager.setGray(gray);
                    Bundle bundle = null;

                    // One ticket per pass, all within one initPrint/close session; each pass ends
                    // with its own startPrint.
                    for(int i=0; i<=count;i++){

                        // Logo de cabecera
                        bundle = new Bundle();
                        bundle.putInt("align", 1);
                        bundle.putInt("offset", 0);

                        // Header logo bytes, or an empty array when the entry does not start with
                        // "LGOGL" or CGlobals.logo matches no case; those bytes are still passed
                        // to addImage.
                        byte[] image = agregar_logo_cabecera(cadena_total_arr.get(i));
                        mPrintManager.addImage(bundle, image);
                        mPrintManager.feedLine(1);

                        // Texto del ticket sin el prefijo de 5 caracteres
                        String fontPath = Environment.getStorageDirectory()+ "/emulated/0/download/fuente.ttf";
                        bundle = new Bundle();
                        bundle.putInt("font", 1);
                        bundle.putInt("align", 0);
                        bundle.putInt("lineHeight", 0);
                        bundle.putString("fontName", fontPath);
                        bundle.putBoolean("fontBold", true);
                        // Prints the entry without its prefix, so "LGOGLTotal 100" prints "Total
                        // 100". An entry shorter than 5 characters has already thrown in
                        // agregar_logo_cabecera.
                        mPrintManager.addText(bundle, cadena_total_arr.get(i).substring(5,cadena_total_arr.get(i).length()));

                        // A non-empty list means every ticket has a barcode at index i; an empty
                        // list skips barcodes for all tickets.
                        if(codigo_br_arr.size()>0){
                            bundle = new Bundle();
                            bundle.putInt("align", 1);
                            bundle.putInt("width", 300);
                            bundle.putInt("height", 100);
                            // CODE_128, as the paired-printer path's bitmapBarcode: it holds the
                            // ticket code's lowercase "t".
                            bundle.putSerializable("barcode_type", BarcodeFormat.CODE_128);
                            mPrintManager.addBarCode(bundle, codigo_br_arr.get(i));
                            mPrintManager.feedLine(1);
                        }

                        if(codigo_qr1_arr.size()>0){

                            bundle = new Bundle();
                            bundle.putInt("align", 1);
                            bundle.putInt("offset", -1);
                            bundle.putInt("expectedHeight", 200);
                            mPrintManager.addQrCode(bundle, codigo_qr1_arr.get(i));
                            mPrintManager.feedLine(1);

                        }

                        // Only whether this list is empty matters: its entries are never read.
                        // Each ticket gets a black line with the fixed word "firma" under it.
                        if(cadena_firma_arr.size()>0){

                            bundle = new Bundle();
                            bundle.putInt("font", 0);
                            bundle.putInt("align", 1);
                            bundle.putInt("lineHeight", 10);
                            bundle.putString("fontName", fontPath);
                            bundle.putBoolean("fontBold", true);
                            mPrintManager.feedLine(1);
                            mPrintManager.addBlackLine();
                            mPrintManager.addText(bundle, "firma");
                            mPrintManager.feedLine(1);

                        }

                        // Footer text for ticket i, printed after the signature block and before
                        // the second QR code.
                        if(cadena_pie_arr.size()>0){

                            bundle = new Bundle();
                            bundle.putInt("font", 0);
                            bundle.putInt("align", 0);
                            bundle.putInt("lineHeight", 10);
                            bundle.putString("fontName", fontPath);
                            bundle.putBoolean("fontBold", true);
                            mPrintManager.addText(bundle, cadena_pie_arr.get(i));
                        }

                        if(codigo_qr2_arr.size()>0){
                            bundle = new Bundle();
                            bundle.putInt("align", 1);
                            bundle.putInt("offset", -1);
                            bundle.putInt("expectedHeight", 200);
                            mPrintManager.addQrCode(bundle, codigo_qr2_arr.get(i));
                            mPrintManager.feedLine(1);

                        }


                        mPrintManager.feedLine(1);
                        // Sends this ticket to print before the next one is queued, so each ticket
                        // comes out as its own job.
                        mPrintManager.startPrint();
                    }

                    // Reached only when every ticket was queued without an exception, so impreso
                    // becomes true only here.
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
        // join blocks onHandleIntent's worker until the thread ends, so impreso is read only after
        // it holds its final value.
        hilo.start();
        hilo.join();


        if(id_transaccion != 0 && impreso[0]){
            // metodo web para informar sobre la transaccion impresa
            if(tipo.equals("transaccion_remota")) marcar_transaccion_remota_impresa(id_transaccion);
            else marcar_transaccion_impresa(id_transaccion);
        }
    }

    /**
     * Picks the header logo from the entry's first five characters. With "LGOGL", CGlobals.logo 1
     * to 15 loads a bundled drawable and 16 decodes the image file at CGlobals.ruta_logo; any
     * other number or prefix returns the empty array. The bitmap is returned as JPEG bytes from
     * getBitmapBytes. An entry shorter than 5 characters throws StringIndexOutOfBoundsException.
     */
    private byte[] agregar_logo_cabecera(String cadena_total){

        byte[] image = new byte[0];

        if(cadena_total.substring(0, 5).equals("LGOGL"))
        {

            switch (CGlobals.logo){

                case 1:

                    Bitmap logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.glogo);
                    image = getBitmapBytes(logo);
                    break;

                case 2:

                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.pemex);
                    image = getBitmapBytes(logo);
                    break;

                case 3:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.pemexdos);
                    image = getBitmapBytes(logo);
                    break;


                case 4:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.g500);
                    image = getBitmapBytes(logo);
                    break;


                case 5:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.g500dos);
                    image = getBitmapBytes(logo);
                    break;

                case 6:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.mobil);
                    image = getBitmapBytes(logo);
                    break;

                case 7:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.bp);
                    image = getBitmapBytes(logo);
                    break;

                case 8:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.bpdos);
                    image = getBitmapBytes(logo);
                    break;

                case 9:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.gulf);
                    image = getBitmapBytes(logo);
                    break;

                case 10:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.shell);
                    image = getBitmapBytes(logo);
                    break;

                case 11:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.shelldos);
                    image = getBitmapBytes(logo);
                    break;

                case 12:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.avia);
                    image = getBitmapBytes(logo);
                    break;

                case 13:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.valero);
                    image = getBitmapBytes(logo);
                    break;


                case 14:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.petroblue);
                    image = getBitmapBytes(logo);
                    break;

                case 15:
                    logo= getLogoBitmap(BackGroundImpresion.this, R.drawable.akron_2);
                    image = getBitmapBytes(logo);
                    break;

                case 16:


                    // Case 16 takes the logo from a file instead of a drawable; the existence
                    // check below only logs, and decoding is tried either way.
                    File TEMP_PHOTO_FILE = new File(CGlobals.ruta_logo, "");
                    System.out.println("Ruta del archivo: " + TEMP_PHOTO_FILE.getAbsolutePath());
                    // Verificar si el archivo realmente existe
                    if (TEMP_PHOTO_FILE.exists()) {
                        System.out.println("El archivo existe.");
                    } else {
                        System.out.println("El archivo NO existe.");
                    }

                    // decodeFile gives null for a missing or undecodable file; getBitmapBytes then
                    // catches the failure and returns null instead of an empty array.
                    Bitmap bitmap = BitmapFactory.decodeFile(TEMP_PHOTO_FILE.getAbsolutePath());
                    image = getBitmapBytes(bitmap);
                    break;


            }

        }

        return image;
    }


    /**
     * Registers the toast-showing callback on the paired printer once; it does nothing when there
     * is no printer handle or a callback already exists.
     */
    private void initListeners() {
        if (printing != null && printingCallback == null) {
            printingCallback = new PrintingCallback() {
                @Override
                public void connectingWithPrinter() {

                }

                @Override
                public void printingOrderSentSuccessfully() {
                    Toast.makeText(getApplicationContext(),"Cadena enviada correctamente",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void connectionFailed(String error) {
                    Toast.makeText(getApplicationContext(),"Error de conexion con la impresora :"+error,Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(getApplicationContext(),"onError :"+error,Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onMessage(String message) {
                    Toast.makeText(getApplicationContext(),"onMessage :"+message,Toast.LENGTH_SHORT).show();
                }

                @Override
                public void disconnected() {


                }
            };
            Printooth.INSTANCE.printer().setPrintingCallback(printingCallback);
        }
    }
    /**
     * Prints the ticket lines on the paired printer, then reports the transaction. The handle is
     * fetched again here; without a paired printer only a toast is shown.
     */
    private void printSomePrintable() throws InterruptedException {
        if (Printooth.INSTANCE.hasPairedPrinter()) {
            printing = Printooth.INSTANCE.printer();
        }else{
            Toast.makeText(getApplicationContext(),"printing==null",Toast.LENGTH_SHORT).show();
        }
        if (printing != null) {
            // Fixed 3 s pauses on this worker thread come before the ticket job and before a
            // second job holding a single "." line. The report that follows does not depend on any
            // PrintingCallback result.
            Thread.sleep(3000);
            printing.print(getSomePrintables(arrayList));
            Thread.sleep(3000);
            ArrayList<Printable> esc_codes = new ArrayList<>();
            Printable code_reset = new TextPrintable.Builder().setText(".").build();
            esc_codes.add(code_reset);
            printing.print(esc_codes);
            if(id_transaccion != 0){
                // metodo web para informar sobre la transaccion impresa
                if(tipo.equals("transaccion_remota")) marcar_transaccion_remota_impresa(id_transaccion);
                else marcar_transaccion_impresa(id_transaccion);
            }
        }else {
            Toast.makeText(getApplicationContext(),"printing==null",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts id_transaccion as a form parameter to CGlobals.url + "marcar_transaccion_ticket.php"
     * and shows a toast with the outcome. Volley runs the request asynchronously, so
     * onHandleIntent can finish before the answer arrives.
     */
    private void marcar_transaccion_impresa(final int id_transaccion){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "marcar_transaccion_ticket.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(BackGroundImpresion.this,"Transaccion marcada",Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(BackGroundImpresion.this,"Error al marcar transaccion: "+id_transaccion+" "+error.toString(),Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends this map as the form-encoded POST body, with the id written as
                // decimal text.
                Map<String, String> parametros = new HashMap<>();
                parametros.put("id_transaccion",String.valueOf(id_transaccion));
                return parametros;
            }
        };
        // A queue for this report alone: it stops once the report is answered.
        RequestQueue requestQueue = Servidor.cola(this);
        // 3 s initial timeout, with Volley's default retry count and backoff multiplier; the
        // remote variant keeps Volley's default policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }




    /**
     * Turns each ticket line into Printooth printables by its prefix. Exact "LGOGL" adds the logo,
     * "barq_" a QR image of the rest, "barc_" a barcode image plus its text, "<BC>" bold centered,
     * "<BL>" bold, and "<NC>" centered text. Anything else becomes plain text in code page PC437.
     * A trailing blank-lines printable is always appended, so an empty list still yields one
     * printable.
     */
    private ArrayList<Printable> getSomePrintables(ArrayList<String> impresion) {
        ArrayList<Printable> al = new ArrayList<>();
        for (String cadena: impresion){
            // The line must equal "LGOGL" exactly here, unlike agregar_logo_cabecera, which checks
            // only the first five characters.
            if(cadena.equals("LGOGL"))
            {
                Bitmap bm = null;
                switch (CGlobals.logo){
                    case 1:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.glogo);
                        break;

                    case 2:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.pemex);
                        break;

                    case 3:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.pemexdos);
                        break;

                    case 4:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.g500);
                        break;

                    case 5:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.g500dos);
                        break;

                    case 6:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.mobil);
                        break;

                    case 7:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.bp);
                        break;

                    case 8:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.bpdos);
                        break;


                    case 9:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.gulf);
                        break;

                    case 10:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.shell);
                        break;

                    case 11:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.shelldos);
                        break;


                    case 12:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.avia);
                        break;

                    case 13:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.valero);
                        break;

                    case 14:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.petroblue);
                        break;

                    case 15:
                        bm = BitmapFactory.decodeResource(getResources(), R.drawable.akron_2);
                        break;

                    case 16:


                        File TEMP_PHOTO_FILE = new File(CGlobals.ruta_logo, "");
                        System.out.println("Ruta del archivo: " + TEMP_PHOTO_FILE.getAbsolutePath());
                        // Verificar si el archivo realmente existe
                        if (TEMP_PHOTO_FILE.exists()) {
                            System.out.println("El archivo existe.");
                        } else {
                            System.out.println("El archivo NO existe.");
                        }

                        try {
                            bm = BitmapFactory.decodeFile(TEMP_PHOTO_FILE.getAbsolutePath());
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        break;
                }

                // CGlobals.logo 0, an unmatched number or a failed decode adds nothing, but
                // continue still consumes the line.
                if(CGlobals.logo != 0) {
                    if (bm != null) {
                        al.add(new ImagePrintable.Builder(bm).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).setNewLinesAfter(1).build());
                    }
                }
                continue;
            }

            // At least one character must follow the 5-character prefix. A bare "barq_" fails this
            // test, matches none of the 4-character tags, and is printed as plain text.
            if (cadena.length() > 5){

                String sub = cadena.substring(0,5);

                if(sub.equals("barq_")){

                    String qr = cadena.substring(5);
                    Bitmap bitmaQR = encodeAsBitmap(qr);
                    al.add(new ImagePrintable.Builder(bitmaQR).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).build());
                    continue;
                }

                if(sub.equals("barc_")){
                    String codigo = cadena.substring(5);
                    Bitmap bamapBC = bitmapBarcode(codigo);
                    al.add(new ImagePrintable.Builder(bamapBC).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).build());
                    // The code is also printed as centered text under the bars, followed by one
                    // new line.
                    al.add(new TextPrintable.Builder().setText(codigo).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).setNewLinesAfter(1).build());
                    continue;
                }


            }




            // The same rule applies to the 4-character tags: "<BC>TOTAL" prints "TOTAL" bold and
            // centered, while a bare "<BC>" is printed literally.
            if (cadena.length() > 4){
                String sub = cadena.substring(0,4);

                if(sub.equals("<BC>")){
                    String cad = cadena.substring(4);
                    al.add(new TextPrintable.Builder().setText(cad).setEmphasizedMode(DefaultPrinter.Companion.getEMPHASIZED_MODE_BOLD())
                            .setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).build());
                    continue;
                }

                if(sub.equals("<BL>")){
                    String cad = cadena.substring(4);
                    al.add(new TextPrintable.Builder().setText(cad).setEmphasizedMode(DefaultPrinter.Companion.getEMPHASIZED_MODE_BOLD()).build());
                    continue;
                }

                if(sub.equals("<NC>")){
                    String cad = cadena.substring(4);
                    al.add(new TextPrintable.Builder().setText(cad).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).build());
                    continue;
                }
            }


            al.add(new TextPrintable.Builder()
                    .setText(cadena).setCharacterCode(DefaultPrinter.Companion.getCHARCODE_PC437()).build());
        }
        al.add(new TextPrintable.Builder().setText("\n\n").setNewLinesAfter(1).build());
        return al;
    }

    /**
     * Encodes str as a QR code and copies the matrix pixel by pixel into an ARGB bitmap, black for
     * set modules. The side is 250 px. On "factura" tickets it stays 250 for a paired printer
     * named "IposPrinter" and drops to 150 for any other. Returns null if encoding fails.
     */
    Bitmap encodeAsBitmap(String str){
        QRCodeWriter mQRCodeWriter = new QRCodeWriter();
        int mWidth = 250;
        int mHeight = 250;
        try {

            if(tipo.equals("factura"))
            {
                // Tamaño del QR segun la impresora vinculada
                String name_printer = Printooth.INSTANCE.getPairedPrinter().getName();

                if(name_printer.equals("IposPrinter")){
                    mWidth = 250;
                    mHeight = 250;
                }else {
                    mWidth = 150;
                    mHeight = 150;
                }
            }

            BitMatrix mMatrix = mQRCodeWriter.encode(str, BarcodeFormat.QR_CODE, mWidth, mHeight);

            Bitmap bmps = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            for(int i = 0 ; i < mWidth ; i++) {
                for (int j = 0; j<mHeight;j++){
                    bmps.setPixel(i, j, mMatrix.get(i, j) ? black : white);
                }

            }

            return bmps;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Draws a Code 128 barcode into a 50 px high bitmap, 350 px wide or as wide as the code needs.
     * Returns null if encoding fails.
     */
    Bitmap bitmapBarcode(String str){
        Writer mWriter = new Code128Writer();

        int mWidth = 350;
        int mHeight = 50;
        try{
            BitMatrix mMatrix = mWriter.encode(str,BarcodeFormat.CODE_128,mWidth, mHeight);
            // Code128Writer can return a matrix wider than the 350 px asked for, so the bitmap
            // takes the matrix width and every column of the code is copied.
            mWidth = mMatrix.getWidth();
            Bitmap bmps = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);


            for(int i = 0 ; i < mWidth ; i++) {
                for (int j = 0; j < mHeight; j++) {
                    bmps.setPixel(i, j, mMatrix.get(i, j) ? black : white);
                }
            }


            bmps.createScaledBitmap(bmps,mWidth, mHeight,false);
            return bmps;

        }catch (WriterException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new ARGB copy of srcImage at saturation 0, drawn through a color-matrix filter;
     * the source bitmap is not changed and alpha is kept.
     */
    public static Bitmap toGrayscale(Bitmap srcImage){

        Bitmap bmpGrayscale = null;

        // Get width & height of src
        int width, height;
        height = srcImage.getHeight();
        width = srcImage.getWidth();

        // Create a mutable bitmap
        bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Create a canvas with the target bitmap
        Canvas c = new Canvas(bmpGrayscale);

        // Create a paint with saturation 0
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);

        // Draw the image to the target bitmap
        c.drawBitmap(srcImage, 0, 0, paint);

        return bmpGrayscale;
    }

    /* Convert bitmap to byte array*/
    public byte[] getBitmapBytes(Bitmap bitmap){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the drawable's own bitmap; the cast throws ClassCastException for a drawable
     * resource that is not a BitmapDrawable.
     */
    private Bitmap getLogoBitmap(Context context, int drawableID){
        BitmapDrawable draw = (BitmapDrawable) context.getResources().getDrawable(drawableID);
        return draw.getBitmap();
    }

    /**
     * Same form POST as marcar_transaccion_impresa, but to "marcar_transaccion_remota_ticket.php".
     * Its listeners are empty, so success or failure is never shown, and it keeps Volley's default
     * retry policy.
     */
    private void marcar_transaccion_remota_impresa(final int id_transaccion){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CGlobals.url + "marcar_transaccion_remota_ticket.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();

                parametros.put("id_transaccion",String.valueOf(id_transaccion));

                return parametros;
            }
        };
        RequestQueue requestQueue = Servidor.cola(this);
        requestQueue.add(stringRequest);
    }



}
