package com.norveza.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Checks the bookmarked net books for new chapters. Started with the extra "forceUpdate" after a
 * bookmark sync; the check itself has no server here, so the service stops at once.
 */
public class CheckMarksUpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
