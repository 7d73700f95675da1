/*
 * Loads the reader's display and input preferences from the "setting" SharedPreferences into
 * fields, applies them to the BookContent activity's window, view and model, and writes each
 * change back with an immediate commit. The constructor opens the store and calls init, which also
 * runs one-time migrations of older keys and converts dp-based sizes into pixels using the display
 * density. reFresh and reFreshBookContent re-read the store later, and the toggle and setter
 * methods persist a value before pushing it to the activity, often followed by
 * notifyUpdateSettingsChanged or notifyUpdateContentChanged. density and screenDirection are
 * static, so every instance shares them, and shown code never writes screenDirection to the store.
 */
package com.norveza.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.norveza.controller.BookContent;
import com.sq.sdk.log.Log4an;

public class BookContentPageSettings {

	/**
	 * Owner whose window, mView and model receive every applied setting; init uses them at once,
	 * so they must exist before construction.
	 */
	private BookContent mActivity;

	private boolean isFullScreen;

	private boolean isScreenOn;

	private boolean isHideInfo;

	private boolean isVolumeEnabled;

	private boolean isSaveLastLine;

	private boolean isNightMode;

	private boolean isLeftHandMode;

	private boolean isCopyMode;

	private boolean isClickEventEnabled;

	private boolean isAutoScroll;

	/**
	 * Holds dp until init multiplies it by density, e.g. 20 at density 2.0 becomes 40 px;
	 * getInfoHeight returns 0 instead while info is hidden.
	 */
	private int infoHeight = 20;

	private int batteryHeight = 10;

	private int leftSpace = 10;

	private int topSpace = 10;

	private int rightSpace = 10;

	/**
	 * Unlike the top, left and right spaces, init does not scale this by density, so it stays 5 as
	 * given.
	 */
	private int bottomSpace = 5;

	/**
	 * infoLeftSpace and infoRightSpace are also left unscaled by init.
	 */
	private int infoLeftSpace = 10;

	private int infoRightSpace = 10;

	private int infoSize = 11;

	/**
	 * Pixel value read from "linespace"; getLineSpace clamps it into 0..30 and writes back any
	 * correction.
	 */
	private int lineSpace;

	/**
	 * Day theme index passed to setBackgroundIndex, where 0..12 have cases.
	 */
	private int theme;

	/**
	 * Day brightness percent; 0 means the window follows the system brightness, as setDayLight
	 * shows.
	 */
	private int light;

	/**
	 * Night brightness percent with the same 0 rule, kept under the key "setting_night_light_1".
	 */
	private int lightOnNight;

	private int autoScrollInterval;

	/**
	 * init turns any stored value other than 3 into 0 before applying it.
	 */
	private int pageTurnMode;

	/**
	 * Pixel size handed to the model; setTextSize only accepts 10..76.
	 */
	private int textSize;

	/**
	 * Built lazily by showNightLightDialog and reused on later calls.
	 */
	private Dialog nightLightDialog;

	private Dialog nightHintLightDialog;

	private SharedPreferences sp;

	/**
	 * One editor shared by every write; each change is committed synchronously right after it is
	 * put.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Static so reStoreAllSettings can scale defaults without an instance; it computes it only
	 * while still unset (<= 0), and init overwrites it every time.
	 */
	public static float density;

	/**
	 * 0 requests portrait, any other value landscape; it lives only in memory and is reset to 0 by
	 * reStoreAllSettings.
	 */
	public static int screenDirection;

	private static boolean defaultFullScreen = true;

	private static boolean defaultScreenOn = false;

	private static boolean defaultHideInfo = false;

	private static boolean defaultVolumeEnabled = true;

	private static boolean defaultSaveLastLine = false;

	/**
	 * In dp; multiplied by density before use, e.g. 18 at density 1.5 becomes 27 px.
	 */
	private static int defaultTextSize = 18;

	private static int defaultLineSpace = 8;

	private static int defaultLight = 0;

	private static int defaultlightOnNight = 0;

	private static int defaultTheme = 1;

	private static int defaultPageTurnMode = 0;

	private static boolean defaultIsLeftHandMode = false;

	private static boolean defaultIsNightMode = false;

	private static int defaultAutoScrollInterval = 50;

	/**
	 * Instance field, scaled by density in init like the spacing fields above.
	 */
	private int autoScrollDrawableHeight = 6;

	private static boolean defaultIsClickEventEnabled = true;

