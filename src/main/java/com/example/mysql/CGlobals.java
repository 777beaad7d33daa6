/*
 * Holds process-wide static state that screens share: a url string, the list of line items
 * (conceptos) that Cantidad checks and appends to, a list of payment forms, two string values for
 * CRC and XXTEA, and many integer switches and settings. Every integer setting starts at 0 except
 * TicketProducto1 to TicketProducto3, which start at 1. No field is final, so any class can read
 * or overwrite any value while the process runs.
 */
package com.example.mysql;

import java.util.ArrayList;

public class CGlobals {
    public static String url = "";
    /**
     * Shared list of line items. Cantidad scans it by id_producto to refuse a product that is
     * already listed, and it appends each accepted quantity here.
     */
    public static ArrayList<Concepto> conceptos = new ArrayList<Concepto>();
    public static ArrayList<Formas_pago> Formas_pago = new ArrayList<Formas_pago>();
    
    //Para CRC
    public static String crc_codigo =  "CRC_CODE_PLACEHOLDER";

    //Para XXTEA
    public static String xxtea_llave =  "XXTEA_KEY_PLACEHOLDER";

    public static int imprime_qr = 0;
    public static int imprime_cb = 0;

    public static int swNfcEnable = 0;

    public static int swMultiforma = 0;

    public static int imprime_bluetooth = 0;

    public static int proceso_impresion = 0;

    public static int id_aplicacion = 0;

    public static int TicketTime = 0;
    public static int FacturaTime = 0;

    public static int PrincipalVenta = 0;
    public static int PrincipalFactura = 0;
    public static int PrincipalTransaccion = 0;
    public static int PrincipalInventarioTanques = 0;
    public static int PrincipalCopiaTickets = 0;
    public static int PrincipalPreliquidacion = 0;
    public static int VentaProductos = 0;
    public static int AsignarCliente = 0;
    public static int ClienteNuevo = 0;

    public static int FacturaBombas = 0;
    public static int FacturaTickets = 0;
    public static int FacturaProductos = 0;

    public static int CorteTurno = 0;
    public static int CorteTurnoParcial = 0;
    public static int Jarreos = 0;
    public static int Jarreo = 0;
    public static int AutoJarreo = 0;
    public static int Consignacion = 0;

    public static int PrincipalVales = 0;
    public static int PrincipalPreset = 0;
    public static int PrincipalPuntos = 0;
    public static int TicketRifa = 0;
    public static int PreguntaImprimeTicket = 0;
    public static int ImprimeQRG500 = 0;
    public static int TransaccionPeriferico = 0;

    /**
     * Unlike the other integer settings, these three start at 1.
     */
    public static int TicketProducto1 = 1;
    public static int TicketProducto2 = 1;
    public static int TicketProducto3 = 1;

    public static int logo = 0;

    public static String ruta_logo = "";

    public static String usuario = "";

    public static int modelo = 0;

    public static String bombas_muestra = "";

    public static String identificador = "";

}
