/*
 * The vertical twin of HorizontalObservableScrollView: each scroll change, after the base class
 * has handled it, calls the single registered callback with no offsets, so the callback reads
 * getScrollY() itself.
 */
package com.selmetor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its {@link ScrollviewCallbacks} whenever it scrolls.
 */
public class VerticalObservableScrollView extends ScrollView {

    private ScrollviewCallbacks callbacks;

    public VerticalObservableScrollView(Context context) {
        super(context);
    }

    public VerticalObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one callback is held; a later call replaces the earlier one, and null turns the hook
     * off.
     */
    public void setCallbacks(ScrollviewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            callbacks.onScrollChanged();
        }
    }
}
