/*
 * Loads the PayPassApi native library when the class initializes, declares the native calls it
 * provides, and defines the two listener interfaces used by this class and by MirApiJni. The
 * callBack methods relay events to the static JniPayPassListener: message and prompt bytes are
 * decoded as GBK, the transaction result is cut to one byte, and nothing happens when no listener
 * is registered. The check-card listener is kept in its own static field. Both listeners are plain
 * static fields, so the last call to each setter replaces any earlier listener for the whole
 * class.
 */
package com.selderix.paypassApi;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.LOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PayPassApiJni{
	static JniPayPassListener mJniPayPassListener ;
	static JniCheckCardListener mJniCheckCardListener ;

	static {
		// Catching Error keeps class initialization alive when the library cannot be loaded; the
		// failure is only logged, and later native calls fail with UnsatisfiedLinkError.
		try {
			System.loadLibrary("PayPassApi");
			LOG.d("emvlog", "load  PayPassApi lib so OK");
		} catch (Error e) {
			e.printStackTrace();
			LOG.e("emvlog", "load  PayPassApi lib so fail=" + e.toString());
		}
	}
	
	public static void setCheckCardListener(JniCheckCardListener listener){
		mJniCheckCardListener =listener ;
	}

	public static void setPayPassListener(JniPayPassListener listener){
		mJniPayPassListener =listener ;
	}
	
	public static void callBackOnErrorInfor(int errCode,byte[] message){
		if(mJniPayPassListener!=null){
			String messageStr=null;
			try {
				// An unsupported charset leaves messageStr null, and the listener is still called
				// with that null.
				messageStr = new String(message, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mJniPayPassListener.onErrorInfor(errCode,messageStr);
		}
	}
	
	public static void callBackRequestTipsConfirm(int errCode,byte[] message){
		if(mJniPayPassListener!=null){
			String messageStr=null;
			try {
				messageStr = new String(message, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mJniPayPassListener.requestTipsConfirm(errCode,messageStr);
		}
	}
	public static void callBackOnTransResult(int transResult){
		if(mJniPayPassListener!=null){
			// The int is masked to its low byte before reaching onTransResult, so 0x0100 becomes 0
			// and 0xFF becomes the byte -1.
			byte result=(byte)(transResult&0xFF);
			mJniPayPassListener.onTransResult(result);
		}
	}	
	public static void callBackOnRequestOnline(){
		if(mJniPayPassListener!=null){
			mJniPayPassListener.onRequestOnline();
		}
	}
	public static void callBackRequestImportPin(int len,int mode,byte[] prompt){
		if(mJniPayPassListener!=null){
			String promptStr=null;
			try {
				promptStr = new String(prompt, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mJniPayPassListener.requestImportPin(len,mode,promptStr);
		}
	}


	
	/**
	 * Declares no methods, so any object can be registered with setCheckCardListener.
	 */
	public interface JniCheckCardListener{

	}
	/**
	 * Receives the events relayed by the callBack methods of both this class and MirApiJni; each
	 * method matches one callback, gets decoded strings that may be null, and gets the result
	 * already reduced to a byte.
	 */
	public interface JniPayPassListener{
		void onErrorInfor(int errCode,String message);
		void requestTipsConfirm(int errCode,String message);
		void onTransResult(byte conditionCode);
		void onRequestOnline();
		void requestImportPin(int len,int mode,String prompt);
	}
	
	
	public static native int EnableBeeper(int enable);
	
	public static native int EnableRefundCVMForVisa(int enable);
	
	

		public static native void NativeCheckCard(int mode);
		
		public static native void NativeProcessPayPassKernel(int transType,int option1,long amount,long amountOther,int option2,int option3,int option4,int option5,int option6);
		
		public static native void NativeAbortPayPass();
		
		public static native int NativeImportPin(byte[] PIN, int len);
		
	public static native int NativeImportOnlineResp(int respCode, byte[] issueScript, int len1, byte[] issueAuthData, int len2);

		public static native int getAIDList(byte[] outData);
		
		public static native ArrayList<ContactlessAidData> getAIDDetail();
		

		public static native int getCAPKList(byte[] outData);

		
		public static native ArrayList<CAPK> getCAPKDetail();

		public static native int NativeAIDClear();

		public static native int NativeAIDListClear();

		public static native int NativeUpdateAID(byte[] aid, int aidLen);

		public static native int NativeUpdateAIDList(byte[] aidList, int aidListLen);
		
		public static native int NativeCAPKClear();	

		public static native int NativeUpdateCAPK(byte[] capk, int capkLen);
		
		public static native int NativeSetTermPara(byte[] data, int len);
		
		public static native int NativeDeleteCAPK(byte[] rid, int index);
		
		public static native void ImportModelNameToKernel(String name);

		public static native int NativeGetMstripFlag();


		/**
		 * The int[] parameters here and in GetFormatEmvTrack and NativeDukptEcryptData are passed
		 * by reference, so the native side can write a value into them next to the int it returns.
		 */
		public static native int NativeGetEncryptEmvTrack(byte[] data, int[] len, byte[] ksn);

        public static native int GetFormatEmvTrack(byte[] format, int[] len);

		public static native int NativeClearKernelTransLog(int clearType, byte[] outputLen, int waterIdLen);
		
	   	 public static native void NativeLogOutEnable(int enable);

		public static native void NativeSetConfigInfor(int type, byte[] Config, int ConfigLen);
		
	public static native int NativeInitialKernel();

		public static native int NativeDukptInitial(int keyId, byte[] ksn, int ksnLen, byte[] tr31, int tr31Len, byte[] checkValue, int checkLen);
	

		public static native int NativeDukptEcryptData(int keyId, int mode, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen, byte[] ksn);

		
		public static native int IsTransTypeMatchAID(int transType);
		
		public static native int GetKernelVersion(int kernType, int inDataLen, byte[] outData);
		
		public static native int GetTLV(int tag, byte[] outData);
	
		public static native int GetCardType();
		
		public static native int NativeGetTagValue(int tag, byte[] outData);
		
		public static native int IsI9100Mode(int flag);
		
		public static native int IsRupayLegacyMode();
}
