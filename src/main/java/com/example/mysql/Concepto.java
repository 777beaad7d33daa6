/*
 * Plain mutable record for one line item: the product, quantity, unit price, total amount, and the
 * sale, pump, island, shift and transaction ids it belongs to.
 */
package com.example.mysql;

public class Concepto {

	public int id_venta;
	public int id_producto;
	public double cantidad;
	public double precio;
	public int clase;
	public int id_bomba;
	public int id_isla;
	public String producto;
	public int id_transaccion;
	public int id_turno;
	public int tiempo_ticket = 0;
	public double monto;
	public String forma_pago;

	public Concepto() {

		this.id_transaccion = 0;
		this.tiempo_ticket = 0;
	}
}
