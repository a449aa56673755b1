/*
 * Holds the gauge's shared state in static fields, grouped into private nested classes and reached
 * through static getters and setters, so every class in the package reads and writes one copy
 * without needing an instance. The drawing code reads the raw X and Y values and the three radii
 * to place the cursor and size the rings. It then writes the computed cursor position back into
 * cursorX and cursorY. Other fields keep a device, its address, name and label, a call state, a
 * saved volume and a device list. None of these accessors is synchronized, so values written on
 * one thread carry no ordering guarantee for a reader on another.
 */
package com.obtenor.project.gradienterviewer;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

/**
 * Parameter center of Gradient View
 */
public class GradientSettings {
	private static class DeviceInfo {
		private static BluetoothDevice device;
		private static String address;
		private static String name;
		private static String label;
	}
	
	public static class StatusHolder {
		protected static boolean isReady = false;
		protected static String locale;
	}
	/**
	 * StatusHolder's fields are static, so this instance shares them with every other use of the
	 * class.
	 */
	static StatusHolder status = new StatusHolder();
	
	private static class GradientRanges {
		protected static float rawX, rawY;
		
		/**
		 * The defaults 1, 3 and 5 give an inner ratio of 0.2 and a middle ratio of 0.6;
		 * SettingsDialog sends the same 1, 3 and 5 when its input fails to parse.
		 */
		protected static float baseline = 0.0f;
		protected static float innerRadius = 1.0f;
		protected static float middleRadius = 3.0f;
		protected static float outerRadius = 5.0f;
	}
	
	private static class CallState {
		private static int state;
	}
	
	// Icon on gradient center x, y.
	protected static float cursorX, cursorY;	

	private static int savedVolume;
	private static String onDemandKey = "BlueTooth_On_Demand";
	private static String[] deviceList;
	static SharedPreferences preferences;
	static boolean enabled = false;

	public static float getRawX() {
		return GradientRanges.rawX;
	}

	public static void setRawX(float rawX) {
		GradientRanges.rawX = rawX;
	}

	public static void setCallState(int state) {
		CallState.state = state;
	}

	public static void setDevice(BluetoothDevice device) {
		DeviceInfo.device = device;
	}

	public static void setAddress(String address) {
		DeviceInfo.address = address;
	}

	public static void setDeviceList(String[] deviceList) {
		GradientSettings.deviceList = deviceList;
	}

	public static float getRawY() {
		return GradientRanges.rawY;
	}

	public static void setRawY(float rawY) {
		GradientRanges.rawY = rawY;
	}

	public static void setSavedVolume(int savedVolume) {
		GradientSettings.savedVolume = savedVolume;
	}

	public static void setName(String name) {
		DeviceInfo.name = name;
	}

	public static float getInnerRadius() {
		return GradientRanges.innerRadius;
	}
	
	public static void setLabel(String label) {
		DeviceInfo.label = label;
	}

	public static void setBaseline(float b) {
		GradientRanges.baseline = b;
	}

	public static float getMiddleRadius() {
		return GradientRanges.middleRadius;
	}

	/**
	 * @param innerRadius
	 *            the innerRadius to set
	 */
	public static void setInnerRadius(float innerRadius) {
		GradientRanges.innerRadius = innerRadius;
	}

	public static float getOuterRadius() {
		return GradientRanges.outerRadius;
	}

	/**
	 * @param middleRadius
	 *            the middleRadius to set
	 */
	public static void setMiddleRadius(float middleRadius) {
		GradientRanges.middleRadius = middleRadius;
	}
	
	/**
	 * This is float division, so the defaults give 1 / 5 = 0.2, and an outer radius of 0 yields
	 * infinity rather than an exception (NaN if the inner radius is also 0).
	 */
	public static float getInnerRatio() {
		return getInnerRadius() / getOuterRadius();
	}

	/**
	 * @param outerRadius
	 *            the outerRadius to set
	 */
	public static void setOuterRadius(float outerRadius) {
		GradientRanges.outerRadius = outerRadius;
	}
	
	/**
	 * With the defaults this is 3 / 5 = 0.6; the same zero-divisor behaviour applies as for the
	 * inner ratio.
	 */
	public static float getMiddleRatio() {
		return getMiddleRadius() / getOuterRadius();
	}
	public static String getName() {
		return DeviceInfo.name;		
	}
	
	public static BluetoothDevice getDevice() {
		return DeviceInfo.device;		
	}
	
	public static String[] getDeviceList() {
		return deviceList;		
	}

	public static String getOnDemandKey() {
		return onDemandKey;
	}
	
	public static int getCallState() {
		return CallState.state;
	}
	
	public static int getSavedVolume() {
		return savedVolume;
	}
}
