package com.selderix.i9000s.api.emv;

import java.util.Hashtable;

/**
 * The contactless kernel's terminal parameters: each value (hex) under its EMV tag.
 */
public class TermParaData extends Hashtable<String, String> {

    public void setAcquirerIdentifier_9F01(String value) {
        put("9F01", value);
    }

    public void setIFDsn_9F1E(String value) {
        put("9F1E", value);
    }

    public void setTermAddCap_9F40(String value) {
        put("9F40", value);
    }

    public void setTermCap_9F33(String value) {
        put("9F33", value);
    }

    public void setTermCode_9F1A(String value) {
        put("9F1A", value);
    }

    public void setTermTpye_9F35(String value) {
        put("9F35", value);
    }

    public void setTerminalId_9F1C(String value) {
        put("9F1C", value);
    }

    public void setMerchantCategoryCode_9F15(String value) {
        put("9F15", value);
    }

    public void setMerchantIdentifier_9F16(String value) {
        put("9F16", value);
    }

    public void setMerchantName_9F4E(String value) {
        put("9F4E", value);
    }
}
