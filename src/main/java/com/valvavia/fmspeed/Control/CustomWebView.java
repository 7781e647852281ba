/*
 * A WebView that passes its scroll position to a single listener. It does this from
 * onOverScrolled, after the base class has handled the call. Registering a new listener replaces
 * the old one, and null stops the callbacks.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    /**
     * Only one listener is held. It is null until setOnScrollChangedListener is called.
     */
    IWebViewScrollChanged mIWebViewScrollChanged = null;
    public interface IWebViewScrollChanged
    {
        public void onScrolled(int scrollX, int scrollY);
    }

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // Forward the same position values this callback received.
        if(mIWebViewScrollChanged != null)
        {
            mIWebViewScrollChanged.onScrolled(scrollX, scrollY);
        }
    }

    public void setOnScrollChangedListener(IWebViewScrollChanged onScrollChangedListener)
    {
        mIWebViewScrollChanged = onScrollChangedListener;
    }
}
