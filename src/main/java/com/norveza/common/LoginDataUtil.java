/*
 * Remembers up to three login accounts and drives the login screen's account drop-down. They live
 * in the "infos" preferences under "activateData" as a JSON object whose keys types0 to types2
 * hold {email, pwd}, newest first; an empty value or "0" means none. The four-argument
 * setLoginData is the one reader and writer of that list (1 saves, 2 lists, 3 deletes), and the UI
 * methods call it, then show one row per returned account with a separator between rows.
 */
package com.norveza.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.norveza.beans.KeyWordInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginDataUtil {
	/**
	 * 显示、隐藏账号提示框，或删除指定的账号
	 * @param activity
	 * @param stype
	 *            1 切换账号提示框的显示；其他值删除指定文本框中的账号
	 * @param id
	 *            要删除账号所在文本框的位置
	 */
	public static void loginDataControl(Activity activity, int stype, int id) {
		// Rows, their layouts and the separators are indexed in parallel, so at most three
		// accounts can be shown; the stored list never exceeds three.
		int[] TextViewIds = { R.id.account_txt_01, R.id.account_txt_02,
				R.id.account_txt_03 };
		int[] hrIds = { R.id.login_account_hr_01, R.id.login_account_hr_02 };
		int[] hrIds_layout = { R.id.login_account_layout_01,R.id.login_account_layout_02,
				R.id.login_account_layout_03 };
		List<KeyWordInfo> data = null;
		// Type 1 toggles the prompt: a visible one is hidden and nothing else happens; a hidden
		// one is shown and filled from the stored list.
		if (stype == 1) {
			if (activity.findViewById(R.id.uc_login_prompt).getVisibility() == View.VISIBLE) {
				activity.findViewById(R.id.uc_login_prompt).setVisibility(
						View.GONE);
				return;
			}
			activity.findViewById(R.id.uc_login_prompt).setVisibility(
					View.VISIBLE);
			data = setLoginData(activity, null, null, 2);
		} else {
			// Deleting first hides every row and separator so that only rows for the remaining
			// accounts reappear; id must be 0 to 2.
			for (int index = 0; index < TextViewIds.length; index++) {
				activity.findViewById(hrIds_layout[index]).setVisibility(View.GONE);
				if (index < 2) {
					activity.findViewById(hrIds[index]).setVisibility(View.GONE);
				}
			}
			data = setLoginData(activity, ((TextView) activity
					.findViewById(TextViewIds[id])).getText().toString(), null,
					3);
		}
		if (data != null && data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				((TextView) activity.findViewById(TextViewIds[i]))
				.setText(data.get(i).getKeywordId());
				activity.findViewById(hrIds_layout[i]).setVisibility(View.VISIBLE);
			}
			// n rows need n-1 separators, so three accounts show rows 0 to 2 and separators 0 and
			// 1.
			if (data.size() > 1) {
				for (int i = 0; i < data.size() - 1; i++) {
					activity.findViewById(hrIds[i]).setVisibility(View.VISIBLE);
				}
			}
		} else {
			setLoginDataVis(activity);
			activity.findViewById(R.id.uc_login_prompt).setVisibility(View.GONE);
		}
	}

	/**
	 * 按保存的设置勾选是否保存密码
	 * @param activity
	 */
	public static void setEditPWD(Activity activity) {
		if (activity.getSharedPreferences("infos", Activity.MODE_PRIVATE)
				.getBoolean("loginDatapwd", true)) {
			((CheckBox) activity.findViewById(R.id.login_password_checkBox))
					.setChecked(true);
		} else {
			((CheckBox) activity.findViewById(R.id.login_password_checkBox))
					.setChecked(false);
		}
	}
	/**
	 * 保存是否选中保存密码
	 * @param activity
	 * @param flag
	 */
	public static void isSavePassword(Activity activity, boolean flag) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"infos", Activity.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("loginDatapwd", flag);
		editor.commit();
	}

	/**
	 * 设置账号提示框的显示、隐藏
	 * @param activity
	 */
	public static void setLoginDataVis(Activity activity) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"infos", Activity.MODE_PRIVATE);
		// getString falls back to "0", so an absent key, "" and "0" all mean no accounts are
		// stored.
		if (TextUtils.isEmpty(sharedPreferences.getString("activateData", "0")
				.toString())
				|| sharedPreferences.getString("activateData", "0").toString()
				.equals("0")) {
			activity.findViewById(R.id.account_txt).setVisibility(View.GONE);
			if (activity.findViewById(R.id.uc_login_prompt).getVisibility() == View.VISIBLE) {
				activity.findViewById(R.id.uc_login_prompt).setVisibility(
						View.GONE);
			}
		} else {
			activity.findViewById(R.id.account_txt).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 将选中的账号密码显示在输入框里
	 * @param activity
	 * @param sid
	 * @param userid
	 * @param userpwd
	 */
	public static void setEditData(Activity activity, int sid, int userid,
			int userpwd) {
		// Requires a stored list with an entry at sid; the list is null when nothing is stored.
		List<KeyWordInfo> data = setLoginData(activity, null, null, 2);
		((EditText) activity.findViewById(userid)).setText(data.get(sid)
				.getKeywordId());
		// An account saved without its password has pwd "", so the password field is cleared and
		// focused for typing.
		if (TextUtils.isEmpty(data.get(sid).getKeyword())) {
			((EditText) activity.findViewById(userpwd)).requestFocus();
			((EditText) activity.findViewById(userpwd)).setText("");
		} else {
			((EditText) activity.findViewById(userpwd)).setText(data.get(sid)
					.getKeyword());
		}
		activity.findViewById(R.id.uc_login_prompt).setVisibility(View.GONE);
	}

	/**
	 * 登录时保存用户账号，flag为true时同时保存密码
	 * @param activity
	 * @param flag
	 * @param account
	 * @param pwd
	 */
	public static void setLoginData(Activity activity, boolean flag,
			String account, String pwd) {
		if (flag) {
			setLoginData(activity, account, pwd, 1);
		} else {
			// Without the flag, "" is stored in place of the password.
			setLoginData(activity, account, "", 1);
		}
		setLoginDataVis(activity);
		isSavePassword(activity, flag);
		if (activity.findViewById(R.id.uc_login_prompt).getVisibility() == View.VISIBLE) {
			activity.findViewById(R.id.uc_login_prompt).setVisibility(
					View.GONE);
		}
	}

	/**
	 * 设置JSONObject对象
	 * 
	 * @param js
	 * @param keywordId
	 * @param keyword
	 * @param id
	 */
	private static void setJSONObject(JSONObject js, String keywordId,
			String keyword, int id) {
		try {
			JSONObject js_temp = new JSONObject();
			js_temp.put("email", keywordId);
			js_temp.put("pwd", keyword);
			// Entries are keyed "types" plus their position, which is the order setLoginData reads
			// them back in.
			js.put("types" + id, js_temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存用户账号密码
	 * @param activity
	 * @param account
	 * @param pwd
	 * @param classification(类别)
	 *            1、登录操作保存账号密码 2、获取已保存的账号密码 3、删除指定的账号密码
	 */
	public static List<KeyWordInfo> setLoginData(Activity activity,
			String account, String pwd, int classification) {
		// Saving and deleting need a non-empty account, else null is returned with nothing
		// changed; listing runs with a null account.
		if (!TextUtils.isEmpty(account)
				|| (classification != 1 && classification != 3)) {
			SharedPreferences sharedPreferences = activity
					.getSharedPreferences("infos", Activity.MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			JSONObject js_save = new JSONObject();
			List<KeyWordInfo> data = new ArrayList<KeyWordInfo>(3);
			if (TextUtils.isEmpty(sharedPreferences.getString("activateData",
					"0").toString())
					|| sharedPreferences.getString("activateData", "0")
					.toString().equals("0")) {
				// With nothing stored, listing returns null; otherwise the given account is
				// written as types0.
				if (classification == 2) {
					return null;
				}
				setJSONObject(js_save, account, pwd, 0);
			} else {
				try {
					JSONObject json = (JSONObject) new JSONTokener(
							sharedPreferences.getString("activateData", "0"))
					.nextValue();
					int id = -1;
					// Reads from types0 onward in order, relying on every write numbering entries
					// from 0 without gaps; id ends as the last entry whose email equals the
					// account.
					for (int i = 0; i < json.length(); i++) {
						JSONObject js = (JSONObject) new JSONTokener(
								json.getString("types" + i).toString())
						.nextValue();
						KeyWordInfo loginData = new KeyWordInfo();
						loginData.setKeywordId(js.getString("email"));
						loginData.setKeyword(js.getString("pwd"));
						if (classification == 1 || classification == 3) {
							if (account.equals(js.getString("email"))) {
								id = i;
							}
						}
						data.add(loginData);
					}
					// Saving moves the account to the front and keeps at most two others, dropping
					// the oldest: [a,b,c] plus d gives [d,a,b], and plus b gives [b,a,c]. The
					// returned list holds only the other accounts.
					if (classification == 1) {
						if (id != -1) {
							data.remove(id);
						}
						if (data.size() > 0) {
							setJSONObject(js_save, account, pwd, 0);
							for (int i = 0; i < 2; i++) {
								if (i < data.size()) {
									setJSONObject(js_save, data.get(i)
											.getKeywordId(), data.get(i)
											.getKeyword(), i + 1);
								} else {
									break;
								}
							}
						} else {
							setJSONObject(js_save, account, pwd, 0);
						}
					} else if (classification == 2) {
						return data;
					} else if (classification == 3) {
						if (id != -1) {
							data.remove(id);
						}
						// Removing the last account stores "", which the empty test above reads as
						// no accounts.
						if (data.size() <= 0) {
							editor.putString("activateData", "");
							editor.commit();
							return null;
						} else {
							// Survivors are renumbered from 0, so deleting b from [a,b,c] stores a
							// as types0 and c as types1.
							for (int i = 0; i < data.size(); i++) {
								setJSONObject(js_save, data.get(i)
										.getKeywordId(), data.get(i)
										.getKeyword(), i);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			editor.putString("activateData", js_save.toString());
			editor.commit();
			return data;
		}
		return null;
	}

}
