package com.selderix.i9000s.api.emv;

/**
 * A certification authority public key, each field in hex as the kernels take it.
 */
public class CAPK {
    public String rid;
    public String index;
    public String exponent;
    public String modulus;
    public String checksum;
}
