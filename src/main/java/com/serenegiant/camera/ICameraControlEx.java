/*
 * Adds 38 FuncMaxMinDef info getters on top of ICameraCtrlCompat, one for each code in CTRLS and
 * PROCS. It also adds an Ex trio (default, current value and setter) for nineteen controls, from
 * iris, zoom, pan, tilt and roll to image controls such as brightness, gamma and backlight
 * compensation. Relative controls and on/off or mode controls, such as auto focus, privacy,
 * scanning mode and powerline frequency, get only an info getter here. Their values are read and
 * written through the inherited methods.
 */
package com.serenegiant.camera;

import androidx.annotation.Keep;

/**
 * Every method here names one control directly, rather than taking a CTRL_ or PU_ code like the
 * inherited getValue, setValue and getInfo.
 */
@Keep
public interface ICameraControlEx extends ICameraCtrlCompat {
	//--------------------------------------------------------------------------------
	public FuncMaxMinDef getIrisRelInfo();

	public FuncMaxMinDef getIrisInfo();

	/**
	 * Each Ex trio, like this one for iris, has a default getter, a setter and a current-value
	 * getter that take and return int. It parallels the inherited getIrisDef, setIris and getIris.
	 */
	public int getIrisDefEx();

	public int setIrisEx(final int iris);

	public int getIrisEx();

	public FuncMaxMinDef getExposureRelInfo();

	public FuncMaxMinDef getAutoFocusInfo();

	public FuncMaxMinDef getFocusRelInfo();

	public FuncMaxMinDef getZoomRelInfo();

	public FuncMaxMinDef getZoomInfo();

	public int getZoomDefEx();

	public int getZoomEx();

	public int setZoomEx(final int zoom);

	public FuncMaxMinDef getTiltRelInfo();

	public FuncMaxMinDef getPanRelInfo();

	public FuncMaxMinDef getTiltInfo();

	public FuncMaxMinDef getPanInfo();

	public int getTiltDefEx();

	public int getPanDefEx();

	public int setPanEx(final int pan);

	public int getPanEx();

	public int setTiltEx(final int tilt);

	public int getTiltEx();

	public int getRollDefEx();

	public FuncMaxMinDef getRollRelInfo();

	public FuncMaxMinDef getRollInfo();

	public int setRollEx(final int roll);

	public int getRollEx();

	public FuncMaxMinDef getPrivacyInfo();

	public FuncMaxMinDef getFocusInfo();

	public FuncMaxMinDef getScanningModeInfo();

	public FuncMaxMinDef getExposurePriorityInfo();

	public FuncMaxMinDef getAutoWhiteBalanceCompoInfo();

	public FuncMaxMinDef getAnalogVideoStandardInfo();

	public FuncMaxMinDef getAnalogVideoLockStateInfo();

	public FuncMaxMinDef getAutoContrastInfo();

	public FuncMaxMinDef getAutoHueInfo();

	public FuncMaxMinDef getAutoWhiteBalanceInfo();

	public FuncMaxMinDef getExposureModeInfo();

	public FuncMaxMinDef getWhiteBalanceCompoInfo();

	public FuncMaxMinDef getWhiteBalanceInfo();

	public FuncMaxMinDef getDigitalMultiplierLimitInfo();

	public FuncMaxMinDef getDigitalMultiplierInfo();

	public FuncMaxMinDef getSaturationInfo();

	public FuncMaxMinDef getSharpnessInfo();

	public FuncMaxMinDef getGammaInfo();

	public FuncMaxMinDef getBacklightCompInfo();

	public FuncMaxMinDef getGainInfo();

	public FuncMaxMinDef getPowerlineFrequencyInfo();

	public FuncMaxMinDef getHueInfo();

	public FuncMaxMinDef getContrastInfo();

	public FuncMaxMinDef getBrightnessInfo();

	public FuncMaxMinDef getExposureInfo();

	public int setWhiteBalanceCompoEx(final int whiteBalanceCompo);

	public int getWhiteBalanceCompoDefEx();

	public int getWhiteBalanceCompoEx();

	public int setWhiteBalanceEx(final int whiteBalance);

	public int getWhiteBalanceDefEx();

	public int getWhiteBalanceEx();

	public int setSharpnessEx(final int sharpness);

	public int getSharpnessDefEx();

	public int getSharpnessEx();

	public int setGammaEx(final int gamma);

	public int getGammaDefEx();

	public int getGammaEx();

	public int setDigitalMultiplierEx(final int digitalMultiplier);

	public int getDigitalMultiplierDefEx();

	public int getDigitalMultiplierEx();

	public int setSaturationEx(final int saturation);

	public int getSaturationDefEx();

	public int getSaturationEx();

	public int setHueEx(final int hue);

	public int getHueDefEx();

	public int getHueEx();

	public int setGainEx(final int gain);

	public int getGainDefEx();

	public int getGainEx();

	public int setFocusEx(final int focus);

	public int getFocusDefEx();

	public int getFocusEx();

	public int setExposureEx(final int exposure);

	public int getExposureDefEx();

	public int getExposureEx();

	public int setContrastEx(final int contrast);

	public int getContrastDefEx();

	public int getContrastEx();

	public int setBrightnessEx(final int brightness);

	public int getBrightnessDefEx();

	public int getBrightnessEx();

	public int setDigitalMultiplierLimitEx(final int digitalMultiplierlimit);

	public int getDigitalMultiplierLimitDefEx();

	public int getDigitalMultiplierLimitEx();

	public int getBacklightCompDefEx();

	public int getBacklightCompEx();

	public int setBacklightCompEx(final int compValue);
}
