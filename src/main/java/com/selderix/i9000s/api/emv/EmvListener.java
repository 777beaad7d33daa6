package com.selderix.i9000s.api.emv;

import com.selderix.paypassApi.PayPassApiJni;

import java.util.List;

/**
 * A card transaction's callbacks (EmvNfcKernelApi.setListener): one listener serves both kernels.
 * They are the native contactless kernels' callbacks (PayPassApiJni.JniPayPassListener, which
 * PayPassApiJni and MirApiJni forward to), and two that only the contact kernel asks: which
 * application to use and whether the card number is right.
 * <ul>
 * <li>onTransResult: 1 approved, 2 declined, 3 terminated (cancelled, aborted, no application).</li>
 * <li>requestImportPin mode: 0 online PIN (answer sendPinEntry, bypassPinEntry or cancelPinEntry),
 * 1 offline PIN (answer sendOfflinePINVerifyResult, bypassPinEntry or cancelPinEntry).</li>
 * <li>onRequestOnline: answer sendOnlineProcessResult with the issuer's response.</li>
 * </ul>
 */
public interface EmvListener extends PayPassApiJni.JniPayPassListener {

    /** Several applications match: answer selectApplication(index) or cancelSelectApplication(). */
    void requestSelectApplication(List<String> aidList);

    /** Answer sendConfirmCardnoResult. */
    void requestConfirmCardno(String cardNo);
}