	private static int defaultScreenDirection = 0;

	/**
	 * The limits 76 and 10 are also written as literals in setTextSize and getTextSize, so all
	 * three places must change together.
	 */
	private final int maxTextSixze = 76;

	private final int minTextSixze = 10;

	/**
	 * The limits 30 and 0 are likewise repeated as literals in setLineSpace and getLineSpace.
	 */
	private final int maxLineSpace = 30;

	private final int minLineSpace = 0;

	/**
	 * Writes every default back to the store in one commit and re-enables the night hint dialog;
	 * fields of an existing instance keep old values until init or reFresh reads them again.
	 */
	public static void reStoreAllSettings(Context context) {
		// The cast to Activity only runs while density is unknown; text size and line space are
		// stored as pixels, e.g. 18 and 8 at density 2.0 become 36 and 16.
		if (density <= 0) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			density = dm.density;
		}
		SharedPreferences sp = context.getSharedPreferences("setting", Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("isfullscreen", defaultFullScreen);
		ed.putBoolean("isscreenon", defaultScreenOn);
		ed.putBoolean("ishideinfo", defaultHideInfo);
		ed.putBoolean("isvolumeenabled", defaultVolumeEnabled);
		ed.putBoolean("issavelastline", defaultSaveLastLine);
		ed.putInt("autoscrollinterval", defaultAutoScrollInterval);
		ed.putInt("textsize", (int) (defaultTextSize * density));
		ed.putInt("linespace", (int) (defaultLineSpace * density));
		ed.putInt("setting_light", defaultLight);
		ed.putInt("setting_night_light_1", defaultlightOnNight);
		ed.putInt("theme", defaultTheme);
		ed.putInt("pageturnmode", defaultPageTurnMode);
		ed.putBoolean("islefthandmode", defaultIsLeftHandMode);
		ed.putBoolean("isnightmode", defaultIsNightMode);
		ed.putBoolean("isclickenabled", defaultIsClickEventEnabled);
		ed.putBoolean("ishintnightlight", true);
		screenDirection = defaultScreenDirection;
		ed.commit();
	}

	/**
	 * init runs right away, so the activity's mView and model must already be set.
	 */
	public BookContentPageSettings(BookContent activity) {
		mActivity = activity;
		sp = mActivity.getSharedPreferences("setting", Activity.MODE_PRIVATE);
		editor = sp.edit();
		init();
	}

