/*
 * Drives the device beeper through one lazily created SEManager: getInstance builds the shared
 * BeeperImpl and SEManager, startBeep passes the count and duration to setBeeper, and stopBeep
 * passes all zeros. Only getInstance creates mSeManager.
 */
package com.selderix.sdk.beeper;

import android.device.SEManager;

import com.selderix.file.logfile;

public class BeeperImpl {
    private static final String TAG = BeeperImpl.class.getSimpleName();
    public static BeeperImpl mBeeper;
    public static SEManager mSeManager = null;
	public static BeeperImpl getInstance(){
		if (mBeeper == null){
			mBeeper = new BeeperImpl();
		}
		if(mSeManager == null){
			mSeManager = new SEManager();	
		}
		return mBeeper;
	}
	public void startBeep(int cnts, int msecTime) {
		logfile.printLog(TAG + "startBeep ================= cnts："+cnts + ", msecTime : " + msecTime);
		mSeManager.setBeeper(cnts, 0xff, msecTime);
		
	}
	public void stopBeep() {
		logfile.printLog(TAG + "stopBeep ================= ");
		mSeManager.setBeeper(0, 0, 0);
	}
	

}
