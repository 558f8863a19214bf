/*
 * A horizontal scroll view whose only addition is a hook: after each scroll change it calls the
 * one registered callback, passing no offsets, so a callback that needs the position reads it from
 * the view.
 */
package com.selmetor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its {@link ScrollviewCallbacks} whenever it scrolls.
 */
public class HorizontalObservableScrollView extends HorizontalScrollView {

    private ScrollviewCallbacks callbacks;

    public HorizontalObservableScrollView(Context context) {
        super(context);
    }

    public HorizontalObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallbacks(ScrollviewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no callback set, scrolling works as usual and nothing is told; setting null removes
        // a callback.
        if (callbacks != null) {
            callbacks.onScrollChanged();
        }
    }
}
