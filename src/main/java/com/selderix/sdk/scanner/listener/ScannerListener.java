package com.selderix.sdk.scanner.listener;

/**
 * What the SDK's caller hears from a scan: its result, an error, its time-out or its cancel.
 */
public interface ScannerListener {
    void onSuccess(String data);

    void onError(int code, String message);

    void onTimeout();

    void onCancel();
}
