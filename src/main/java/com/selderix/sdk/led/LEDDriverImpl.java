/*
 * Switches four indicator LEDs through a shared MaxqManager and also drives one LED control
 * brightness file. Turning an LED on writes "1" to that file and sets a countdown of 600, and
 * turning one off resets the countdown to 20. A single background thread lowers the countdown by 2
 * every 2 seconds and writes "0" once it reaches zero. The control file therefore stays on about
 * 600 seconds after the last turn-on, or about 20 seconds after a turn-off.
 */
package com.selderix.sdk.led;

import android.device.MaxqManager;
import android.os.RemoteException;

import java.io.FileOutputStream;

public class LEDDriverImpl {
	private static final String TAG = "UROVO_printLog===>" + LEDDriverImpl.class.getSimpleName();
	private static final String SYSTEM_LED_CONTROL = "sys/class/leds/ctrl/brightness";
	private static MaxqManager mMaxqManager;
	public static LEDDriverImpl ledDriver;
	@SuppressWarnings("unused")
	private String project;

	private Thread controlThread = null;
	/**
	 * Remaining seconds before the control file is switched off; read and written under the
	 * instance lock.
	 */
	private int lastControlTime = 0;

	/**
	 * Also creates the shared MaxqManager on first use.
	 */
	static public LEDDriverImpl getInstance(){
		if(ledDriver == null)
			ledDriver = new LEDDriverImpl();
		if(mMaxqManager == null)
			mMaxqManager = new MaxqManager();
		return ledDriver;
	}

	public void turnOff(int index) throws RemoteException{
		// Only indexes 1 to 4 are acted on; any other value is ignored without error.
		if(index>=1 && 4>=index){
			setLight(index, false);
		}
	}


	public void turnOn(int index) throws RemoteException{
		if(index>=1 && 4>=index){		
			setLight(index, true);
		}
	}

	private synchronized void controlLED() {
		setBrightness(SYSTEM_LED_CONTROL, "1".getBytes());
		// 600 seconds counted down in steps of 2 is 300 loop passes of 2 seconds each.
		controOfflLED(600);
	}

	// Switches the LED control off after the given time, counted down in steps of 2 every 2 seconds
	private synchronized void controOfflLED(int time) {
		// Setting the time while a thread is running restarts its countdown instead of starting a
		// second thread.
		lastControlTime=time;
		if(controlThread==null){
			controlThread = new Thread("ledControl"){
				@Override
				public void run() {
					while(lastControlTime>0)
					{
						try{
							Thread.sleep(2000);
						}catch (Exception e) {
						}
						// counting down and ending are one step, so a time set meanwhile keeps this thread going
						synchronized (LEDDriverImpl.this) {
							lastControlTime-=2;
							if (lastControlTime <= 0) {
								setBrightness(SYSTEM_LED_CONTROL, "0".getBytes());
								controlThread = null;
								return;
							}
						}
					}
				}
			};
			controlThread.start();
		}

	}

	private void setLight(int index,boolean isOn){
		if(isOn){
			controlLED();
		}else{
			controOfflLED(20);
		}
		// Indexes 1 to 4 map to hardware LEDs 0 to 3; on is sent as 1 and off as 0.
		mMaxqManager.setIndicatorLED(index-1, isOn?1:0);

	}

	/**
	 * Static synchronized, so it locks the class, not the instance lock used by the countdown; a
	 * failed write is only printed.
	 */
	private static synchronized void setBrightness(String device, byte[] c) {
		try {
			FileOutputStream fLed = new FileOutputStream(device);
			fLed.write(c);
			fLed.close();
		} catch (Exception e) {
			e.printStackTrace(); 
		}catch(Error err){
			err.printStackTrace();
		}
	}
}
