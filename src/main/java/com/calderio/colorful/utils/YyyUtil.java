/*
 * Singleton that binds to YyyService through an intent action inside the app's package and, once
 * connected, registers itself as the service's shake listener; each shake sends a random color to
 * the selected connected addresses through BluetoothUtil. startYyy must come before stopYyy, which
 * unbinds, detaches the listener and drops the context.
 */
package com.calderio.colorful.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.YyyService;

import java.util.Random;

public class YyyUtil implements YyyService.OnShakeListener {

	private Context context;
	private YyyService yyyService;

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			yyyService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Binding completes asynchronously, so the listener is attached here rather than in
			// startYyy.
			yyyService = ((YyyService.YyyBinder) service).getService();
			yyyService.setOnShakeListener(yyyUtil);
		}
	};
	private static YyyUtil yyyUtil;

	private YyyUtil() {
	}

	public static YyyUtil getInstance() {
		if (yyyUtil == null) {
			synchronized (YyyUtil.class) {
				if (yyyUtil == null)
					yyyUtil = new YyyUtil();
			}
		}
		return yyyUtil;
	}

	private void startYyy(boolean start) {
		if (start) {
			Intent intent = new Intent();
			intent.setPackage(context.getPackageName());
			intent.setAction("wl.action.service.YyyService");
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Requires a prior startYyy: context is set only there, and unbinding a connection
			// that is not bound throws IllegalArgumentException.
			context.unbindService(serviceConnection);
			if (yyyService != null) {
				yyyService.setOnShakeListener(null);
			}
			yyyService = null;
		}
	}

	@Override
	public void onShake() {
		Random random = new Random();
		// nextInt spans all 32 bits, so the alpha byte of the color is random too.
		BluetoothUtil.getInstance().sendColor(context, CommonControl.getInstance().getSelectConnectedAddressList(), random.nextInt(), true);
	}

	public void startYyy() {
		this.context = SmartLedApplication.getContextObject();
		startYyy(true);
	}

	public void stopYyy() {
		startYyy(false);
		this.context = null;
	}
}
