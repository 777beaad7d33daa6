package com.selderix.i9000s.api.emv;

import android.content.Context;
import android.os.Build;

import com.selderix.mirApi.MirApiJni;
import com.selderix.paypassApi.PayPassApiJni;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the terminal's contact EMV kernel (firmware, not the real one), with only the
 * members EmvNfcKernelApi calls. It keeps the AIDs, CAPKs, terminal settings and exception file it
 * is given and answers the queries from them. PayPassApi (the contactless kernel stand-in) reads
 * the card of a transaction from emv.in and hands it here; this class runs the transaction of
 * either slot: application selection (asked only for an IC card with several matches), the card
 * number check against the exception file and its confirmation (IC card), PIN (IC card: offline
 * when the card gives a PIN try counter 9F17, else online; contactless: online PIN from the AID's
 * CvmLimit up), the online request and the result, reported to the EmvListener; a contactless
 * card's callbacks go through PayPassApiJni (MirApiJni for a Mir AID) as the native kernels' do.
 * The transaction's data objects are one TLV list (hex), newest first, read with Funs.TLV_Find.
 * No cryptogram is computed: the card's own data objects (9F26...) are what emv.in gives.
 */
public class EmvApi {
    static final int APPROVED = 1, DECLINED = 2, TERMINATED = 3;
    private static final int IDLE = 0, SELECT = 1, CONFIRM = 2, PIN = 3, OFFLINE_PIN = 4, ONLINE = 5;
    private static final String[] FIELD_55 = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02",
            "5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41", "5F34"};

    EmvListener listener;
    private Context context;
    private String modelName;
    private boolean logOut;
    private final List<Hashtable<String, String>> aids = new ArrayList<>();
    private final List<CAPK> capks = new ArrayList<>();
    private final List<String> exceptFile = new ArrayList<>();
    private String terminalTlv = "";
    private Hashtable<String, Object> transParams = new Hashtable<>();

    // The transaction.
    private ContantPara.CardSlot cardSlot;
    private List<String> cardAids = new ArrayList<>();
    private final List<String> candidates = new ArrayList<>();
    private final List<Hashtable<String, String>> candidateParams = new ArrayList<>();
    private Hashtable<String, String> selected;
    private String data = "";
    private int step = IDLE;
    private boolean scriptsRun;

    public void SetModelName() {
        modelName = Build.MODEL;
    }

    public void SetListener(EmvListener emvListener) {
        listener = emvListener;
    }

    public void emv_setContext(Context context) {
        this.context = context;
    }

    public void LogOutEnable(int enable) {
        logOut = enable != 0;
    }

    // Parameters.

    public boolean updateAID(Hashtable<String, String> params) {
        return addAid(aids, params);
    }

    public void clearAID() {
        aids.clear();
    }

    public boolean updateCAPK(CAPK capk) {
        if (empty(capk.rid) || empty(capk.index) || empty(capk.modulus) || empty(capk.exponent)) {
            return false;
        }
        return addCapk(capk);
    }

    /** An SM2 key (ArithInd 04): the exponent is not used. */
    public boolean updateCAPK_SM(CAPK capk) {
        return !empty(capk.rid) && !empty(capk.index) && !empty(capk.modulus) && addCapk(capk);
    }

    public void clearCAPK() {
        capks.clear();
    }

    public boolean updateTerminalSetting(String tlv) {
        if (empty(tlv)) {
            return false;
        }
        terminalTlv = tlv.toUpperCase();
        return true;
    }

    /** mode 1 adds the card number (5A) of the TLV to the exception file, 2 removes it, 3 empties the file. */
    public boolean updateExceptFile(int mode, String tlv) {
        String pan = tlv == null ? "" : Funs.TLV_Find("5A", tlv).replaceAll("F+$", "");
        if (mode == 3) {
            exceptFile.clear();
            return true;
        }
        if (pan.isEmpty() || mode != 1 && mode != 2) {
            return false;
        }
        exceptFile.remove(pan);
        return mode == 2 || exceptFile.add(pan);
    }

    public void setTransParams(Hashtable<String, Object> params) {
        transParams = params == null ? new Hashtable<>() : params;
    }

    public boolean setAmountEx(String amount, String cashbackAmount) {
        data = tlv("9F02", n12(amount)) + tlv("9F03", n12(cashbackAmount)) + data;
        return true;
    }

    public boolean setAmountEx(Long amount, Long cashbackAmount) {
        return setAmountEx(String.valueOf(amount), String.valueOf(cashbackAmount));
    }

    public int SetTLV(int tag, byte[] value, int valueLen) {
        data = tlv(Integer.toHexString(tag), com.selderix.sdk.utils.Funs.bytesToHexString(java.util.Arrays.copyOf(value, valueLen))) + data;
        return 0;
    }

    // Queries.

    public List<String> getAIDList() {
        return aidList(aids);
    }

    public List<EmvAidData> getAIDDetail() {
        List<EmvAidData> out = new ArrayList<>();
        for (Hashtable<String, String> aid : aids) {
            EmvAidData d = new EmvAidData();
            d.putAll(aid);
            out.add(d);
        }
        return out;
    }

    public List<CAPK> getCAPKDetail() {
        return new ArrayList<>(capks);
    }

    public List<Hashtable<String, String>> getCAPKList() {
        List<Hashtable<String, String>> out = new ArrayList<>();
        for (CAPK c : capks) {
            Hashtable<String, String> t = new Hashtable<>();
            t.put("Rid", c.rid);
            t.put("Index", c.index);
            t.put("Exponent", c.exponent == null ? "" : c.exponent);
            t.put("Modulus", c.modulus);
            t.put("Checksum", c.checksum == null ? "" : c.checksum);
            out.add(t);
        }
        return out;
    }

    public String getEMVjarVers() {
        return "EmvApi stand-in 1.0";
    }

    public String getNewEMVLibVers() {
        return "EMV contact kernel stand-in 1.0 (" + modelName + ")";
    }

    public ContantPara.CardSlot getCardSlot() {
        return cardSlot;
    }

    /** "" when the transaction has no such data object. */
    public String getValByTag(int tag) {
        return Funs.TLV_Find(Integer.toHexString(tag), data);
    }

    public String getTlvByTagLists(List<String> tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            String value = Funs.TLV_Find(tag, data);
            if (!value.isEmpty()) {
                sb.append(tlv(tag, value));
            }
        }
        return sb.toString();
    }

    /** The ICC data of field 55 (ISO 8583) that the transaction has. */
    public String GetField55ForSAMA() {
        List<String> tags = new ArrayList<>();
        java.util.Collections.addAll(tags, FIELD_55);
        return getTlvByTagLists(tags);
    }

    /** The field 55 data objects, each under its tag (the terminal encrypts nothing here, whatever the key set). */
    public Hashtable<String, String> getField55ForJIO(int keySetNum) {
        Hashtable<String, String> out = new Hashtable<>();
        for (String tag : FIELD_55) {
            String value = Funs.TLV_Find(tag, data);
            if (!value.isEmpty()) {
                out.put(tag, value);
            }
        }
        return out;
    }

    /** The applications the card lists. */
    public List<String> GetPSEAid() {
        return new ArrayList<>(cardAids);
    }

    /** 0 when the issuer's response carried scripts (71 / 72) and they were given to the card. */
    public int getIssuerScriptResult() {
        return scriptsRun ? 0 : -1;
    }

    public int getOfflinePinTryTimes() {
        String tries = Funs.TLV_Find("9F17", data);
        return tries.isEmpty() ? 0 : Integer.parseInt(tries, 16);
    }

    /** The card counts as removed once no transaction runs. */
    public boolean CheckCardIsOut(long ms) {
        return step == IDLE;
    }

    public boolean CheckCardIsOutDuringTrans(long ms) {
        return step == IDLE;
    }

    public boolean CloseCheckCardIsOutDuringTrans() {
        return true;
    }

    /** The kernel holds no MAC keys here. */
    public int calcMac(int leftKeyNo, int rightKeyNo, int dataInLen, byte[] dataIn, byte[] macOut, int mode) {
        return -1;
    }

    // The transaction.

    /** Starts the transaction of the card read from emv.in ("ICC" or "PICC", its AIDs, its data objects). */
    void start(ContantPara.CardSlot slot, List<String> cardAids, String cardTlv, List<Hashtable<String, String>> terminalAids, String terminalTlv) {
        cardSlot = slot;
        this.cardAids = cardAids;
        selected = null;
        scriptsRun = false;
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        Date now = new Date();
        Object type = transParams.get("TransType");
        data = tlv("9F02", n12(transParams.get("Amount"))) + tlv("9F03", n12(transParams.get("CashbackAmount")))
                + tlv("9C", String.format("%02d", type == null ? 0 : Integer.parseInt(type.toString())))
                + tlv("9A", new SimpleDateFormat("yyMMdd").format(now)) + tlv("9F21", new SimpleDateFormat("HHmmss").format(now))
                + tlv("9F37", com.selderix.sdk.utils.Funs.bytesToHexString(unpredictable)) + cardTlv.toUpperCase() + terminalTlv;
        candidates.clear();
        candidateParams.clear();
        for (Hashtable<String, String> aid : terminalAids) {
            for (String cardAid : cardAids) {
                if (cardAid.toUpperCase().startsWith(aid.get("AID").toUpperCase()) && !candidates.contains(cardAid)) {
                    candidates.add(cardAid);
                    candidateParams.add(aid);
                }
            }
        }
        if (candidates.isEmpty()) {
            end(TERMINATED, "No application that both card and terminal support");
        } else if (candidates.size() == 1 || slot == ContantPara.CardSlot.PICC) {
            select(0);
        } else {
            step = SELECT;
            listener.requestSelectApplication(new ArrayList<>(candidates));
        }
    }

    public void selectApplication(int index) {
        if (step == SELECT && index >= 0 && index < candidates.size()) {
            select(index);
        }
    }

    public void cancelSelectApplication() {
        if (step == SELECT) {
            end(TERMINATED, "Application selection cancelled");
        }
    }

    private void select(int index) {
        String aid = candidates.get(index);
        selected = candidateParams.get(index);
        data = tlv("4F", aid) + tlv("84", aid) + tlv("9F06", aid) + data;
        String pan = Funs.TLV_Find("5A", data).replaceAll("F+$", "");
        if (pan.isEmpty()) {
            pan = Funs.GetCardNoFromTrack2(Funs.TLV_Find("57", data));
        }
        if (exceptFile.contains(pan)) {
            end(DECLINED, "Card number in the exception file");
        } else if (cardSlot == ContantPara.CardSlot.ICC) {
            step = CONFIRM;
            listener.requestConfirmCardno(pan);
        } else {
            String limit = selected.get("CvmLimit");
            if (limit != null && Long.parseLong(n12(transParams.get("Amount"))) >= Long.parseLong(limit)) {
                askPin(false);
            } else {
                goOnline();
            }
        }
    }

    public void sendConfirmCardnoResult(boolean confirmed) {
        if (step == CONFIRM) {
            if (confirmed) {
                askPin(!Funs.TLV_Find("9F17", data).isEmpty());
            } else {
                end(TERMINATED, "Card number not confirmed");
            }
        }
    }

    /** This kernel asks for no final confirmation. */
    public void sendFinalConfirmResult(boolean confirmed) {
    }

    private void askPin(boolean offline) {
        step = offline ? OFFLINE_PIN : PIN;
        String prompt = offline ? "Enter offline PIN, tries left " + getOfflinePinTryTimes() : "Enter PIN";
        if (cardSlot == ContantPara.CardSlot.PICC) {
            if (mir()) {
                MirApiJni.callBackRequestImportPin(12, 0, gbk(prompt));
            } else {
                PayPassApiJni.callBackRequestImportPin(12, 0, gbk(prompt));
            }
        } else {
            listener.requestImportPin(12, offline ? 1 : 0, prompt);
        }
    }

    /** The online PIN was entered on the PIN pad. */
    public void sendPinEntryResult(String result) {
        if (step == PIN) {
            goOnline();
        }
    }

    /** 0: the offline PIN was right; else one try less, and the PIN is asked again while tries are left. */
    public int sendOfflinePINVerifyResult(int result) {
        if (step != OFFLINE_PIN) {
            return -1;
        }
        if (result == 0) {
            goOnline();
            return 0;
        }
        int tries = getOfflinePinTryTimes() - 1;
        data = tlv("9F17", String.format("%02X", Math.max(tries, 0))) + data;
        if (tries > 0) {
            askPin(true);
        } else {
            end(TERMINATED, "PIN try limit exceeded");
        }
        return 0;
    }

    public void bypassPinEntry() {
        if (step == PIN || step == OFFLINE_PIN) {
            goOnline();
        }
    }

    public void cancelPinEntry() {
        if (step == PIN || step == OFFLINE_PIN) {
            end(TERMINATED, "PIN entry cancelled");
        }
    }

    /** The issuer asks for the PIN again: the online PIN is asked, then the transaction goes online again. */
    public void ProcOnlinePinAgain() {
        if (step == ONLINE) {
            askPin(false);
        }
    }

    private void goOnline() {
        step = ONLINE;
        if (cardSlot == ContantPara.CardSlot.PICC) {
            if (mir()) {
                MirApiJni.callBackOnRequestOnline();
            } else {
                PayPassApiJni.callBackOnRequestOnline();
            }
        } else {
            listener.onRequestOnline();
        }
    }

    /** Approved when the host answered and the response code (8A) is "00" (hex 3030); the response's data objects join the transaction's. */
    public int sendOnlineProcessResult(Boolean onlineResult, String tlv) {
        if (step != ONLINE) {
            return -1;
        }
        String response = tlv == null ? "" : tlv.toUpperCase();
        data = response + data;
        scriptsRun = !Funs.TLV_Find("71", response).isEmpty() || !Funs.TLV_Find("72", response).isEmpty();
        boolean approved = Boolean.TRUE.equals(onlineResult) && "3030".equals(Funs.TLV_Find("8A", response));
        end(approved ? APPROVED : DECLINED, null);
        return 0;
    }

    void abort() {
        if (step != IDLE) {
            end(TERMINATED, "Transaction aborted");
        }
    }

    /** A transaction started with no card: it holds none of the last card's data. */
    void noCard() {
        cardSlot = null;
        cardAids = new ArrayList<>();
        selected = null;
        data = "";
        scriptsRun = false;
        step = IDLE;
        if (listener != null) {
            listener.onErrorInfor(TERMINATED, "No card");
            listener.onTransResult((byte) TERMINATED);
        }
    }

    private void end(int result, String message) {
        step = IDLE;
        if (logOut) {
            LOG.d("emvlog", "transaction result " + result + (message == null ? "" : ": " + message));
        }
        boolean picc = cardSlot == ContantPara.CardSlot.PICC;
        if (message != null) {
            if (picc && mir()) {
                MirApiJni.callBackOnErrorInfor(result, gbk(message));
            } else if (picc) {
                PayPassApiJni.callBackOnErrorInfor(result, gbk(message));
            } else {
                listener.onErrorInfor(result, message);
            }
        }
        if (picc && mir()) {
            MirApiJni.callBackOnTransResult(result);
        } else if (picc) {
            PayPassApiJni.callBackOnTransResult(result);
        } else {
            listener.onTransResult((byte) result);
        }
    }

    List<Hashtable<String, String>> aids() {
        return aids;
    }

    String terminalTlv() {
        return terminalTlv;
    }

    String data() {
        return data;
    }

    Hashtable<String, String> selected() {
        return selected;
    }

    private boolean mir() {
        return selected != null && selected.get("AID").toUpperCase().startsWith("A000000658");
    }

    private boolean addCapk(CAPK capk) {
        capks.removeIf(c -> c.rid.equalsIgnoreCase(capk.rid) && c.index.equalsIgnoreCase(capk.index));
        return capks.add(capk);
    }

    static boolean addAid(List<Hashtable<String, String>> list, Hashtable<String, String> params) {
        String aid = params.get("AID");
        if (empty(aid)) {
            return false;
        }
        list.removeIf(a -> a.get("AID").equalsIgnoreCase(aid));
        return list.add(new Hashtable<>(params));
    }

    static List<String> aidList(List<Hashtable<String, String>> list) {
        List<String> out = new ArrayList<>();
        for (Hashtable<String, String> aid : list) {
            out.add(aid.get("AID"));
        }
        return out;
    }

    /** A data object: tag, BER length, value (hex). */
    static String tlv(String tag, String value) {
        int n = value.length() / 2;
        String len = n < 0x80 ? String.format("%02X", n) : n < 0x100 ? String.format("81%02X", n) : String.format("82%04X", n);
        return tag.toUpperCase() + len + value.toUpperCase();
    }

    private static String n12(Object amount) {
        return String.format("%012d", amount == null ? 0 : Long.parseLong(amount.toString()));
    }

    private static byte[] gbk(String s) {
        return s.getBytes(Charset.forName("GBK"));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
