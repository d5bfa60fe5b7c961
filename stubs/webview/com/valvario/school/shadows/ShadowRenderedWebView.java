/*
 * Stand-in for the web renderer behind android.webkit.WebView (Chromium cannot run on the JVM). Under
 * Robolectric's own WebView shadow a page measures 0x0 and capturePicture() returns null; with this
 * shadow (registered in robolectric.properties) a loaded page gets a size and a picture of that size.
 *
 * The page is laid out at the view's width (the display's width while the view has none) and is one
 * display tall, unless the page's own size is set with setContentSize. The renderer draws no page
 * content: the picture is the page's background (white unless a background colour was set).
 */
package com.valvario.school.shadows;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {

    private boolean loaded;
    private int contentWidth;
    private int contentHeight;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loaded = true;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        loaded = true;
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        loaded = true;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        loaded = true;
    }

    /** The loaded page's own size in pixels, as its content would lay out. */
    public void setContentSize(int widthPx, int heightPx) {
        contentWidth = widthPx;
        contentHeight = heightPx;
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.resolveSize(pageWidth(), widthMeasureSpec);
        int height = View.resolveSize(pageHeight(), heightMeasureSpec);
        ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }

    /** Content height in CSS pixels. */
    @Implementation
    protected int getContentHeight() {
        // Without setContentSize the page is one display tall, so a 1920 px display at density 3.0
        // gives 640 whatever the page holds, unlike a real WebView, which reports its laid-out
        // content.
        return (int) (pageHeight() / getScale());
    }

    @Implementation
    protected float getScale() {
        return metrics().density;
    }

    @Implementation
    protected Picture capturePicture() {
        int width = pageWidth();
        int height = pageHeight();
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        int background = getBackgroundColor();
        canvas.drawColor(background == 0 ? Color.WHITE : background);
        picture.endRecording();
        return picture;
    }

    private int pageWidth() {
        if (!loaded) {
            return 0;
        }
        if (contentWidth > 0) {
            return contentWidth;
        }
        int viewWidth = realView.getWidth();
        return viewWidth > 0 ? viewWidth : metrics().widthPixels;
    }

    private int pageHeight() {
        if (!loaded) {
            return 0;
        }
        return contentHeight > 0 ? contentHeight : metrics().heightPixels;
    }

    private DisplayMetrics metrics() {
        return realView.getResources().getDisplayMetrics();
    }
}
