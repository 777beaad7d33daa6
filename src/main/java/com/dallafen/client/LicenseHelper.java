/*
 * Moves a decode-engine license between a file on external storage and a block of device key
 * storage, accessed through KeyMaster at BLOCK_OFFSET. Stored records are framed as 0x02, a
 * two-byte big-endian length, the license bytes and then 0x03, and the readers accept a record
 * only when that framing matches. syncLicenseStrore writes the file into storage only when the
 * stored copy differs or is invalid, updateLicenseToCAStrore writes it unconditionally, and
 * updateLicensFromCAStrore restores the file from storage. KeyMaster calls sit between init and
 * release.
 */
package com.dallafen.client;

import android.content.Context;
import android.device.KeyMaster;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LicenseHelper {
	private static final String TAG = "UPOSLicenseHelper";
	static final int BLOCK_OFFSET = 1044480; // License 在密钥存储区中的起始偏移
	/**
	 * Both paths are fixed when the class loads, from the external storage directory at that
	 * moment.
	 */
	static String       filePath = String.format("%s/decodeEngine/lic.data", Environment.getExternalStorageDirectory());
	static String		dirFilePath = String.format("%s/decodeEngine/", Environment.getExternalStorageDirectory());
	/**
	 * Returns true whenever an active network is reported, without checking whether it is
	 * connected.
	 */
	public static boolean isNetworkAvailable(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null);
	}
	public static boolean checkFileExists() {
		File file = new File(filePath);
		boolean result = file.exists();
		Log.d(TAG, "checkFileExists="+result);
		return result;
	}
	//同步License文件数据到存储区
	public static void syncLicenseStrore() {
		
		// Only one read of up to 4096 bytes is made, so a longer file is cut to that size.
		byte[] licenseBuf = new byte[4096];
		try {
			FileInputStream FileInputStream = new FileInputStream(filePath);
			int licenseLen = FileInputStream.read(licenseBuf,0, 4096);
			FileInputStream.close();
			Log.d(TAG, "License length="+licenseLen);
			if (licenseLen>0)
			{
				byte[] caKEYData = null;
				byte[] caKEY = new byte[4096];
				KeyMaster.init();
				KeyMaster.readKey(BLOCK_OFFSET, caKEY);
				KeyMaster.release();
				// The length is big-endian in bytes 1 and 2. For example, bytes 0x01 and 0x2C give
				// 256 + 44 = 300, and the 0x03 end marker is then expected at index 303.
				int Licenselength = ((caKEY[1]&0xFF)*256 + (caKEY[2]&0xFF));
				Log.d(TAG, "Licens bitlength="+Licenselength);
				if (Licenselength<4096&&Licenselength>0)
				{
					int STX = caKEY[0];
					int ETX = caKEY[Licenselength + 3];
					if (STX == 0x02 && ETX == 0x03)
					{
						caKEYData = new byte[Licenselength];
						System.arraycopy(caKEY, 3, caKEYData, 0, Licenselength);
						String newLicese = new String(licenseBuf,0,licenseLen);
						String StoreLicese = new String(caKEYData,0,Licenselength);
						// A valid stored record equal to the file leaves caKEYData set, so the
						// write is skipped; a mismatch clears it so the block is rewritten.
						if (!newLicese.equals(StoreLicese)) {
							Log.d(TAG, "Licens up");
							//更新数据
							caKEYData = null;
						}
						
					}
					Log.d(TAG, "Licens STX="+STX+" ETX = "+ETX);
				}
				
				// Also reached when the stored length is out of range or the markers are wrong, so
				// a blank or damaged block gets replaced.
				if (caKEYData ==null) {
					// Four framing bytes are added, so a 300-byte license makes a 304-byte record.
					int lengthKey = licenseLen + 4;
					caKEY = new byte[lengthKey];
					caKEY[0] = 0x02;
					caKEY[1] = (byte) (licenseLen >> 8);
					caKEY[2] = (byte) (licenseLen & 0xff);
					System.arraycopy(licenseBuf, 0, caKEY, 3, licenseLen);
					caKEY[lengthKey - 1] = 0x03;
					KeyMaster.init();
					KeyMaster.writeKey(BLOCK_OFFSET, caKEY, caKEY.length);
					KeyMaster.release();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
	//更新License 到CAStore
	public static boolean updateLicenseToCAStrore() {
		boolean success = false;
		byte[] licenseBuf = new byte[4096];
		try {
			FileInputStream FileInputStream = new FileInputStream(filePath);
			int licenseLen = FileInputStream.read(licenseBuf,0, 4096);
			Log.d(TAG, "License length="+licenseLen);
			
			if (licenseLen>0) {
				int lengthKey = licenseLen + 4;
				byte[] caKEY = new byte[lengthKey];
				caKEY[0] = 0x02;
				caKEY[1] = (byte) (licenseLen >> 8);
				caKEY[2] = (byte) (licenseLen & 0xff);
				System.arraycopy(licenseBuf, 0, caKEY, 3, licenseLen);
				caKEY[lengthKey - 1] = 0x03;
				KeyMaster.init();
				int ret = KeyMaster.writeKey(BLOCK_OFFSET, caKEY, caKEY.length);
				// Only a writeKey return of 0 counts as success; an exception also reports false.
				if (ret ==0) {
					success = true;
				}
				KeyMaster.release();
			}
			 FileInputStream.close();
		}catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
			success = false;
		}
		return success;
	}
	//从CAStore 更新License
	public static boolean updateLicensFromCAStrore() {	
		byte[] caKEY= new byte[4096];
		KeyMaster.init();
		KeyMaster.readKey(BLOCK_OFFSET, caKEY);
		KeyMaster.release();
		int Licenselength = ((caKEY[1]&0xFF)*256 + (caKEY[2]&0xFF));
		Log.d(TAG, "Licens bitlength="+Licenselength);
		// A zero or out-of-range length, or wrong markers, leaves the file untouched and returns
		// false.
		if (Licenselength<4096&&Licenselength>0)
		{
			
			int STX = caKEY[0];
			int ETX = caKEY[Licenselength + 3];
			if (STX == 0x02 && ETX == 0x03)
			{
				byte[] caKEYData = new byte[Licenselength];
				System.arraycopy(caKEY, 3, caKEYData, 0, Licenselength);
				return writeFile(caKEYData);
			}
			Log.d(TAG, "Licens STX="+STX+" ETX = "+ETX);
		}			
		return false;
	}
	
	//写license到本地文件中
	private static boolean writeFile(byte []licenseBuf ){
		boolean writeSuccess =false;
		FileOutputStream out = null;  
        BufferedOutputStream outBuff = null;   
		try {
			File dirfile = new File(dirFilePath);
			// The results of mkdirs and createNewFile are ignored; success depends only on the
			// write and flush completing.
			dirfile.mkdirs();
			File file = new File(filePath);
			file.createNewFile();
			out = new FileOutputStream(file);  
        	outBuff = new BufferedOutputStream(out);  
        	outBuff.write(licenseBuf);  
        	outBuff.flush();  
        	writeSuccess =true;
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			// The buffer and then the underlying stream are closed in separate try blocks, so a
			// failed close of one does not skip the other.
			if (outBuff != null) {
				try {
					outBuff.close();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		return writeSuccess;
	}
}
