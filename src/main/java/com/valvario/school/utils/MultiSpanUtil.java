/*
 * A builder that records text parts, each with an optional color and click listener; into then
 * applies them as spans over the full text. Each setter changes the part appended last, so append
 * must come first. A setter called before any append fails in lastPart, because get(-1) throws.
 */
package com.valvario.school.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 给一段文字中的若干片段设置颜色、点击事件：
 * create(全文).append(片段).setTextColor(..).setSpanClickListener(..).into(textView)
 * append 之后的设置作用于该片段在全文中第一次出现的位置。
 */
public class MultiSpanUtil {

    private final String mText;
    private final List<Part> mParts = new ArrayList<>();

    private MultiSpanUtil(String text) {
        mText = text;
    }

    public static MultiSpanUtil create(String text) {
        return new MultiSpanUtil(text);
    }

    public MultiSpanUtil append(String part) {
        mParts.add(new Part(part));
        return this;
    }

    public MultiSpanUtil setTextColor(int color) {
        Part part = lastPart();
        part.color = color;
        part.hasColor = true;
        return this;
    }

    public MultiSpanUtil setTextColorFromRes(int colorResId) {
        return setTextColor(UIHelper.getColor(colorResId));
    }

    public MultiSpanUtil setSpanClickListener(View.OnClickListener listener) {
        lastPart().clickListener = listener;
        return this;
    }

    public void into(TextView textView) {
        SpannableString spannable = new SpannableString(mText);
        boolean clickable = false;
        for (final Part part : mParts) {
            // indexOf finds only the first occurrence, so a part that appears twice is styled
            // once. For example, "policy" in "privacy policy and user policy" gets start 8 and end
            // 14.
            int start = mText.indexOf(part.text);
            // 全文中没有该片段则不设置样式
            if (start < 0) {
                continue;
            }
            int end = start + part.text.length();
            if (part.clickListener != null) {
                clickable = true;
                // A ClickableSpan draws its part in the link color with an underline by default.
                // updateDrawState keeps the underline from the super call and puts the part's own
                // color over the link color.
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        part.clickListener.onClick(widget);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        if (part.hasColor) {
                            ds.setColor(part.color);
                        }
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (part.hasColor) {
                // A part with no listener gets only a color span; a part with neither a color nor
                // a listener gets no span.
                spannable.setSpan(new ForegroundColorSpan(part.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannable);
        // 点击片段需要 LinkMovementMethod 才能响应
        if (clickable) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private Part lastPart() {
        return mParts.get(mParts.size() - 1);
    }

    /**
     * One appended part and its settings; hasColor separates a color that was never set from a
     * color whose value is 0.
     */
    private static class Part {
        final String text;
        int color;
        boolean hasColor;
        View.OnClickListener clickListener;

        Part(String text) {
            this.text = text;
        }
    }
}
