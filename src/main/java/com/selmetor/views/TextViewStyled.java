package com.selmetor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the app's text face, the Merriweather-Light font from the assets (the same
 * font SelmetorTypefaceSpan sets on titles).
 */
public class TextViewStyled extends TextView {

	private static final String FONT_PATH = "fonts/Merriweather-Light.ttf";

	/**
	 * Loaded once and shared, since every styled label uses the same face.
	 */
	private static Typeface typeface;

	public TextViewStyled(Context context) {
		super(context);
		applyTypeface(context);
	}

	public TextViewStyled(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface(context);
	}

	public TextViewStyled(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeface(context);
	}

	private void applyTypeface(Context context) {
		// Layout previews skip the asset load and keep the default face.
		if (isInEditMode()) return;
		// Created by the first styled view and reused by every later one, across all contexts.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
		}
		setTypeface(typeface);
	}
}