	public void init() {
		isFullScreen = sp.getBoolean("isfullscreen", defaultFullScreen);
		isScreenOn = sp.getBoolean("isscreenon", defaultScreenOn);
		isHideInfo = sp.getBoolean("ishideinfo", defaultHideInfo);

		// One-time migration flag: once true, volume and last-line values are simply read back.
		if (sp.getBoolean("isupdate_vol_slline", false)) {
			isVolumeEnabled = sp.getBoolean("isvolumeenabled", defaultVolumeEnabled);
			isSaveLastLine = sp.getBoolean("issavelastline", defaultSaveLastLine);
		} else {
			// A missing "tips" entry reads as "131024"; if parsing fails, preVersion stays 300000.
			String preVersionStr = mActivity.getSharedPreferences("tips", Context.MODE_PRIVATE).getString("preversion", "131024");
			Log4an.e("yhw_bcpagesetting", "version:" + preVersionStr);
			int preVersion = 300000;
			try {
				if (!TextUtils.isEmpty(preVersionStr)) {
					preVersion = Integer.parseInt(preVersionStr);
				}
			} catch (Exception e) {
			}
			// Only a parsed version within 121026..121126 inclusive resets both toggles to
			// defaults and saves them, e.g. "121100" resets, while "131024" or an unparseable
			// string (300000) keeps the stored values.
			if (!TextUtils.isEmpty(preVersionStr) && (preVersion <= 121126 && preVersion >= 121026)) {
				isVolumeEnabled = defaultVolumeEnabled;
				isSaveLastLine = defaultSaveLastLine;
				editor.putBoolean("isvolumeenabled", defaultVolumeEnabled);
				editor.putBoolean("issavelastline", defaultSaveLastLine);
				editor.commit();
				Log4an.e("yhw_bcpagesetting", "6.8和7.0之间版本保存默认值:preversion=" + preVersion + ",音量键翻页:" + isVolumeEnabled + ",保留尾行:" + isSaveLastLine);
			} else {
				isVolumeEnabled = sp.getBoolean("isvolumeenabled", defaultVolumeEnabled);
				isSaveLastLine = sp.getBoolean("issavelastline", defaultSaveLastLine);
				Log4an.e("yhw_bcpagesetting", "6.8之前或7.0之后版本,取旧值:preversion=" + preVersionStr + ",音量键翻页:" + isVolumeEnabled + ",保留尾行:"
						+ isSaveLastLine);
			}
			// Marks the migration done so later init calls skip this branch.
			editor.putBoolean("isupdate_vol_slline", true);
			editor.commit();
		}

		// density is re-measured on every init, replacing any value set by reStoreAllSettings.
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		textSize = sp.getInt("textsize", (int) (defaultTextSize * density));
		// Multiplies the current field value, turning the dp defaults into pixels, e.g. infoSize
		// 11 at density 2.0 becomes 22.
		infoSize = (int) (infoSize * density);
		lineSpace = sp.getInt("linespace", (int) (defaultLineSpace * density));
		topSpace = (int) (topSpace * density);
		leftSpace = (int) (leftSpace * density);
		rightSpace = (int) (rightSpace * density);
		infoHeight = (int) (infoHeight * density);
		batteryHeight = (int) (batteryHeight * density);
		light = sp.getInt("setting_light", defaultLight);
		// -2 marks that the newer key was never written; the older key is then read, a stored 10
		// becomes 0, and the result is saved under the new key so this runs once.
		lightOnNight = sp.getInt("setting_night_light_1", -2);
		Log4an.e("7.0以下升新版改亮度", "取新值，亮度lightOnNight=" + lightOnNight);
		if (lightOnNight == -2) {// 7.0以下，亮度保持原亮度，不变
			lightOnNight = sp.getInt("setting_night_light", defaultlightOnNight);
			if (lightOnNight == 10) {// 7.0以下，亮度为10%的改为0
				Log4an.e("7.0以下升新版改亮度", "亮度lightOnNight=" + lightOnNight);
				lightOnNight = 0;
			}
			editor.putInt("setting_night_light_1", lightOnNight);
			editor.commit();
			Log4an.e("7.0以下升新版改亮度", "存新值，亮度lightOnNight=" + lightOnNight);
		}
		theme = sp.getInt("theme", defaultTheme);
		pageTurnMode = sp.getInt("pageturnmode", defaultPageTurnMode);
		// Only mode 3 survives; setPageTurnMode(pageTurnMode, true) below saves the normalized 0
		// back.
		if (pageTurnMode != 3) {
			pageTurnMode = 0;
		}
		isLeftHandMode = sp.getBoolean("islefthandmode", defaultIsLeftHandMode);
		isNightMode = sp.getBoolean("isnightmode", defaultIsNightMode);
		autoScrollInterval = sp.getInt("autoscrollinterval", defaultAutoScrollInterval);

		autoScrollDrawableHeight = (int) (autoScrollDrawableHeight * density);

		isClickEventEnabled = sp.getBoolean("isclickenabled", defaultIsClickEventEnabled);

		// Window flags and orientation are applied first; setBackgroundIndex goes last because it
		// also sets brightness and triggers a content update.
		setFullScreen();
		if (screenDirection == 0) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		mActivity.showHelpImage(isLeftHandMode);
		setScreenOn();
		setPageTurnMode(pageTurnMode, true);
		mActivity.model.setTextSize(textSize);
		mActivity.mView.setClickEventEnabled(isClickEventEnabled);
		// Night mode overrides the saved theme with background index -1.
		setBackgroundIndex(isNightMode ? -1 : theme);
	}

