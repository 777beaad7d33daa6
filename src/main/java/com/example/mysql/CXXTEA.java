package com.example.mysql;

import org.xxtea.XXTEA;

/**
 * XXTEA over text: dato_entrada is encrypted or decrypted with key into dato_salida; the
 * cipher text is Base64. Encrypt and Decrypt return 0 on success.
 */
public class CXXTEA {

    public String dato_entrada = "";
    public String key = "";
    public String dato_salida = "";

    public int Encrypt() {
        try {
            dato_salida = XXTEA.encryptToBase64String(dato_entrada, key);
        } catch (Exception e) {
            dato_salida = null;
        }
        return dato_salida == null ? 1 : 0;
    }

    public int Decrypt() {
        try {
            dato_salida = XXTEA.decryptBase64StringToString(dato_entrada, key);
        } catch (Exception e) {
            dato_salida = null;
        }
        return dato_salida == null ? 1 : 0;
    }
}
