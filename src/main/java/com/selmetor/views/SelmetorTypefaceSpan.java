package com.selmetor.views;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that draws its text with a typeface loaded from the app's assets, e.g. for action bar titles.
 */
public class SelmetorTypefaceSpan extends MetricAffectingSpan {

	private final Typeface typeface;

	public SelmetorTypefaceSpan(AssetManager assets, String fontPath) {
		// Loaded once per span; createFromAsset throws if the font file is not in the assets.
		this.typeface = Typeface.createFromAsset(assets, fontPath);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		// The face is set for measuring as well as drawing, so text widths match the drawn glyphs.
		apply(p);
	}

	private void apply(Paint paint) {
		paint.setTypeface(typeface);
	}
}
