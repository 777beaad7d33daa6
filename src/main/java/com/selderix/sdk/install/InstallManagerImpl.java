/*
 * Installs an APK file or removes a package, and reports the outcome to a caller-supplied
 * InstallApkListener. Each operation picks its path by platform level. At API level M and below it
 * uses a lazily created ApplicationManager, registering an OnFinishObserver before the call. Above
 * that level it uses a new DeviceManager for each call, with a binder observer stub. Results
 * arrive through the observer callbacks, which turn the return code into a message, and an
 * exception while starting the operation or notifying the listener is reported again with code
 * -1000.
 */
package com.selderix.sdk.install;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.device.DeviceManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.udroid.content.pm.ApplicationManager;
import com.udroid.content.pm.OnFinishObserver;
import com.selderix.file.logfile;
import com.selderix.sdk.install.listener.InstallApkListener;
import com.selderix.sdk.install.utils.InstallAppCodeConstant;

public class InstallManagerImpl {

	private final static String TAG = InstallManagerImpl.class.getSimpleName();
	/**
	 * Created on the first getInstance call; later calls return it unchanged and ignore their
	 * context argument.
	 */
	public static InstallManagerImpl mSystemManager;
	/**
	 * Static, so constructing any instance replaces the context used by every instance, including
	 * the singleton.
	 */
	private static Context mContext;
	/**
	 * Created on the first install or uninstall that takes the API level M path, then reused by
	 * later calls on that path.
	 */
	ApplicationManager am;

	/**
	 * The context is used only when the singleton does not exist yet.
	 */
	public static InstallManagerImpl getInstance(Context context) {
		if (mSystemManager == null)
			mSystemManager = new InstallManagerImpl(context);

		return mSystemManager;
	}

	public InstallManagerImpl(Context context) {
		mContext = context;
	}

	/**
	 * The listener gets onInstallFinished with the package name, the raw return code and the
	 * message InstallAppCodeConstant.returnRspMsg maps it to; the result arrives later through a
	 * callback, not from this method.
	 */
	public void install(final String apkPath, final InstallApkListener observer) throws Exception {

		logfile.printLog(TAG + "===install, apkPath:" + apkPath);
		try {
			boolean useNew;
			// For example, API level 23 (M) takes the ApplicationManager path and API level 24
			// takes the DeviceManager path.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				useNew = false;
			} else {
				useNew = true;
			}
			logfile.printLog(TAG + "===Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
			// Android 6.0 and older install through ApplicationManager
			if (!useNew) {
				if (am == null) {
					am = new ApplicationManager(mContext);
				}
				OnFinishObserver onFinishObserver = new OnFinishObserver() {
					@Override
					public void packageInstalled(String packageName, int returnCode) {
						logfile.printLog(TAG + "===packageInstalled, packageName：" + packageName + ", returnCode:" + returnCode);
						try {
							// If mapping the code or notifying the listener throws, the catch
							// below notifies it again with -1000, so one install can produce two
							// callbacks.
							observer.onInstallFinished(packageName, returnCode, InstallAppCodeConstant.returnRspMsg(returnCode));
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "packageInstalled：" + e.getMessage());
							observer.onInstallFinished(packageName, -1000, "Install Failed:" + e.getMessage());
						}
					}

					@Override
					public void packageDeleted(String packageName, int returnCode) {
						logfile.printLog(TAG + "===packageDeleted, packageName:" + packageName + ", returnCode:" + returnCode);
					}
				};
				// The observer is set first, so an install that ends at once is still reported.
				am.setOnInstalledPackaged(onFinishObserver);
				am.installPackage(mContext, apkPath, 2);
			} else {
				// A new DeviceManager is made on each call and not kept.
				DeviceManager whiteListPermissionManager = new DeviceManager();
				// Callbacks on an IPackageInstallObserver.Stub arrive through binder, so they may
				// run on a binder thread rather than the caller's thread.
				whiteListPermissionManager.installApplication(apkPath, false, new IPackageInstallObserver.Stub() {
					@Override
					public void packageInstalled(String packageName, int returnCode) throws RemoteException {
						logfile.printLog(TAG + "===packageInstalled, packageName：" + packageName + ", returnCode:" + returnCode);
						try {
							observer.onInstallFinished(packageName, returnCode, InstallAppCodeConstant.returnRspMsg(returnCode));
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "packageInstalled：" + e.getMessage());
							observer.onInstallFinished(packageName, -1000, "Install failed:" + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			// When starting the install throws, the APK path is passed in the package-name
			// position, since no package name is known yet.
			observer.onInstallFinished(apkPath, -1000, "Install failed:" + e.getMessage());
		}
	}

	/**
	 * The listener gets onUnInstallFinished, and only return code 1 is reported as success: code 1
	 * gives "Uninstall successfully", and any other code gives "Uninstall failed" with that code
	 * passed on.
	 */
	public void uninstall(final String packageName, final InstallApkListener observer) throws Exception {

		logfile.printLog(TAG + "===uninstall, packageName:" + packageName);
		try {
			boolean useNew;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				useNew = false;
			} else {
				useNew = true;
			}
			// Android 6.0 and older uninstall through ApplicationManager
			if (!useNew) {
				if (am == null) {
					am = new ApplicationManager(mContext);
				}
				// This observer only logs install events; only packageDeleted reaches the
				// listener.
				OnFinishObserver onFinishObserver = new OnFinishObserver() {
					@Override
					public void packageInstalled(String packageName, int returnCode) {
						logfile.printLog(TAG + "===packageInstalled, packageName：" + packageName + ", returnCode:" + returnCode);
					}

					@Override
					public void packageDeleted(String packageName, int returnCode) {
						logfile.printLog(TAG + "===packageDeleted, packageName:" + packageName + ", returnCode:" + returnCode);
						try {
							observer.onUnInstallFinished(packageName, returnCode, returnCode == 1 ? "Uninstall successfully" : "Uninstall failed");
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "packageInstalled：" + e.getMessage());
							observer.onUnInstallFinished(packageName, -1000, "Uninstall Failed:" + e.getMessage());
						}
					}

				};
				// The observer is set first, so an uninstall that ends at once is still reported.
				am.setOnInstalledPackaged(onFinishObserver);
				am.deletePackage(packageName, 1);
			} else {
				// As in install, a new DeviceManager is made for this call only.
				DeviceManager whiteListPermissionManager = new DeviceManager();
				whiteListPermissionManager.uninstallApplication(packageName, false, new IPackageDeleteObserver.Stub() {
					@Override
					public void packageDeleted(String packageName, int returnCode) throws RemoteException {
						logfile.printLog(TAG + "===packageDeleted, packageName:" + packageName + ", returnCode:" + returnCode);
						try {
							observer.onUnInstallFinished(packageName, returnCode, returnCode == 1 ? "Uninstall successfully" : "Uninstall failed");
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "packageInstalled：" + e.getMessage());
							observer.onUnInstallFinished(packageName, -1000, "Uninlstall failed:" + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Errors raised while starting the uninstall are reported with -1000 and the exception
			// message.
			observer.onUnInstallFinished(packageName, -1000, "Uninstall failed:" + e.getMessage());
		}
	}

}
