/*
 * Base activity that registers itself with YueApplication under a new id when created and removes
 * that id when destroyed. It also reports pause and resume to MtaReporter.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.os.Bundle;

import com.garrenor.lib.MtaReporter;

public class CommonActivity extends Activity {

	/**
	 * The id stays 0 until onCreate asks YueApplication for one, and onDestroy uses it to
	 * unregister this activity.
	 */
	private int id=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id=YueApplication.createActivityId();
		YueApplication.putActivity(id, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		YueApplication.removeActivity(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MtaReporter.onPause(this); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		MtaReporter.onResume(this);
	}
	
}
