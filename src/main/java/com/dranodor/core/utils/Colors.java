/*
 * Shared color constants as ARGB ints; the hex ones carry alpha FF and Color.rgb also gives full
 * alpha, so every color is opaque.
 */
package com.dranodor.core.utils;

import android.graphics.Color;

public class Colors {
	// all colors here
	public static final int COLOR_GREEN = Color.rgb(0, 80, 0);
	public static final int COLOR_RED = 0xFFFF0000;
	public static final int COLOR_YELLOW = 0xFFFFFF00;
	public static final int COLOR_LIME = 0xFF00FF00;
	public static final int COLOR_ORANGE = Color.rgb(255, 165, 0);
}
