/*
 * AlertDialog whose one-argument constructor applies the TransBgDialog style; the two-argument
 * form takes any theme.
 */
package com.garrenor.ui;

import android.app.AlertDialog;
import android.content.Context;

import cn.zalratec.main.R;

public class CustomAlertDialog extends AlertDialog {

	public CustomAlertDialog(Context context) {
		super(context, R.style.TransBgDialog);
	}
	
	public CustomAlertDialog(Context context, int theme) {
		super(context, theme);
	}

}
