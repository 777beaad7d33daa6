package com.selderix.i9000s.api.emv;

import android.device.DeviceFiles;

import com.selderix.mirApi.MirApiJni;
import com.selderix.paypassApi.PayPassApiJni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's contactless EMV kernel (firmware, not the real one), with only the
 * members EmvNfcKernelApi calls. It keeps the contactless AIDs (with an optional "CvmLimit", the
 * amount from which the online PIN is asked, and "KernelID"), CAPKs and terminal parameters it is
 * given and answers the queries from them. A started transaction takes the next card from emv.in
 * in the device folder (see DeviceFiles), one card a line:
 * <pre>ICC|PICC  AID[,AID...]  card data objects as BER-TLV hex (5A or 57, 5F24, 9F17, 9F26...)</pre>
 * and the contact kernel stand-in (EmvApi, which this kernel is built around) runs it with the
 * slot's AIDs and terminal data. Its listener is the one the native kernels' callbacks reach
 * through PayPassApiJni and MirApiJni.
 */
public class PayPassApi {
    private final EmvApi emv;
    private final List<Hashtable<String, String>> aids = new ArrayList<>();
    private final List<Hashtable<String, String>> capks = new ArrayList<>();
    private TermParaData termPara = new TermParaData();
    private boolean logOut;

    public PayPassApi(EmvApi emvApi) {
        emv = emvApi;
    }

    public void SetListener(EmvListener emvListener) {
        PayPassApiJni.setPayPassListener(emvListener);
        MirApiJni.setPayPassListener(emvListener);
    }

    public void LogOutEnable(int enable) {
        logOut = enable != 0;
    }

    public boolean updateAID(Hashtable<String, String> params) {
        return EmvApi.addAid(aids, params);
    }

    /** operation 3 empties the AID list. */
    public void updateAID(int operation, Hashtable<String, String> params) {
        if (operation == 3) {
            aids.clear();
        }
    }

    /** The table of EmvNfcKernelApi.updateCAPK (Rid, Index, Exponent, Modulus, Checksum). */
    public boolean updateCAPK(Hashtable<String, String> params) {
        for (String key : new String[]{"Rid", "Index", "Exponent", "Modulus"}) {
            if (params.get(key) == null || params.get(key).isEmpty()) {
                return false;
            }
        }
        capks.removeIf(c -> c.get("Rid").equalsIgnoreCase(params.get("Rid")) && c.get("Index").equalsIgnoreCase(params.get("Index")));
        return capks.add(new Hashtable<>(params));
    }

    /** operation 3 empties the CAPK list. */
    public void updateCAPK(int operation, Hashtable<String, String> params) {
        if (operation == 3) {
            capks.clear();
        }
    }

    public int setTermPara(TermParaData data) {
        if (data == null) {
            return -1;
        }
        termPara = data;
        return 0;
    }

    public void setTransParams(Hashtable<String, Object> params) {
        emv.setTransParams(params);
    }

    public void startNfcKernel(Hashtable<String, Object> params) {
        emv.setTransParams(params);
        String line = DeviceFiles.take("emv.in");
        String[] card = line == null ? new String[0] : line.trim().split("\\s+");
        if (card.length < 2) {
            emv.noCard();
            return;
        }
        if (logOut) {
            LOG.d("emvlog", "card: " + line);
        }
        ContantPara.CardSlot slot = ContantPara.CardSlot.valueOf(card[0].toUpperCase());
        List<String> cardAids = Arrays.asList(card[1].split(","));
        String cardTlv = card.length > 2 ? card[2] : "";
        if (slot == ContantPara.CardSlot.ICC) {
            emv.start(slot, cardAids, cardTlv, emv.aids(), emv.terminalTlv());
        } else {
            StringBuilder terminal = new StringBuilder();
            for (Map.Entry<String, String> e : termPara.entrySet()) {
                terminal.append(EmvApi.tlv(e.getKey(), e.getValue()));
            }
            emv.start(slot, cardAids, cardTlv, aids, terminal.toString());
        }
    }

    public void abortPayPass() {
        emv.abort();
    }

    public void importPin(String pin) {
        emv.sendPinEntryResult(pin);
    }

    public void bypassPinEntry() {
        emv.bypassPinEntry();
    }

    public void cancelPinEntry() {
        emv.cancelPinEntry();
    }

    public void ProcOnlinePinAgain() {
        emv.ProcOnlinePinAgain();
    }

    /** Approved when the host answered with response code "00". */
    public void importOnlineResp(Boolean onlineResult, String responseCode, String tlv) {
        emv.sendOnlineProcessResult(Boolean.TRUE.equals(onlineResult) && "00".equals(responseCode), tlv);
    }

    public Hashtable<String, String> getField55ForJIO(int keySetNum) {
        return emv.getField55ForJIO(keySetNum);
    }

    public List<String> getAIDList() {
        return EmvApi.aidList(aids);
    }

    public List<ContactlessAidData> getAIDDetail() {
        List<ContactlessAidData> out = new ArrayList<>();
        for (Hashtable<String, String> aid : aids) {
            ContactlessAidData d = new ContactlessAidData();
            d.putAll(aid);
            out.add(d);
        }
        return out;
    }

    public List<Hashtable<String, String>> getCAPKList() {
        List<Hashtable<String, String>> out = new ArrayList<>();
        for (Hashtable<String, String> c : capks) {
            out.add(new Hashtable<>(c));
        }
        return out;
    }

    public List<CAPK> getCAPKDetail() {
        List<CAPK> out = new ArrayList<>();
        for (Hashtable<String, String> c : capks) {
            CAPK capk = new CAPK();
            capk.rid = c.get("Rid");
            capk.index = c.get("Index");
            capk.exponent = c.get("Exponent");
            capk.modulus = c.get("Modulus");
            capk.checksum = c.get("Checksum");
            out.add(capk);
        }
        return out;
    }

    public String getEMVjarVers() {
        return "PayPassApi stand-in 1.0";
    }

    public String getNFCLibVers(byte kernelId) {
        return "contactless kernel " + kernelId + " stand-in 1.0";
    }

    /** The KernelID of the contactless card's application; 0 when there is none. */
    public int getCardType() {
        Hashtable<String, String> aid = emv.selected();
        return aid == null || aid.get("KernelID") == null ? 0 : Integer.parseInt(aid.get("KernelID"));
    }

    /** 1 when the card answered in mag-stripe mode (it gives track 2 data 9F6B). */
    public int GetMstripFlag() {
        return Funs.TLV_Find("9F6B", emv.data()).isEmpty() ? 0 : 1;
    }
}
