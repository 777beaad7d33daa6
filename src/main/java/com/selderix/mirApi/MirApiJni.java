/*
 * Loads the MirApi native library when the class initializes, declares the native calls that
 * library provides, and relays events to one static listener of the PayPass listener type. The
 * callBack methods turn integer codes and GBK-encoded byte arrays into calls on that listener, so
 * setPayPassListener must run before any event is to be seen. With no listener set, each callback
 * returns without doing anything. Native results come back through int returns, returned lists and
 * caller-supplied arrays.
 */
package com.selderix.mirApi;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.LOG;
import com.selderix.paypassApi.PayPassApiJni;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MirApiJni {
    static {
        // Only an Error is caught, so a missing or unloadable library is logged and class
        // initialization still completes; any native method called afterwards then fails with
        // UnsatisfiedLinkError instead.
        try {
            System.loadLibrary("MirApi");
            LOG.d("emvlog", "load  MirApi lib so OK");
        } catch (Error e) {
            e.printStackTrace();
            LOG.e("emvlog", "load  MirApi lib so fail=" + e.toString());
        }
    }
    /**
     * Separate from the field of the same name in PayPassApiJni, so a listener set there does not
     * receive these callbacks, and vice versa.
     */
    static PayPassApiJni.JniPayPassListener mJniPayPassListener;
    public static void setPayPassListener(PayPassApiJni.JniPayPassListener listener) {
        mJniPayPassListener = listener;
    }

    public static void callBackOnErrorInfor(int errCode,byte[] message) {
		if (mJniPayPassListener != null) {
            String messageStr=null;
            try {
                // If GBK is unavailable the exception is printed and messageStr stays null, so the
                // listener is then called with a null message; the other decoding callbacks behave
                // the same way.
                messageStr = new String(message, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.onErrorInfor(errCode,messageStr);
		}
	}

	public static void callBackRequestTipsConfirm(int errCode, byte[] message) {
		if (mJniPayPassListener != null) {
            String messageStr=null;
            try {
                messageStr = new String(message, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.requestTipsConfirm(errCode,messageStr);
		}
	}

	public static void callBackOnTransResult(int transResult) {
		if (mJniPayPassListener != null) {
			// Keeps only the low 8 bits: 0x1A3 becomes 0xA3, which as a Java byte is -93.
			byte result=(byte)(transResult&0xFF);
            mJniPayPassListener.onTransResult(result);
		}
	}

	public static void callBackOnRequestOnline() {
		if (mJniPayPassListener != null) {
			mJniPayPassListener.onRequestOnline();
		}
	}

	public static void callBackRequestImportPin(int len,int mode,byte[] prompt) {
		if (mJniPayPassListener != null) {
            String promptStr=null;
            try {
                promptStr = new String(prompt, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.requestImportPin(len, mode, promptStr);
		}
	}
    public static native void NativeLogOutEnable(int enable);

    public static native int NativeInitialKernel();

    public static native int NativeGetTagValue(int tag, byte[] outData);

    public static native void NativeCheckCard(int timeout);

    public static native void NativeProcessMirKernel(int transType, int cardType, long amount,long otherAmount, int isPSE, int forceOnline,
																							int isReadLog, int disAMEX, int readerType);

    public static native void NativeAbortMir();

    public static native int NativeImportPin(byte[] PIN, int len);

    public static native int NativeImportOnlineResp(int respCode, byte[] issueScript, int len1, byte[] issueAuthData, int len2);

    public static native ArrayList<CAPK> getCAPKDetail();
    public static native int getCAPKList(byte[] list);
    public static native int NativeCAPKClear();
    public static native int NativeUpdateCAPK(byte[] capk, int capkLen);
    public static native int NativeDeleteCAPK(byte[] rid, int index);

    public static native ArrayList<ContactlessAidData> getAIDDetail();
    public static native int getAIDList(byte[] list);
    public static native int NativeAIDClear();
    public static native int NativeUpdateAID(byte[] aid, int aidLen);
    public static native int NativeAIDListClear();
    public static native int NativeUpdateAIDList(byte[] aidList, int aidListLen);

    public static native int NativeSetMirPPSE(byte[] ppse, int ppseLen);

    public static native int NativeClearKernelTransLog(int clearType, byte[] output, int waterIdLen);
    public static native int NativeSetTermPara(byte[] akbMerInfo, int infoLen);
    /**
     * Java passes arrays by reference, so len and ksn let the native side hand back values
     * alongside the int result.
     */
    public static native int NativeGetEncryptEmvTrack(byte[] data, int[] len, byte[] ksn);
    public static native void NativeSetConfigInfor(int type, byte[] Config, int ConfigLen);
}
