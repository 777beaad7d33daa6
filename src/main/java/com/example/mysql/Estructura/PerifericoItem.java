/*
 * Plain mutable data holder: public fields with no constructor logic, validation or defaults
 * beyond Java's zero values.
 */
package com.example.mysql.Estructura;

public class PerifericoItem {

        public String nombre;
        public String unidad;
        public double precio;
        public int existencia;
        public int id_isla;
        public int id_turno;
        public int id_producto;
}