	/**
	 * Re-reads every key without migration or density scaling and re-applies them; unlike init,
	 * the night brightness default is 0 rather than -2 and page turn mode is not normalized before
	 * setPageTurnMode saves it.
	 */
	public void reFresh() {

		isFullScreen = sp.getBoolean("isfullscreen", defaultFullScreen);
		isScreenOn = sp.getBoolean("isscreenon", defaultScreenOn);
		isHideInfo = sp.getBoolean("ishideinfo", defaultHideInfo);
		autoScrollInterval = sp.getInt("autoscrollinterval", defaultAutoScrollInterval);
		isClickEventEnabled = sp.getBoolean("isclickenabled", defaultIsClickEventEnabled);
		isVolumeEnabled = sp.getBoolean("isvolumeenabled", defaultVolumeEnabled);
		isSaveLastLine = sp.getBoolean("issavelastline", defaultSaveLastLine);

		setFullScreen();
		setScreenOn();
		mActivity.mView.setClickEventEnabled(isClickEventEnabled);

		textSize = sp.getInt("textsize", (int) (defaultTextSize * density));
		lineSpace = sp.getInt("linespace", (int) (defaultLineSpace * density));
		light = sp.getInt("setting_light", defaultLight);
		lightOnNight = sp.getInt("setting_night_light_1", defaultlightOnNight);
		theme = sp.getInt("theme", defaultTheme);
		pageTurnMode = sp.getInt("pageturnmode", defaultPageTurnMode);
		isLeftHandMode = sp.getBoolean("islefthandmode", defaultIsLeftHandMode);
		isNightMode = sp.getBoolean("isnightmode", defaultIsNightMode);
		autoScrollInterval = sp.getInt("autoscrollinterval", defaultAutoScrollInterval);
		isClickEventEnabled = sp.getBoolean("isclickenabled", defaultIsClickEventEnabled);

		if (screenDirection == 0) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setPageTurnMode(pageTurnMode, true);
		mActivity.model.setTextSize(textSize);
		setBackgroundIndex(isNightMode ? -1 : theme);
		mActivity.notifyUpdateSettingsChanged();
	}

	/**
	 * Re-reads only the window and input toggles; text size, spacing, theme and brightness keep
	 * their in-memory values.
	 */
	public void reFreshBookContent() {

		isFullScreen = sp.getBoolean("isfullscreen", defaultFullScreen);
		isScreenOn = sp.getBoolean("isscreenon", defaultScreenOn);
		isHideInfo = sp.getBoolean("ishideinfo", defaultHideInfo);
		isClickEventEnabled = sp.getBoolean("isclickenabled", defaultIsClickEventEnabled);
		isVolumeEnabled = sp.getBoolean("isvolumeenabled", defaultVolumeEnabled);
		isSaveLastLine = sp.getBoolean("issavelastline", defaultSaveLastLine);

		setFullScreen();
		setScreenOn();
		mActivity.mView.setClickEventEnabled(isClickEventEnabled);

		if (screenDirection == 0) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		mActivity.notifyUpdateSettingsChanged();
	}

	/**
	 * Resets only the six toggles, in memory and in the store, then re-applies them; with full
	 * screen on, the activity's doOnOpenMenu(true) is called instead of setFullScreen, matching
	 * changeFullScreen.
	 */
	public void resetBookContextSettings() {
		isScreenOn = defaultScreenOn;
		isFullScreen = defaultFullScreen;
		isHideInfo = defaultHideInfo;
		isClickEventEnabled = defaultIsClickEventEnabled;
		isVolumeEnabled = defaultVolumeEnabled;
		isSaveLastLine = defaultSaveLastLine;
		mActivity.mView.setClickEventEnabled(isClickEventEnabled);
		editor.putBoolean("isscreenon", defaultScreenOn);
		editor.putBoolean("isfullscreen", defaultFullScreen);
		editor.putBoolean("ishideinfo", defaultHideInfo);
		editor.putBoolean("isclickenabled", defaultIsClickEventEnabled);
		editor.putBoolean("isvolumeenabled", defaultVolumeEnabled);
		editor.putBoolean("issavelastline", defaultSaveLastLine);
		editor.commit();
		if (isFullScreen) {
			mActivity.doOnOpenMenu(true);
		} else {
			setFullScreen();
		}
		mActivity.notifyUpdateSettingsChanged();
	}

	/**
	 * Toggle, persist, then notify so the page layout can react to the new last-line setting.
	 */
	public void changeSaveLastLine() {
		isSaveLastLine = !isSaveLastLine;
		editor.putBoolean("issavelastline", isSaveLastLine);
		editor.commit();
		mActivity.notifyUpdateSettingsChanged();
	}

	/**
	 * Persists without notifying the activity; the new value is only seen through isVolumeEnabled.
	 */
	public void changeVolumeEnabled() {
		isVolumeEnabled = !isVolumeEnabled;
		editor.putBoolean("isvolumeenabled", isVolumeEnabled);
		editor.commit();
	}

	/**
	 * Applies the keep-screen-on window flag right after saving.
	 */
	public void changeScreenOn() {
		isScreenOn = !isScreenOn;
		editor.putBoolean("isscreenon", isScreenOn);
		editor.commit();
		setScreenOn();
	}

