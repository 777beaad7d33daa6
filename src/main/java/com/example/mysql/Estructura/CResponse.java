package com.example.mysql.Estructura;

/**
 * The station server's answer: estatus 0 is success; respuesta is a JSON text that the caller
 * parses again; estatus_mensaje tells why it failed.
 */
public class CResponse {

        public int estatus;
        public String respuesta;
        public String estatus_mensaje;
}
