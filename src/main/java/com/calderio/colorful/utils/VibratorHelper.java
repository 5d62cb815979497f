package com.calderio.colorful.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {

	/**
	 * 默认振动一次
	 * @param milliseconds 振动持续时间
	 */
	public static void Vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}

	/**
	 * 根据pattern进行有规则的振动
	 * @param pattern 自定义的振动模式
	 * @param repeat 是否循环振动  true-循环  false-不循环
	 */
	public static void Vibrate(Context context, long[] pattern, boolean repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, repeat ? 1 : -1);
	}

}