	/**
	 * Turning full screen on is routed through doOnOpenMenu(true) rather than setFullScreen;
	 * turning it off clears the flag and resets margins there.
	 */
	public void changeFullScreen() {
		isFullScreen = !isFullScreen;
		editor.putBoolean("isfullscreen", isFullScreen);
		editor.commit();
		if (isFullScreen) {
			mActivity.doOnOpenMenu(true);
		} else {
			setFullScreen();
		}
		mActivity.notifyUpdateSettingsChanged();
	}

	/**
	 * Pushes the new value straight to mView so taps take effect at once.
	 */
	public void changeClickEventEnabled() {
		isClickEventEnabled = !isClickEventEnabled;
		editor.putBoolean("isclickenabled", isClickEventEnabled);
		editor.commit();
		mActivity.mView.setClickEventEnabled(isClickEventEnabled);
	}

	/**
	 * With updateBg false only the flag is toggled and saved, leaving the caller to redraw; with
	 * true, night shows index -1 and day shows the saved theme.
	 */
	public void changeNightMode(boolean updateBg) {
		isNightMode = !isNightMode;
		editor.putBoolean("isnightmode", isNightMode);
		editor.commit();
		if (updateBg) {
			setBackgroundIndex(isNightMode ? -1 : theme);
		}
	}

	public void changeHideInfo() {
		isHideInfo = !isHideInfo;
		editor.putBoolean("ishideinfo", isHideInfo);
		editor.commit();
		mActivity.notifyUpdateSettingsChanged();
	}

	/**
	 * Assigns only when the value differs, so afterwards the field equals the argument either way;
	 * copy mode is never persisted.
	 */
	public void setCopyMode(boolean isCopyMode) {
		if (this.isCopyMode == !isCopyMode) {
			this.isCopyMode = isCopyMode;
		}
	}

	/**
	 * An unchanged value returns with no commit or notify; values outside 0..30 are ignored, e.g.
	 * 31 leaves the old spacing in place.
	 */
	public void setLineSpace(int _lineSpace) {
		if (lineSpace == _lineSpace) {
			return;
		}
		if (_lineSpace >= 0 && _lineSpace <= 30) {
			lineSpace = _lineSpace;
			editor.putInt("linespace", _lineSpace);
			editor.commit();
			mActivity.notifyUpdateSettingsChanged();
		}
	}

	/**
	 * Same pattern with the range 10..76; the model gets the size before listeners are notified.
	 */
	public void setTextSize(int _textSize) {
		if (textSize == _textSize) {
			return;
		}
		if (_textSize >= 10 && _textSize <= 76) {
			textSize = _textSize;
			editor.putInt("textsize", _textSize);
			editor.commit();
			mActivity.model.setTextSize(textSize);
			mActivity.notifyUpdateSettingsChanged();
		}
	}

	/**
	 * 0 sets screenBrightness to -1, which lets the window follow system brightness; other values
	 * become a fraction, e.g. 40 gives 0.4f, with no range check.
	 */
	public void setDayLight(int light) {
		this.light = light;
		editor.putInt("setting_light", light);
		editor.commit();

		WindowManager.LayoutParams windowLayoutParams = mActivity.getWindow().getAttributes();

		if (light == 0) {
			windowLayoutParams.screenBrightness = -1;
		} else {
			windowLayoutParams.screenBrightness = 1.0f * light / 100f;
		}
		mActivity.getWindow().setAttributes(windowLayoutParams);
	}

	/**
	 * Same mapping as setDayLight, applied to the night value and its own key.
	 */
	public void setNightLight(int lightOnNight) {
		this.lightOnNight = lightOnNight;
		editor.putInt("setting_night_light_1", lightOnNight);
		editor.commit();

		WindowManager.LayoutParams windowLayoutParams = mActivity.getWindow().getAttributes();

		if (lightOnNight == 0) {
			windowLayoutParams.screenBrightness = -1;
		} else {
			windowLayoutParams.screenBrightness = 1.0f * lightOnNight / 100f;
		}
		mActivity.getWindow().setAttributes(windowLayoutParams);
	}

