package com.selderix.sdk.magcard.listener;

import android.os.Bundle;

/** What MagCardReaderImpl.searchCard reports: the swiped card's tracks, a failed read, or the time-out. */
public interface MagCardListener {
    /** TRACK1, TRACK2, TRACK3, PAN, EXPIRED_DATE, SERVICE_CODE ("" when absent). */
    void onSuccess(Bundle cardInfo);

    void onError(int error, String message);

    void onTimeout();
}
