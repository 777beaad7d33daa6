package com.selderix.sdk.pinpad.listener;

/**
 * What the caller of PIN entry is told: each key pressed (onInput), the end of entry with the PIN
 * block (onConfirm, or onConfirm_dukpt with the KSN; a bypass has no block), a cancel, a time-out
 * or an error code.
 */
public interface PinInputListener {
    void onInput(int len, int type);

    void onConfirm(byte[] data, boolean isNonePin);

    void onConfirm_dukpt(byte[] pinBlock, byte[] ksn);

    void onCancel();

    void onTimeOut();

    void onError(int errorCode);
}
