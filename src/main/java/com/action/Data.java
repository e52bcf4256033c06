/*
 * Static storage shared between classes: Main writes the focal length into jiaoju and the distance
 * into shuipingju, which MyView reads while drawing.
 */
package com.action;

public class Data {
	private static float jiaoju=0f;
	private static double shuipingju=0;
	public static float getJiaoju() {
		return jiaoju;
	}
	public static void setJiaoju(float jiaoju) {
		Data.jiaoju = jiaoju;
	}
	public static double getShuipingju() {
		return shuipingju;
	}
	public static void setShuipingju(double shuipingju) {
		Data.shuipingju = shuipingju;
	}
}
