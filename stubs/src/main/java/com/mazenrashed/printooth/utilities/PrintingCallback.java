package com.mazenrashed.printooth.utilities;

/** Stand-in for the Printooth library's printing callback. */
public interface PrintingCallback {
    void connectingWithPrinter();

    void printingOrderSentSuccessfully();

    void connectionFailed(String error);

    void onError(String error);

    void onMessage(String message);

    void disconnected();
}
