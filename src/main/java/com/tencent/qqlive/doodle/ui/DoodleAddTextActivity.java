/*
 * Shows a text input screen that starts with the "key" extra from the launching intent, unless
 * that text equals the default placeholder. It returns the trimmed input under "stamp" with
 * RESULT_OK, or RESULT_CANCELED from the cancel button. The OK button and a tap on the outer view
 * do the same length check. Input at or over the limit shows a toast and keeps the screen open.
 * Fade animations run on open and on finish.
 */
package com.tencent.qqlive.doodle.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.zalratec.main.R;

import com.tencent.qqlive.doodle.base.DoodleConstant;

public class DoodleAddTextActivity extends Activity {

	private View mainview;
	private EditText mEditText;
	private ImageButton mCancel;
	private ImageButton mOk;

	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, 0);
		setContentView(R.layout.input);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the window spans the full width but is
		// only as tall as its content.
		getWindow().setLayout(-1, -2);
		initView();
		// getData writes into mEditText, so it must run after initView. The launcher must supply
		// extras with a non-null "key" string.
		getData();
		initListener();
	}

	private void getData() {
		String content = getIntent().getExtras().getString("key");
		if (!content.equalsIgnoreCase(DoodleConstant.DEFAULT_CONTENT)) {
			mEditText.setText(content);
			// Putting the selection at the text length places the cursor after the prefilled text.
			mEditText.setSelection(content.length());
		}
	}

	private void initView(){
		mEditText = (EditText) findViewById(R.id.stamp_input);
		mCancel = (ImageButton) findViewById(R.id.stamp_input_cancel);
		mOk = (ImageButton) findViewById(R.id.stamp_ok);
		mainview = findViewById(R.id.finishit);
	}

	private void initListener(){

		mOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String inputMessage = mEditText.getText().toString().trim();
				// The check is strictly less than, so a trimmed text exactly MAX_TEXT_SIZE
				// characters long is rejected, not returned.
				if (inputMessage.length() < DoodleConstant.MAX_TEXT_SIZE) {
					Intent data = new Intent();
					data.putExtra("stamp", inputMessage);
					setResult(Activity.RESULT_OK, data);
					finish();
				} else {
					// Cancelling the toast that is still showing keeps repeated taps from queueing
					// one toast after another.
					if (mToast != null) {
						mToast.cancel();
					}
					mToast = Toast.makeText(getApplicationContext(), DoodleConstant.MAX_TEXT_SIZE_TIPS, Toast.LENGTH_SHORT);
					if (mToast != null) {
						mToast.show();
					}
				}
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		mainview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inputMessage = mEditText.getText().toString().trim();
				if (inputMessage.length() < DoodleConstant.MAX_TEXT_SIZE) {
					Intent data = new Intent();
					data.putExtra("stamp", inputMessage);
					setResult(Activity.RESULT_OK, data);
					finish();
				} else {
					if (mToast != null) {
						mToast.cancel();
					}
					mToast = Toast.makeText(getApplicationContext(), DoodleConstant.MAX_TEXT_SIZE_TIPS, Toast.LENGTH_SHORT);
					if (mToast != null) {
						mToast.show();
					}
				}
			}
		});


	}

	@Override
	public void finish() {
		super.finish();
		// The fade-out replaces the default close transition, and it has to be set after
		// super.finish().
		overridePendingTransition(0, R.anim.fade_out);
	}
}
