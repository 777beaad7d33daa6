package com.example.mysql.Estructura;

/**
 * One payment form of the server's list, as FormaPago keeps it: editable 1 asks for bank data.
 */
public class FormaPagoItem {

        public String id;
        public String descripcion;
        public int editable;
}
