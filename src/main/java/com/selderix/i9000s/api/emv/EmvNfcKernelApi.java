/*
 * Provides a single facade over a contact kernel (EmvApi) and a contactless kernel (PayPassApi)
 * and routes each call to one or both of them. Configuration calls (AIDs, CAPKs, terminal TLVs,
 * listener, logging) either go to both kernels or are picked by an explicit card slot or card
 * type. Transaction-time calls (PIN, application selection, online result, amounts) are routed by
 * the slot that mEmvApi.getCardSlot() reports, so both kernels rely on EmvApi's slot state. A
 * second group of methods builds and parses fixed-layout text tokens: it uses RsaUtil for key
 * wrapping and CRC32, and the pin pad's DUKPT key store for card data encryption and key loading.
 * GetL1Version reports hardware and software version strings derived from the build and a device
 * property.
 */
package com.selderix.i9000s.api.emv;

import android.content.Context;
import android.device.DeviceManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.PinPadProviderImpl;
import com.selderix.sdk.pinpad.utils._3DES;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.RsaUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmvNfcKernelApi {
    /**
     * The single facade instance; volatile so the double-checked locking in getInstance publishes
     * a fully constructed object.
     */
    private static volatile EmvNfcKernelApi KernelApi = null;
    /**
     * Both kernels are static, so every caller of getInstance shares the same kernel objects and
     * their transaction state.
     */
    private static volatile EmvApi mEmvApi = null;
    private static volatile PayPassApi mNfcApi = null;

    /**
     * Lazily creates the facade under a class lock; the second null check stops two threads that
     * both saw null from building two instances.
     */
    public static EmvNfcKernelApi getInstance() {
        if (KernelApi == null) {
            synchronized (EmvNfcKernelApi.class) {
                if (KernelApi == null) {
                    KernelApi = new EmvNfcKernelApi();
                }
            }
        }
        return KernelApi;
    }

    /**
     * The contact kernel must exist before the contactless one, because PayPassApi is built around
     * the EmvApi instance.
     */
    private EmvNfcKernelApi() {
        if (mEmvApi == null) {
            synchronized (EmvApi.class) {
                if (mEmvApi == null) {
                    mEmvApi = new EmvApi();
                    mEmvApi.SetModelName();
                }
            }
        }
        if (mNfcApi == null) {
            synchronized (PayPassApi.class) {
                if (mNfcApi == null) {
                    mNfcApi = new PayPassApi(mEmvApi);
                }
            }
        }
    }

    /**
     * The same listener is given to both kernels, so callbacks from either path reach one handler.
     */
    public void setListener(EmvListener emvListener) {
        mEmvApi.SetListener(emvListener);
        mNfcApi.SetListener(emvListener);
    }

    /**
     * Only the contact kernel receives the Android context.
     */
    public void setContext(Context context) {
        mEmvApi.emv_setContext(context);
    }

    /**
     * CLEAR empties both kernels' AID lists, and the two CLEAR_* variants clear one kernel each.
     * ADD routes by the "CardType" entry. Any other operation returns false.
     */
    public boolean updateAID(ContantPara.Operation operation, Hashtable<String, String> aidParams) {
        // Rejects a null map up front so ADD never dereferences it; the clear operations ignore
        // the map entirely.
        if (operation == ContantPara.Operation.ADD && aidParams == null) return false;

        if (operation == ContantPara.Operation.CLEAR) {
            mEmvApi.clearAID();
            mNfcApi.updateAID(3, null);
            return true;
        } else if (operation == ContantPara.Operation.CLEAR_EMV_AID) {
            mEmvApi.clearAID();
            return true;
        } else if (operation == ContantPara.Operation.CLEAR_NFC_AID) {
            mNfcApi.updateAID(3, null);
            return true;
        } else if (operation == ContantPara.Operation.ADD) {
            // Only the exact value "IcCard" selects the contact kernel; any other non-null card
            // type is sent to the contactless kernel, and a missing key fails.
            String cardType = aidParams.get("CardType");
            if (cardType == null) return false;
            if (cardType.equals("IcCard")) {
                return mEmvApi.updateAID(aidParams);
            } else {
                return mNfcApi.updateAID(aidParams);
            }
        }
        return false;
    }

    public boolean updateExceptFile(int mode, String ExceptTLV) {
        return mEmvApi.updateExceptFile(mode, ExceptTLV);
    }

    public String GetField55ForSAMA() {
        return mEmvApi.GetField55ForSAMA();
    }

    public Hashtable<String, String> getField55ForJIO(int KeySetNum) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            return mEmvApi.getField55ForJIO(KeySetNum);
        } else {
            return mNfcApi.getField55ForJIO(KeySetNum);
        }
    }

    /**
     * ADD builds a CAPK from the map keys "Rid", "Index", "Exponent", "Modulus" and "Checksum". It
     * loads the key into the contact kernel first and into the contactless kernel only after that
     * succeeds. CLEAR empties both kernels, and other operations return false.
     */
    public boolean updateCAPK(ContantPara.Operation operation, Hashtable<String, String> capkParams) {
        if ((operation != ContantPara.Operation.CLEAR) && capkParams == null) return false;

        if (operation == ContantPara.Operation.CLEAR) {
            mEmvApi.clearCAPK();
            mNfcApi.updateCAPK(3, null);
            return true;
        } else if (operation == ContantPara.Operation.ADD) {
            Boolean bRet = false;
            String Rid = capkParams.get("Rid");
            if (TextUtils.isEmpty(Rid)) return false;

            CAPK capk = new CAPK();
            capk.rid = capkParams.get("Rid");
            capk.index = capkParams.get("Index");
            capk.exponent = capkParams.get("Exponent");
            capk.modulus = capkParams.get("Modulus");
            capk.checksum = capkParams.get("Checksum");
            String ArithInd = capkParams.get("ArithInd");
            // With ArithInd "04" the key goes only through updateCAPK_SM and the method returns at
            // once, so the contactless kernel does not receive this key.
            if(!TextUtils.isEmpty(ArithInd) && ArithInd.equals("04")) {
                bRet = mEmvApi.updateCAPK_SM(capk);
                LOG.d("emvlog", "updateCAPK_SM:" + bRet);
                return bRet;
            } else {
                bRet = mEmvApi.updateCAPK(capk);
            }
            if(!bRet) return bRet;

            // Keys whose Rid equals this value stay in the contact kernel only; every other Rid is
            // also loaded into the contactless kernel, and its result becomes the return value.
            if(!Rid.equals("A000000333")) {
                bRet = mNfcApi.updateCAPK(capkParams);
                if(!bRet) return bRet;
            }
            return bRet;
        }
        return false;
    }

    /**
     * ICC passes the raw TLV to the contact kernel. PICC copies ten tags into a TermParaData for
     * the contactless kernel. Any other slot value, null included, updates the contact kernel
     * first and then, only if that succeeds, the contactless kernel.
     */
    public boolean updateTerminalParamters(ContantPara.CardSlot cardSlot, String TLV) {
        Boolean bRet = false;
        if(cardSlot == ContantPara.CardSlot.ICC) {
            return mEmvApi.updateTerminalSetting(TLV);
        } else if(cardSlot == ContantPara.CardSlot.PICC) {
            // Only tags that TLV_Find returns non-empty are set, so absent tags leave the
            // TermParaData defaults untouched; setTermPara result 0 means success.
            TermParaData termParaData = new TermParaData();
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F01", TLV))) termParaData.setAcquirerIdentifier_9F01(Funs.TLV_Find("9F01", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1E", TLV))) termParaData.setIFDsn_9F1E(Funs.TLV_Find("9F1E", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F40", TLV))) termParaData.setTermAddCap_9F40(Funs.TLV_Find("9F40", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F33", TLV))) termParaData.setTermCap_9F33(Funs.TLV_Find("9F33", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1A", TLV))) termParaData.setTermCode_9F1A(Funs.TLV_Find("9F1A", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F35", TLV))) termParaData.setTermTpye_9F35(Funs.TLV_Find("9F35", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1C", TLV))) termParaData.setTerminalId_9F1C(Funs.TLV_Find("9F1C", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F15", TLV))) termParaData.setMerchantCategoryCode_9F15(Funs.TLV_Find("9F15", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F16", TLV))) termParaData.setMerchantIdentifier_9F16(Funs.TLV_Find("9F16", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F4E", TLV))) termParaData.setMerchantName_9F4E(Funs.TLV_Find("9F4E", TLV));

            int iRet = mNfcApi.setTermPara(termParaData);
            return iRet == 0 ? true : false;
        } else {
            // A contact failure here returns false before the contactless parameters are touched.
            bRet = mEmvApi.updateTerminalSetting(TLV);
            if(!bRet) return bRet;

            TermParaData termParaData = new TermParaData();
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F01", TLV))) termParaData.setAcquirerIdentifier_9F01(Funs.TLV_Find("9F01", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1E", TLV))) termParaData.setIFDsn_9F1E(Funs.TLV_Find("9F1E", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F40", TLV))) termParaData.setTermAddCap_9F40(Funs.TLV_Find("9F40", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F33", TLV))) termParaData.setTermCap_9F33(Funs.TLV_Find("9F33", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1A", TLV))) termParaData.setTermCode_9F1A(Funs.TLV_Find("9F1A", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F35", TLV))) termParaData.setTermTpye_9F35(Funs.TLV_Find("9F35", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F1C", TLV))) termParaData.setTerminalId_9F1C(Funs.TLV_Find("9F1C", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F15", TLV))) termParaData.setMerchantCategoryCode_9F15(Funs.TLV_Find("9F15", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F16", TLV))) termParaData.setMerchantIdentifier_9F16(Funs.TLV_Find("9F16", TLV));
            if (!TextUtils.isEmpty(Funs.TLV_Find("9F4E", TLV))) termParaData.setMerchantName_9F4E(Funs.TLV_Find("9F4E", TLV));

            int iRet = mNfcApi.setTermPara(termParaData);
            return iRet == 0 ? true : false;
        }
    }

    /**
     * Synchronized so two starts cannot interleave. Both kernels get the parameters before the
     * contactless kernel is started with them.
     */
    public synchronized void startKernel(Hashtable<String, Object> transParams) {
        mNfcApi.setTransParams(transParams);
        mEmvApi.setTransParams(transParams);
        mNfcApi.startNfcKernel(transParams);
        LOG.d("emvlog", "startKernel end------");
    }

    public void abortKernel() {
        mNfcApi.abortPayPass();
    }

    public int calcMac(int LeftKeyNo, int RightKeyNo, int DataInLen, byte[] DataIn,  byte[] MacOut, int mode) {
        return mEmvApi.calcMac(LeftKeyNo, RightKeyNo, DataInLen, DataIn, MacOut, mode);
    }

    /**
     * A slot other than ICC or PICC does nothing.
     */
    public void ProcOnlinePinAgain() {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) mEmvApi.ProcOnlinePinAgain();
        else if (mEmvApi.getCardSlot() == ContantPara.CardSlot.PICC) mNfcApi.ProcOnlinePinAgain();
    }

    public void bypassPinEntry() {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            // On the contact path the card-removal watch is closed before the PIN outcome is
            // passed on; the same order is used by cancelPinEntry, sendPinEntry and
            // sendOfflinePINVerifyResult.
            mEmvApi.CloseCheckCardIsOutDuringTrans();
            mEmvApi.bypassPinEntry();
        } else {
            mNfcApi.bypassPinEntry();
        }
    }

    public void cancelPinEntry() {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            mEmvApi.CloseCheckCardIsOutDuringTrans();
            mEmvApi.cancelPinEntry();
        } else {
            mNfcApi.cancelPinEntry();
        }
    }

    /**
     * Contactless transactions have no application selection to cancel here, so non-ICC slots are
     * ignored.
     */
    public void cancelSelectApplication(){
        if(mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) mEmvApi.cancelSelectApplication();
    }

    public void sendPinEntry() {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            mEmvApi.CloseCheckCardIsOutDuringTrans();
            mEmvApi.sendPinEntryResult("");
        } else if (mEmvApi.getCardSlot() == ContantPara.CardSlot.PICC) {
            // The contactless kernel receives this fixed value through importPin, while the
            // contact kernel receives an empty string.
            mNfcApi.importPin("303030303030");
        }
    }

    /**
     * Returns -1 for any non-ICC slot without contacting a kernel.
     */
    public int sendOfflinePINVerifyResult(int iResult) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            mEmvApi.CloseCheckCardIsOutDuringTrans();
            return mEmvApi.sendOfflinePINVerifyResult(iResult);
        }
        return -1;
    }

    public List<EmvAidData> getEmvAIDDetail() {
        return mEmvApi.getAIDDetail();
    }

    public List<ContactlessAidData> getNfcAIDDetail() {
        return mNfcApi.getAIDDetail();
    }

    /**
     * Returns null for a slot that is neither ICC nor PICC; getCAPKDetail and getCAPKList follow
     * the same rule.
     */
    public List<String> getAIDList(ContantPara.CardSlot cardSlot) {
        if(cardSlot == ContantPara.CardSlot.ICC) return  mEmvApi.getAIDList();
        else if(cardSlot == ContantPara.CardSlot.PICC) return mNfcApi.getAIDList();
        return  null;
    }

    public List<CAPK> getCAPKDetail(ContantPara.CardSlot cardSlot) {
        if(cardSlot == ContantPara.CardSlot.ICC) return mEmvApi.getCAPKDetail();
        else if(cardSlot == ContantPara.CardSlot.PICC) return mNfcApi.getCAPKDetail();
        return null;
    }

    public List<Hashtable<String,String>> getCAPKList(ContantPara.CardSlot cardSlot) {
        if(cardSlot == ContantPara.CardSlot.ICC) return mEmvApi.getCAPKList();
        else if(cardSlot == ContantPara.CardSlot.PICC) return mNfcApi.getCAPKList();
        return null;
    }

    public String getEMVjarVers() {
        return mEmvApi.getEMVjarVers();
    }

    /**
     * Any slot other than ICC, null included, reports the contactless kernel's version.
     */
    public String getEMVLibVers(ContantPara.CardSlot cardSlot) {
        if (cardSlot == ContantPara.CardSlot.ICC) return mEmvApi.getNewEMVLibVers();
        else return mNfcApi.getEMVjarVers();
    }

    /**
     * ICC always reports 0; otherwise the contactless kernel's card type is returned.
     */
    public int getDeviceType() {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) return 0;
        else return mNfcApi.getCardType();
    }

    public String getNFCLibVers(byte KernelID) {
        return mNfcApi.getNFCLibVers(KernelID);
    }

    public boolean getIssuerScriptResult() {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            int iRet = mEmvApi.getIssuerScriptResult();
            return iRet == 0 ? true : false;
        }
        return false;
    }

    public int getOfflinePinTryTimes() {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            return mEmvApi.getOfflinePinTryTimes();
        }
        return 0;
    }

    public boolean CheckCardIsOut(long ms) {
        return mEmvApi.CheckCardIsOut(ms);
    }

    /**
     * Synchronized on the facade, so it serializes with startKernel; non-ICC slots return false at
     * once.
     */
    public synchronized boolean CheckCardIsOutDuringTrans(long ms) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) return mEmvApi.CheckCardIsOutDuringTrans(ms);
        return false;
    }

    public boolean CloseCheckCardIsOutDuringTrans() {
        return mEmvApi.CloseCheckCardIsOutDuringTrans();
    }

    /**
     * Non-empty results are upper-cased so callers see uniform hex; null or empty values pass
     * through unchanged.
     */
    public String getTlvByTagLists(List<String> TagList) {
        String val = mEmvApi.getTlvByTagLists(TagList);
        if (!TextUtils.isEmpty(val)) return val.toUpperCase();
        return val;
    }

    public String getValByTag(int tag) {
        String val = mEmvApi.getValByTag(tag);
        if (!TextUtils.isEmpty(val)) return val.toUpperCase();
        return val;
    }

    public int getMstripFlag() {
        if(mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) return 0;
        else return mNfcApi.GetMstripFlag();
    }

    public void LogOutEnable(int enable) {
        mEmvApi.LogOutEnable(enable);
        mNfcApi.LogOutEnable(enable);
    }

    /**
     * Runs on a new thread so the caller returns at once while the contact kernel continues;
     * ignored for non-ICC slots.
     */
    public void selectApplication(final int index) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mEmvApi.selectApplication(index);
                }
            }).start();
        }
    }

    public void sendConfirmCardnoResult(boolean isConfirmed) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) mEmvApi.sendConfirmCardnoResult(isConfirmed);
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            mEmvApi.sendFinalConfirmResult(isConfirmed);
        }
    }

    /**
     * ICC returns true only when the kernel returns 0. PICC hands the work to a background thread
     * and returns true before the kernel has processed it. Any other slot returns false.
     */
    public Boolean sendOnlineProcessResult(Boolean bOnlineResult, final String tlv) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
            int iRet = mEmvApi.sendOnlineProcessResult(bOnlineResult, tlv);
            return iRet == 0 ? true : false;
        } else if (mEmvApi.getCardSlot() == ContantPara.CardSlot.PICC) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Tag 8A is pulled from the response TLV and passed converted by
                    // Funs.convertHexToString, alongside the full TLV.
                    String tag8A = Funs.TLV_Find("8A", tlv);
                    mNfcApi.importOnlineResp(bOnlineResult, Funs.convertHexToString(tag8A), tlv);
                }
            }).start();
            return true;
        }
        return false;
    }

    public boolean setAmountEx(String amount, String cashbackAmount) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) return mEmvApi.setAmountEx(amount,cashbackAmount);
        return false;
    }

    public boolean setAmountEx(Long amount, Long cashbackAmount) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) return mEmvApi.setAmountEx(amount,cashbackAmount);
        return false;
    }

    /**
     * Only the contact kernel accepts tag writes; other slots return -1.
     */
    public int SetTLV(int tag,  byte[] value, int valueLen) {
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) return mEmvApi.SetTLV(tag,value,valueLen);
        return -1;
    }

    /**
     * Concatenates a fixed prefix, a fixed padded software string, the device ID formatted by
     * FormatvalueByLeft against a 15-zero template behind a fixed text, and a fixed trailer.
     */
    public String GetTokenES() {
        String TokenEsFix = "! ES00060 ";
        String SoftwareVersion = "SELDERIX_i9100_V4_0_0  ";
        DeviceManager deviceManager = new DeviceManager();
        String SN = deviceManager.getDeviceId();
        String PINPADSerial = "SELDERIX" + Funs.FormatvalueByLeft(SN, "000000000000000");
        return TokenEsFix + SoftwareVersion + PINPADSerial + "50000000000000000001";
    }

    /**
     * Generates a key through RsaUtil and encrypts it with the public key RsaUtil holds, which
     * DownLoadRSAPublicKey loads. It appends the key check value, a fixed version and padding
     * field, and the CRC32 of the encrypted hex, upper-cased. Returns null if encryption yields
     * null.
     */
    public String GetTokenEW() {
        String TokenEwFix = "! EW00538 ";
        String randomkey = RsaUtil.generateDoubleRomKeyPlain();
        String EncryptedRandomKey = RsaUtil.encrptWithPublicKey(randomkey);
        if (EncryptedRandomKey == null) return null;

        String randomkeyKCV = RsaUtil.getDoubleRomKeyPlainCheckValue();
        String RSAPublicKeyVersion = "BCMER001  ";
        String PaddingAlgorithm = "01";
        String Crc32 = RsaUtil.getCRC32(EncryptedRandomKey);
        return TokenEwFix + EncryptedRandomKey + randomkeyKCV + RSAPublicKeyVersion + PaddingAlgorithm + Crc32.toUpperCase();
    }


    /**
     * Builds a token from the device serial, RsaUtil's cipher counter and card data. The card data
     * (PAN, "D", expiry) is encrypted with the DUKPT key at DukptIndex, and the KSN is written
     * into the Ksn array that the caller supplies.
     */
    public String GetTokenEZ(int DukptIndex, byte[] Ksn) {
        String TokenEzFix = "! EZ00098 ";
        DeviceManager deviceManager = new DeviceManager();
        String SerialNumber = Funs.FormatvalueByLeft(deviceManager.getDeviceId(), "00000000000000000000");
        String RealCipherCounter = RsaUtil.GetCipherCounter();
        String ConsecutiveFailedEncryptionCounter = "00";

        String Track2 = getValByTag(87);
        // These defaults form the token when no track 2 is present: flag "0", length "00", an
        // empty encrypted field, "0000" as the last digits, and the CRC of the all-F block.
        String Track2Flag = "", ReadMode = "01", Track2Len = "00", CVC2Flag = "A", CVC2ClearLength = "00", Track1Flag = "0", LastPANdigits = "0000";
        String SensitivePlainData = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        String SensitiveEncrypteddata = "";
        String Crc32 = RsaUtil.getCRC32(SensitivePlainData);
        String CardNo;
        String ExpDate;

        if (TextUtils.isEmpty(Track2)) Track2Flag = "0";
        else {
            Track2Flag = "1";
            Integer intTrace2Len = Track2.length();
            DecimalFormat df = new DecimalFormat("00");
            // DecimalFormat("00") pads to two digits: a 37-character track gives "37", a
            // 9-character one gives "09", and 100 or more gives three digits.
            Track2Len = df.format(intTrace2Len);
            CardNo = Funs.GetCardNoFromTrack2(Track2);
            // Expects the card number from GetCardNoFromTrack2 to hold at least four digits, since
            // substring would throw otherwise.
            LastPANdigits = CardNo.substring(CardNo.length() - 4, CardNo.length());
            ExpDate = Funs.GetExpDateFromTrack2(Track2);
            String SensitivePlainData1 = CardNo + "D" + ExpDate;
            // The PAN, "D" and expiry are combined with an all-F template by FormatWithvalueR
            // before hex decoding, so the plain block passed to encryptWithPEK has the template's
            // size.
            SensitivePlainData1 = Funs.FormatWithvalueR(SensitivePlainData1, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
            byte[] bSensitivePlainData = BytesUtil.hexString2Bytes(SensitivePlainData1);
            byte[] bSensitiveEncrypteddata = new byte[bSensitivePlainData.length];
            int iOutDataLen[] = new int[2];
            int iKsnLen[] = new int[2];
            // iOutDataLen[0] gives how many output bytes are valid. If ret is non-zero, the
            // encrypted field stays empty and Crc32 keeps the value computed over the all-F plain
            // data.
            int ret = PinPadProviderImpl.getInstance().encryptWithPEK(0x03, DukptIndex, bSensitivePlainData,  bSensitivePlainData.length, bSensitiveEncrypteddata, iOutDataLen, Ksn, iKsnLen);
            if (ret == 0) {
                SensitiveEncrypteddata = Funs.bytes2HexString(bSensitiveEncrypteddata, iOutDataLen[0]).toUpperCase();
                Crc32 = RsaUtil.getCRC32(SensitiveEncrypteddata);
            }
        }
        // ReadMode stays "01" unless the slot is ICC ("05") or PICC ("07").
        if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) ReadMode = "05";
        else if (mEmvApi.getCardSlot() == ContantPara.CardSlot.PICC) ReadMode = "07";

        logfile.printLog("TokenEzFix:" + TokenEzFix
                + "\nSerialNumber:" + SerialNumber
                + "\nRealCipherCounter:" + RealCipherCounter
                + "\nConsecutiveFailedEncryptionCounter:" + ConsecutiveFailedEncryptionCounter
                + "\nTrack2Flag:" + Track2Flag
                + "\nReadMode:" + ReadMode
                + "\nTrack2Len:" + Track2Len
                + "\nCVC2Flag:" + CVC2Flag
                + "\nCVC2ClearLength:" + CVC2ClearLength
                + "\nTrack1Flag:" + Track1Flag
                + "\nCrc32:" + Crc32);
        // Field order is fixed by this concatenation; any field whose width changes shifts every
        // later position in the token.
        return TokenEzFix + SerialNumber + RealCipherCounter + ConsecutiveFailedEncryptionCounter + Track2Flag + ReadMode + Track2Len + CVC2Flag + CVC2ClearLength + Track1Flag + SensitiveEncrypteddata + LastPANdigits + Crc32;
    }

    /**
     * Accepts only a 78-character token with the exact 10-character header. It checks the CRC and
     * the key check value, then loads the decrypted key and its initial KSN into DUKPT slot
     * DukptIndex.
     */
    public boolean SetTokenEX(String TokenEx, int DukptIndex) {
        if (TokenEx.length() != 78) {
            logfile.printLog("TokenEx Len Err!");
            return false;
        }

        if (!TokenEx.substring(0, 10).equals("! EX00068 ")) {
            logfile.printLog("TokenEx Head Err!");
            return false;
        }

        // Layout of the 78 characters: 10 header, 32 hex key, 20 hex KSN, 6 hex check value, 2
        // status, and 8 CRC (10+32+20+6+2+8 = 78).
        String NewEncryptedKey = TokenEx.substring(10, 42);
        String KSNInitial = TokenEx.substring(42, 62);
        String NewkeyCheckValue = TokenEx.substring(62, 68);
        String NewKeyStatus = TokenEx.substring(68, 70);
        String Crc32 = TokenEx.substring(70, 78);
        logfile.printLog("KSNInitial:" + KSNInitial);
        logfile.printLog("NewKeyStatus:" + NewKeyStatus);
        logfile.printLog("Crc32:" + Crc32);
        // Only status "00" proceeds; any other status fails without touching the key store.
        if (NewKeyStatus.equals("00")) {
            String crccheck = RsaUtil.getCRC32(NewEncryptedKey);
            if (!crccheck.equals(Crc32)) {
                logfile.printLog("TokenEx CRC Err!");
                return false;
            }
            String Bdk = RsaUtil.decryptDataWithDoubleRomKeyPlain(NewEncryptedKey);
            // The check value is 3DES of 8 zero bytes under the decrypted key; its first 3 bytes
            // as upper-case hex must equal the 6-character field.
            byte[] Kcv = _3DES.ThreeDes_crypt16(BytesUtil.hexString2Bytes(Bdk), new byte[8]);

            if (!Funs.bytes2HexString(Kcv, 3).toUpperCase().equals(NewkeyCheckValue)) {
                logfile.printLog("TokenEx KCV Err!");
                return false;
            }
            // Loads the 16-byte key and 10-byte initial KSN (32 and 20 hex characters from the
            // token) with no extra data.
            int ret = PinPadProviderImpl.getInstance().downloadKeyDukpt(DukptIndex, BytesUtil.hexString2Bytes(Bdk), 16, BytesUtil.hexString2Bytes(KSNInitial), 10, null, 0);
            if (ret == 0) {
                // The cipher counter that GetTokenEZ reports restarts only after a successful key
                // load.
                RsaUtil.ResetCipherCounter();
                return true;
            } else {
                logfile.printLog("TokenEx Load Key Err!");
                return false;
            }
        } else {
            logfile.printLog("TokenEx status Err!");
            return false;
        }
    }

    /**
     * Stores the RSA public key that GetTokenEW later uses through RsaUtil.encrptWithPublicKey.
     */
    public boolean DownLoadRSAPublicKey(String modulus, String Exponent) {
        return RsaUtil.LoadPublicKey(modulus, Exponent);
    }

    /**
     * Starts from defaults and takes Build.MODEL and Build.VERSION.RELEASE when they are
     * non-empty. A device project property can then replace the model, and the chosen model and
     * Android release select the version pair.
     */
    public Hashtable<String, String> GetL1Version(ContantPara.CardSlot cardSlot) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        String model = "i9100", AndroidVer = "12", IFMVer = "PCD";
        String hwversion = "V4.0.0";
        String fwversion = "V4.0.0";
        if (!TextUtils.isEmpty(Build.MODEL)) model = Build.MODEL;
        if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) AndroidVer = Build.VERSION.RELEASE;

        DeviceManager deviceManager = new DeviceManager();
        String project = deviceManager.getSettingProperty("pwv.project");
        Log.e("applog", "Project name:" + project);
        // The upper-cased project code overrides Build.MODEL when it contains one of four codes;
        // the first match wins, and any other code leaves the model as it was.
        if (!TextUtils.isEmpty(project)) {
            project = project.toUpperCase();
            if (project.contains("SQ29")) model = "i9100";
            else if (project.contains("SQ27")) model = "i9000S";
            else if (project.contains("SQ28")) model = "i2000";
            else if (project.contains("SQ65")) model = "i5000";
        }

        // Branch order matters: a model with release "8.1.0" matching the first test gets V2.1.0,
        // while the same model on "12" reaches the fourth test and gets V4.0.0. Unmatched
        // combinations also fall back to V4.0.0.
        if (model.contains("i9100") && AndroidVer.contains("8.1")) {
            hwversion = "V2.1.0";
            fwversion = "V2.1.0";
        } else if (model.contains("i9000S") && AndroidVer.contains("8.1")) {
            hwversion = "V1.1.0";
            fwversion = "V1.1.0";
        } else if (model.contains("i2000")) {
            hwversion = "V1.0.0";
            fwversion = "V1.0.0";
        } else if (model.contains("i9100") && AndroidVer.contains("12")) {
            hwversion = "V4.0.0";
            fwversion = "V4.0.0";
        } else if (model.contains("i9000S") && AndroidVer.contains("13")) {
            hwversion = "V3.0.0";
            fwversion = "V3.0.0";
        } else if (model.contains("i5000")) {
            hwversion = "V1.0.0";
            fwversion = "V1.0.0";
        } else {
            hwversion = "V4.0.0";
            fwversion = "V4.0.0";
        }


        // ICC changes the interface label to "ICCR" and reports it under "IFM". Other slots keep
        // "PCD" and report it under "PCD", so callers must check which key is present.
        if (cardSlot == ContantPara.CardSlot.ICC) {
            IFMVer = "ICCR";
            hashtable.put("IFM", model + "-" + IFMVer);
            hashtable.put("Hardware", model + "-" + IFMVer + "-HW " + hwversion);
            hashtable.put("Software", model + "-" + IFMVer + "-SW " + fwversion);
        } else {
            hashtable.put("Hardware", model + "-" + IFMVer + "-HW " + hwversion);
            hashtable.put("Software", model + "-" + IFMVer + "-SW " + fwversion);
            hashtable.put("PCD", model + "-" + IFMVer);
        }

        Log.e("applog", "Hardware version:" + hwversion);
        Log.e("applog", "Firmware version:" + fwversion);
        return hashtable;
    }

    /**
     * Non-ICC slots get an empty list rather than null.
     */
    public List<String> GetPSEAid() {
        if(mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) return mEmvApi.GetPSEAid();
        return new ArrayList<>();
    }
}
