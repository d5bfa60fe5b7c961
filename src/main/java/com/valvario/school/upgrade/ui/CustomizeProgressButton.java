/*
 * A text button that draws a download-progress bar behind its own text. A grey rounded track and a
 * dark-blue rounded fill are painted first, then the text on top. updateProgress sets the fill
 * width and the label, and resetView switches to a plain style. The corner radius is half the
 * height given in the layout XML. onSizeChanged sizes both rectangles from the view width.
 */
package com.valvario.school.upgrade.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.valvario.school.R;

public class CustomizeProgressButton extends AppCompatTextView {

    private Paint mBackgroundPaint, mForegroundPaint ,mInitBgPaint;
    private RectF mRectFBackground =new RectF();

    private RectF mRectFForeground =new RectF();
    private int mInitBackgroundColor;
    /*控件圆角*/
    private int mRoundRectCorner;
    private int mViewWidth;
    /*完成字符串*/
    private String mCompleteText = "下载成功";
    private boolean mDisplayProgressStyle = true;

    public CustomizeProgressButton(Context context) {
        this(context, null);
    }

    public CustomizeProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomizeProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);

    }

    /**
     * 更新进度
     * @param progress
     */
    public void updateProgress(int progress) {
        // The fill starts at one full corner diameter so its rounded ends keep their shape; with
        // width 300 and radius 20, progress 50 gives 40 + 260 × 0.5 = 170. The width is 0 until
        // onSizeChanged runs.
        mRectFForeground.right = mRoundRectCorner *2+ (float) ((mViewWidth - mRoundRectCorner *2)*(progress*0.01));
        if (progress == 100) {
            setText(mCompleteText);
        } else {
            setText(progress+"%");
        }
        // Any progress update brings the progress style back after resetView.
        mDisplayProgressStyle = true;
        invalidate();
    }

    /**
     * 恢复控件展示样式
     */
    public void resetView() {
        mDisplayProgressStyle = false;
        invalidate();
    }

    /**
     * 初始化画笔、圆角、颜色
     * @param attributeSet
     */
    private void init(AttributeSet attributeSet) {
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(Color.parseColor("#e5e5e5"));

        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.CustomizeProgressButton);

        mInitBackgroundColor = typedArray.getColor(R.styleable.CustomizeProgressButton_cpb_initBackgroundColor, Color.WHITE);
        // The height is read from the layout_height attribute, not from the measured size, so that
        // attribute must be present in the XML.
        int viewHeight = typedArray.getLayoutDimension(R.styleable.CustomizeProgressButton_android_layout_height, "android:layout_height");
        typedArray.recycle();

        mRoundRectCorner = viewHeight / 2;

        mForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mForegroundPaint.setColor(Color.parseColor("#0D2474"));

        mInitBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInitBgPaint.setColor(mInitBackgroundColor);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.mViewWidth = w;
        mRectFBackground = new RectF(0, 0, w, h);
        // Each size change starts the fill again at one radius wide, so the fill shows no progress
        // until the next updateProgress.
        mRectFForeground = new RectF(0, 0, mRoundRectCorner, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDisplayProgressStyle) {
            canvas.drawRoundRect(mRectFBackground, mRoundRectCorner, mRoundRectCorner, mBackgroundPaint);
            canvas.drawRoundRect(mRectFForeground, mRoundRectCorner, mRoundRectCorner, mForegroundPaint);
        } else {
            // The default white background is skipped and nothing is drawn behind the text.
            if (mInitBackgroundColor != Color.WHITE) {
                canvas.drawRoundRect(mRectFBackground, mRoundRectCorner, mRoundRectCorner, mInitBgPaint);
            }
        }
        // The text is drawn last so it sits above the shapes.
        super.onDraw(canvas);
    }

    /**
     * 自定义完成字符串
     * @param completeText
     */
    public void setCompleteText(String completeText) {
        // The new text is only shown at the next updateProgress(100).
        this.mCompleteText = completeText;
    }

}