	// -1 is the night background, 0..12 are the day themes
	public void setBackgroundIndex(int index) {
		// Each case sets the model's text color and gray, sets the view background, then applies
		// brightness, night using lightOnNight and day themes using light; an index outside -1..12
		// changes nothing.
		switch (index) {
		case -1: {
			mActivity.model.setColor(-12566464);
			mActivity.model.setGray(-13355980);
			mActivity.mView.setBackgroundColor(Color.BLACK);
			// Re-applying the night brightness also commits it again to the store.
			setNightLight(lightOnNight);
		}
			break;
		case 0: {
			mActivity.model.setColor(-16777216);
			mActivity.model.setGray(-7368817);
			mActivity.mView.setBackgroundColor(Color.WHITE);
			setDayLight(light);
		}
			break;
		case 1: {
			mActivity.model.setColor(-11977939);
			mActivity.model.setGray(-7899038);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon11);
			setDayLight(light);
		}
			break;
		case 2: {
			mActivity.model.setColor(-1);
			mActivity.model.setGray(-5394250);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon12);
			setDayLight(light);
		}
			break;
		case 3: {
			mActivity.model.setColor(-13355980);
			mActivity.model.setGray(-8158333);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon16);
			setDayLight(light);
		}
			break;
		case 4: {
			mActivity.model.setColor(-16689151);
			mActivity.model.setGray(-10314655);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon17);
			setDayLight(light);
		}
			break;
		case 5: {
			mActivity.model.setColor(-16624525);
			mActivity.model.setGray(-12154205);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon18);
			setDayLight(light);
		}
			break;
		case 6: {
			mActivity.model.setColor(-16777216);
			mActivity.model.setGray(-9993881);
			mActivity.mView.setBackgroundColor(-3342388);
			setDayLight(light);
		}
			break;
		case 7: {
			mActivity.model.setColor(-10342654);
			mActivity.model.setGray(-5669531);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon19);
			setDayLight(light);
		}
			break;
		case 8: {
			mActivity.model.setColor(-1315093);
			mActivity.model.setGray(-8278846);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon2);
			setDayLight(light);
		}
			break;
		case 9: {
			mActivity.model.setColor(-6701113);
			mActivity.model.setGray(-9858926);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon20);
			setDayLight(light);
		}
			break;
		case 10: {
			mActivity.model.setColor(-5855078);
			mActivity.model.setGray(-10066335);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon13);
			setDayLight(light);
		}
			break;
		case 11: {
			mActivity.model.setColor(-7106165);
			mActivity.model.setGray(-9474967);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon14);
			setDayLight(light);
		}
			break;
		case 12: {
			mActivity.model.setColor(-12437455);
			mActivity.model.setGray(-7173763);
			mActivity.mView.setBackgroundResource(R.drawable.avatar_icon15);
			setDayLight(light);
		}
			break;
		}
		// Runs for every index, including unknown ones that changed nothing.
		mActivity.notifyUpdateContentChanged();
	}

	/**
	 * With full screen on, only the flag is added; with it off, the flag is cleared and the top
	 * margins of mView and of mainViewTop's parent are zeroed, so both must use
	 * RelativeLayout.LayoutParams or the casts throw ClassCastException.
	 */
	public void setFullScreen() {
		if (isFullScreen) {
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mActivity.mView.getLayoutParams();
			l.topMargin = 0;
			mActivity.mView.setLayoutParams(l);

			RelativeLayout.LayoutParams l2 = (RelativeLayout.LayoutParams) ((View) mActivity.findViewById(R.id.mainViewTop)
					.getParent()).getLayoutParams();
			l2.topMargin = 0;
			((View) mActivity.findViewById(R.id.mainViewTop).getParent()).setLayoutParams(l2);
		}
	}

	public void setScreenOn() {
		if (isScreenOn) {
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * With doAction false, the mode is shown on the view without changing the field or the store,
	 * so getPageTurnMode still returns the saved mode.
	 */
	public void setPageTurnMode(int pageTurnMode, boolean doAction) {
		if (doAction) {
			this.pageTurnMode = pageTurnMode;
			editor.putInt("pageturnmode", this.pageTurnMode);
			editor.commit();
		}

		mActivity.mView.setPageTurnMode(pageTurnMode);
		mActivity.notifyUpdateContentChanged();
	}

	/**
	 * Toggles, shows the help image for the new hand mode, then saves the value.
	 */
	public void setLeftHandMode() {
		isLeftHandMode = !isLeftHandMode;
		mActivity.showHelpImage(true, isLeftHandMode);
		editor.putBoolean("islefthandmode", isLeftHandMode);
		editor.commit();
	}

	public boolean isAutoScroll() {
		return isAutoScroll;
	}

	/**
	 * Memory only; nothing here persists or applies auto scroll.
	 */
	public void setAutoScroll(boolean autoScroll) {
		this.isAutoScroll = autoScroll;
	}

	/**
	 * Saved without a range check and without notifying the activity.
	 */
	public void setAutoScrollInterval(int autoScrollInterval) {
		this.autoScrollInterval = autoScrollInterval;
		editor.putInt("autoscrollinterval", autoScrollInterval);
		editor.commit();
	}

	public boolean isLeftHandMode() {
		return isLeftHandMode;
	}

	public boolean isCopyMode() {
		return isCopyMode;
	}

	/**
	 * Hidden info takes no height, so callers lay out text into that space.
	 */
	public int getInfoHeight() {
		return isHideInfo ? 0 : infoHeight;
	}

	public void setInfoHeight(int infoHeight) {
		this.infoHeight = infoHeight;
	}

	public int getBatteryHeight() {
		return batteryHeight;
	}

	public void setBatteryHeight(int batteryHeight) {
		this.batteryHeight = batteryHeight;
	}



	public int getAutoScrollDrawableHeight() {
		return autoScrollDrawableHeight;
	}

	public int getLeftSpace() {
		return leftSpace;
	}

	public void setLeftSpace(int leftSpace) {
		this.leftSpace = leftSpace;
	}

	public int getTopSpace() {
		return topSpace;
	}

	public void setTopSpace(int topSpace) {
		this.topSpace = topSpace;
	}

	public int getRightSpace() {
		return rightSpace;
	}

	public void setRightSpace(int rightSpace) {
		this.rightSpace = rightSpace;
	}

	public int getBottomSpace() {
		return bottomSpace;
	}

	public void setBottomSpace(int bottomSpace) {
		this.bottomSpace = bottomSpace;
	}

	public int getInfoLeftSpace() {
		return infoLeftSpace;
	}

	public void setInfoLeftSpace(int infoLeftSpace) {
		this.infoLeftSpace = infoLeftSpace;
	}

	public int getInfoRightSpace() {
		return infoRightSpace;
	}

	public void setInfoRightSpace(int infoRightSpace) {
		this.infoRightSpace = infoRightSpace;
	}

	public int getInfoSize() {
		return infoSize;
	}

	public void setInfoSize(int infoSize) {
		this.infoSize = infoSize;
	}

	/**
	 * Clamps an out-of-range stored value and saves it, e.g. the default 8 at density 4.0 gives
	 * 32, which becomes 30.
	 */
	public int getLineSpace() {
		if(lineSpace < 0){
			lineSpace = 0;
			editor.putInt("linespace", lineSpace).commit();//修改
		}else if(lineSpace > 30){
			lineSpace = 30;
			editor.putInt("linespace", lineSpace).commit();//修改
		}
		return lineSpace;
	}

	public int getTheme() {
		return theme;
	}

	/**
	 * Saves and applies the index directly, whatever isNightMode holds.
	 */
	public void setTheme(int theme) {
		this.theme = theme;
		editor.putInt("theme", theme);
		editor.commit();
		setBackgroundIndex(theme);
	}

	public int getDayLight() {
		return light;
	}

	public int getNightLight() {
		return lightOnNight;
	}

	public int getAutoScrollInterval() {
		return autoScrollInterval;
	}

	public int getMaxTextSixze() {
		return maxTextSixze;
	}

	public int getMinTextSixze() {
		return minTextSixze;
	}

	/**
	 * Clamps and saves like getLineSpace, e.g. default 18 at density 4.5 gives 81, which becomes
	 * 76, and at density 0.5 gives 9, which becomes 10.
	 */
	public int getTextSize() {
		if(textSize < 10){
			textSize = 10;
			editor.putInt("textsize", textSize).commit();//修改
		}else if(textSize > 76){
			textSize = 76;
			editor.putInt("textsize", textSize).commit();//修改
		}
		return textSize;
	}

	public int getMaxLineSpace() {
		return maxLineSpace;
	}

	public int getMinLineSpace() {
		return minLineSpace;
	}

	public int getPageTurnMode() {
		return pageTurnMode;
	}

	public boolean isClickEventEnabled() {
		return isClickEventEnabled;
	}

	public boolean isFullScreen() {
		return isFullScreen;
	}

	public boolean isScreenOn() {
		return isScreenOn;
	}

	public boolean isHideInfo() {
		return isHideInfo;
	}

	/**
	 * Memory only, unlike changeHideInfo, which also saves and notifies.
	 */
	public void setHideInfo(boolean isHideInfo) {
		this.isHideInfo = isHideInfo;
	}

	public boolean isVolumeEnabled() {
		return isVolumeEnabled;
	}

	public boolean isSaveLastLine() {
		return isSaveLastLine;
	}

	public boolean isNightMode() {
		return isNightMode;
	}

	/**
	 * Does nothing once "ishintnightlight" is false; reStoreAllSettings sets it back to true.
	 */
	public void showHintNightLightDialog() {
		if (!sp.getBoolean("ishintnightlight", true)) {
			return;
		}
		// Built once; the neutral button opens the brightness dialog and calls PVCount.setPV with
		// 225, and the negative button stores false so the hint stops showing.
		if (nightHintLightDialog == null) {
			nightHintLightDialog = new AlertDialog.Builder(mActivity).setTitle("夜间模式")
					.setMessage(mActivity.getString(R.string.str_night_hint)).setPositiveButton("关闭", null)
					.setNeutralButton("调整亮度", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					showNightLightDialog();
					PVCount.setPV(mActivity.getApplicationContext(), 225);
				}
			}).setNegativeButton("不再提示", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					editor.putBoolean("ishintnightlight", false);
					editor.commit();
				}
			}).create();
			nightHintLightDialog.setCanceledOnTouchOutside(false);
			// Clearing both flags leaves the page behind the dialog unblurred and undimmed.
			nightHintLightDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			nightHintLightDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		nightHintLightDialog.show();
	}

	/**
	 * The dialog and its views are built on the first call; the seek bar gets id 1 so later calls
	 * can find it again through the dialog.
	 */
	private void showNightLightDialog() {
		SeekBar nightSeekBar = null;
		if (nightLightDialog == null) {
			LinearLayout lightLayoutOnNight = new LinearLayout(mActivity);
			lightLayoutOnNight.setGravity(Gravity.CENTER_HORIZONTAL);
			lightLayoutOnNight.setOrientation(LinearLayout.VERTICAL);
			lightLayoutOnNight.setPadding(20, 10, 20, 10);

			final TextView tv = new TextView(mActivity);
			tv.setTextColor(0xffcacaca);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(((lightOnNight == 0) ? ("亮度 : 系统默认") : ("亮度 : " + lightOnNight + "%")));

			nightSeekBar = new SeekBar(mActivity);
			nightSeekBar.setId(1);
			nightSeekBar.setMax(100);
			nightSeekBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.btn_green));
			nightSeekBar.setSecondaryProgress(0);
			nightSeekBar.setThumb(mActivity.getResources().getDrawable(R.drawable.selector_bottom_tab));
			nightSeekBar.setPadding(Math.round(7 * density), 0, Math.round(7 * density), 0);

			nightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					tv.setText(((progress == 0) ? ("亮度 : 系统默认") : ("亮度 : " + progress + "%")));
					BookContentPageSettings.this.setNightLight(progress);
				}
			});

			lightLayoutOnNight.addView(tv, -1, -2);
			lightLayoutOnNight.addView(nightSeekBar);

			nightLightDialog = new AlertDialog.Builder(mActivity).setTitle("夜间模式亮度调节").setView(lightLayoutOnNight)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			nightLightDialog.setCanceledOnTouchOutside(false);
			nightLightDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			nightLightDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		if (nightSeekBar == null) {
			nightSeekBar = (SeekBar) nightLightDialog.findViewById(1);
		}
		// Syncs the bar to the current night value before each show; a changed progress also runs
		// the listener above.
		nightSeekBar.setProgress(lightOnNight);
		nightLightDialog.show();
	}

	public int getScreenDirection() {
		return screenDirection;
	}

	/**
	 * Flips 0 to 1 or any other value to 0, requests the matching orientation and notifies
	 * listeners; the direction is not saved.
	 */
	public void setScreenDirection() {
		if (screenDirection == 0) {
			screenDirection = 1;
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			screenDirection = 0;
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mActivity.notifyUpdateSettingsChanged();
		mActivity.showHelpImage(true, isLeftHandMode);
	}

	/**
	 * Any nonzero value requests landscape; unlike the toggle above, this does not notify settings
	 * listeners.
	 */
	public void setScreenDirection(int screenDirection) {
		BookContentPageSettings.screenDirection = screenDirection;
		if (screenDirection == 0) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		mActivity.showHelpImage(isLeftHandMode);
	}

}
