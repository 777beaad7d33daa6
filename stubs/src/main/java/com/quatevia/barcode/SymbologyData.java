package com.quatevia.barcode;

/**
 * Stand-in for the decoder library's decode result (not the real one): the code type, its name
 * and the decoded bytes and text. The unlicensed engine of this stand-in makes none.
 */
public class SymbologyData {
    private int mCode;
    private String mName;
    private byte[] mBytes;
    private String mData;

    public int getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public int getByteCount() {
        return mBytes == null ? 0 : mBytes.length;
    }

    public String getData() {
        return mData;
    }

    public void setmData(String data) {
        mData = data;
    }

    public void setmBytes(byte[] bytes) {
        mBytes = bytes;
    }
}
