package com.example.mysql;

/**
 * One payment form of the sale, as Monto adds it to CGlobals.Formas_pago and Proceso lists it.
 */
public class Formas_pago {

    public String forma_pago;
    public String banco;
    public String cuenta;
    public int id_emp_rem;
    public double monto;
}
