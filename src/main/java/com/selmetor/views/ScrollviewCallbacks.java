package com.selmetor.views;

/**
 * Classes that wish to be notified of changes to the scrollview can implement this interface.
 */
public interface ScrollviewCallbacks {
    /**
     * Called when the scroll position of the scroll view has changed.
     */
    void onScrollChanged();
}
