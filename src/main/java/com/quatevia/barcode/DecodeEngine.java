/*
 * A static front end to a barcode decoder that activates it, switches symbologies on or off,
 * decodes raw image buffers and checks license data. Each call builds its own ImageScanner or
 * SymbologySetting, so the only field shared between methods is the log tag. startDecode accepts a
 * result only when the scanner returns 1, then rewrites text and bytes for three symbology names.
 * The package-private license check collects values through callbacks before verifying a local
 * signature.
 */
package com.quatevia.barcode;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class DecodeEngine {
	private final static String TAG = DecodeEngine.class.getSimpleName();

    /**
     * 激活
     * @param context
     * 			上下文
     * @param activationCode
     * 			激活码
     */
	public static void init(Context context,String activationCode) {
		// A null or empty code logs an error and stops; any other value only passes this check,
		// because localactivate receives none of init's arguments.
		if (activationCode == null || "".equals(activationCode)) {
			Log.e(TAG, "Activation code  is empty!");
			return;
		}
		localactivate();
	}
	
    /**
     * 本地激活
     */
	private static void localactivate(){
		// Calls LicenseMgr.checkLocalSignature statically with fixed literal arguments, a false
		// flag and a fixed relative lic.data path, and ignores its result.
		LicenseMgr.checkLocalSignature(
				"626df03c27a636c0858a696f66235b57",
				"000af580599086699503002952800000",
				"YOUR_ACTIVATION_CODE",
				"YOUR_DIGITAL_SIGNATURE",
				false,
				"sdcard/decodeEngine/lic.data"
		);

	}
    
    /**
     * 条码类型列表
     */
    public static SymbologySettingItem[] GetCodeTypeList() {
        // Builds a fresh SymbologySetting from ImageScanner.a() on every call, so it returns
        // whatever list that produces at call time.
        SymbologySetting symbologySetting = new SymbologySetting(ImageScanner.a());
        return symbologySetting.a();
    }

    /**
     * 开启条码类型(可多个)
     * @param codeTypes
     */
    public static void setCodeTypeOn(String... codeTypes){

        if(codeTypes.length>0){
            for(String codeType:codeTypes){
                // A single String selects the one-argument overload, so this loop does not
                // recurse; its boolean results are dropped, an empty argument list does nothing,
                // and a null array throws at length.
                setCodeTypeOn(codeType);
            }
        }
    }
    
    /**
     * 关闭条码类型(可多个)
     * @param codeTypes
     */
    public static void setCodeTypeOff(String... codeTypes){

        if(codeTypes.length>0){
            for(String codeType:codeTypes){
                setCodeTypeOff(codeType);

            }
        }
    }
    
    /**
     * 关闭条码类型
     * @param codeType
     */
    public static boolean setCodeTypeOff(String codeType) {
        SymbologySetting symbologySetting = new SymbologySetting(ImageScanner.a());
        // Off and on differ only in the last argument, 0 here and 1 in setCodeTypeOn.
        return symbologySetting.a(codeType,1,0);
    }

    /**
     * 开启条码类型
     * @param codeType
     */
    public static boolean setCodeTypeOn(String codeType) {
        SymbologySetting symbologySetting = new SymbologySetting(ImageScanner.a());
        return symbologySetting.a(codeType,1,1);
    }

    /**
     * 设置条码类型开关
     * @param codeType
     * @param status
     */
    public static boolean setCodeTypeOnAndOff(String codeType, int status){
        SymbologySetting symbologySetting = new SymbologySetting(ImageScanner.a());
        // A status of 1 or 0 matches setCodeTypeOn or setCodeTypeOff.
        return symbologySetting.a(codeType,1,status);
    }

    /**
     * 开始处理数据
     * @param imageData
     * @param width
     * @param height
     */
    public static SymbologyData startDecode(byte[] imageData, int width, int height) {
	        ImageScanner imageScanner = new ImageScanner();
	        int result = imageScanner.a(imageData,width,height);
	        // For an int this holds only when result is exactly 1; every other value returns null.
	        if (result <= 1&& result>0) {
	            SymbologyData symbologyData = imageScanner.b();
	            // A code of zero or less, or null or empty bytes, returns the object unchanged.
	            if (symbologyData.getCode() > 0 && symbologyData.getBytes() != null && symbologyData.getBytes().length > 0) {
	                try {
	                    // 设置mData
	                    String data = new String(symbologyData.getBytes(), "ASCII");
	                    symbologyData.setmData(data);
	                    // 字符串处理
	                    if (symbologyData.getName() != null && symbologyData.getName().equals("HAXIN") && symbologyData.getData().contains("\\000029")) {
	                        data = data.substring("\\000029".length());
	                        symbologyData.setmData(data);
	                        byte[] data2 = new byte[symbologyData.getBytes().length - "\\000029".length()];
	                        System.arraycopy(symbologyData.getBytes(), "\\000029".length(), data2, 0, symbologyData.getBytes().length - "\\000029".length());
	                        symbologyData.setmBytes(data2);
	                    }
	                    // The same seven-character strip as above, for QR CODE.
	                    if (symbologyData.getName() != null && symbologyData.getName().equals("QR CODE") && symbologyData.getData().contains("\\000026")) {
	                        data = data.substring("\\000026".length());
	                        symbologyData.setmData(data);
	                        byte[] data2 = new byte[symbologyData.getBytes().length - "\\000026".length()];
	                        System.arraycopy(symbologyData.getBytes(), "\\000026".length(), data2, 0, symbologyData.getBytes().length - "\\000026".length());
	                        symbologyData.setmBytes(data2);
	                    }
	                    
	                    // Drops the last character and last byte, so "123456" becomes "12345".
	                    if (symbologyData.getName() != null && symbologyData.getName().equals("STRAIGHT 25")) {
	                        data = data.substring(0,data.length()-1);
	                        symbologyData.setmData(data);
	                        byte[] data2 = new byte[symbologyData.getBytes().length - 1];
	                        System.arraycopy(symbologyData.getBytes(), 0, data2, 0, symbologyData.getBytes().length - 1);
	                        symbologyData.setmBytes(data2);
	                    }
	                    
	                } catch (UnsupportedEncodingException e) {
	                    // After this the object is returned with whatever edits were made before
	                    // the exception.
	                    Log.e(TAG, "UnsupportedEncodingException:" + e);
	                }
	            }
	            return symbologyData;
	        } else {
	            return null;
	        }
    }
    
    /**
     * 终止解码器
     */
    public static void kill(){
        // Stops the decoder through a new ImageScanner instance, as the version lookup below also
        // does.
        ImageScanner imageScanner = new ImageScanner();
        imageScanner.kill();
    }

    /**
     * 设置路径
     * @param path
     */
    public static void setPath(String path){
        f.a(path);
    }
    
    /**
     * 获取解码库版本号
     * @return 版本号
     */
    public static String getDecodeLibVersion(){
    	ImageScanner imageScanner = new ImageScanner();
    	return imageScanner.getVersionName();
    }

    /**
     * 校验激活
     * @param context
     * @param isFirstRun
     */
    static boolean b(Context context,boolean isFirstRun){
        // One-element arrays let the anonymous callbacks write values this method reads
        // afterwards, since captured locals must be effectively final.
        final String[] licInfos = new String[1];
        final String[] szAuthCodes = new String[1];
        LicenseMgr licenseMgr = new LicenseMgr();
        boolean b = f.b(context,new f.a() {
            @Override
            public void a(String szActivationCode, String szDigitalSignature) {
                licInfos[0] = szActivationCode;
                szAuthCodes[0] = szDigitalSignature;
            }
        });

        // Read before the branch so both log messages can show the path.
        String fullFilePath = f.a();
        if (b) {
            String szActivationCode = licInfos[0];
            String szDigitalSignature = szAuthCodes[0];
            Log.i(TAG, String.format("Has license info,isFirstRun:%s,activation code:%s, digit sig:%s,lic data full path:%s", isFirstRun ? "yes" : "no", szActivationCode, szDigitalSignature, fullFilePath));

            final String[] authCodes = new String[1];
            final String[] licDatas = new String[1];
            boolean hasNewReleaseAuthCode = f.a(context, new f.a() {
                @Override
                public void a(String szActivationCode, String szDigitalSignature) {
                    authCodes[0] = szActivationCode;
                    licDatas[0] = szDigitalSignature;
                }
            });
            if (hasNewReleaseAuthCode) {
                // Splits only when "|" occurs after index 0, so "A|B" gives two parts while "|A"
                // or an empty value goes through whole.
                if (TextUtils.isEmpty(authCodes[0]) || authCodes[0].indexOf("|") <= 0) {
                    f.b(authCodes[0]);
                } else {
                    f.b(authCodes[0].split("\\|"));
                }

                if (TextUtils.isEmpty(licDatas[0]) || licDatas[0].indexOf("|") <= 0) {
                    // The unsplit value is wrapped in a one-element array for this overload.
                    f.a(new String[]{licDatas[0]});
                } else {
                    f.a(licDatas[0].split("\\|"));
                }

                // Returns false at once when this check fails, before any signature check.
                if(!f.b(context)){
                    return false;
                }
            }

            try {
                // Tries the signature check with true first and falls back to false; an exception
                // from either is logged and ends in false.
                if (licenseMgr.checkLocalSignature(f.d(context), f.c(context), szActivationCode, szDigitalSignature, true,fullFilePath)) {
                    return true;
                } else {
                    if (licenseMgr.checkLocalSignature(f.d(context), f.c(context), szActivationCode, szDigitalSignature, false,fullFilePath)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "check local license throw Exception:" + ex);
            }
        } else {
            Log.i(TAG, String.format("No license info,lic data full path:%s", fullFilePath));
        }
        return false;
    }

}
