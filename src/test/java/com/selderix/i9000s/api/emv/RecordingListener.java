/*
 * Turns each EmvListener callback into a short line of text, queues it, and hands it straight to
 * the test's answer consumer. The answer runs inside the callback, so a test can reply to a
 * request before the callback returns. untilResult reads the queue on the test thread up to a
 * "result" line.
 */
package com.selderix.i9000s.api.emv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Test helper: an EmvListener that notes each callback as a line and hands it to the test to answer. */
class RecordingListener implements EmvListener {
    /**
     * A blocking queue lets callbacks add events while the test thread polls; tests also read it
     * directly.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Consumer<String> answer;

    RecordingListener(Consumer<String> answer) {
        this.answer = answer;
    }

    private void note(String event) {
        // Queued before answering, so each request line comes before any events its answer sets
        // off.
        events.add(event);
        answer.accept(event);
    }

    /** The callbacks up to the transaction's result. */
    List<String> untilResult() throws InterruptedException {
        List<String> seen = new ArrayList<>();
        String event;
        do {
            // A null after 10 seconds ends the loop; it is kept in the list, so the assertion
            // shows where the flow stopped.
            event = events.poll(10, TimeUnit.SECONDS);
            seen.add(event);
        } while (event != null && !event.startsWith("result"));
        return seen;
    }

    public void requestSelectApplication(List<String> aidList) { note("select " + aidList); }
    public void requestConfirmCardno(String cardNo) { note("confirm " + cardNo); }
    /**
     * Only the mode is noted; len and prompt are dropped.
     */
    public void requestImportPin(int len, int mode, String prompt) { note("pin " + mode); }
    public void onRequestOnline() { note("online"); }
    public void onErrorInfor(int errCode, String message) { note("error " + errCode + " " + message); }
    public void requestTipsConfirm(int errCode, String message) { note("tips " + errCode + " " + message); }
    /**
     * result is a byte, so it prints signed, for example -93 for 0xA3.
     */
    public void onTransResult(byte result) { note("result " + result); }
}
