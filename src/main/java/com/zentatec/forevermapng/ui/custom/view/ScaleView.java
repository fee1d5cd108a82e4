package com.zentatec.forevermapng.ui.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * View displaying the map scale
 */
public class ScaleView extends View {

    /**
     * Scale tile pixels
     */
    public static final float pixScale = 150f;

    /**
     * Distance text size in scale tile
     */
    private static final float pixTextSize = 13f;

    /**
     * Store the DIP scale
     */
    private int dipScale;

    /**
     * Store the text size in DIP
     */
    private float dipTextSize;

    /**
     * Paint for the distance text inside scale tile
     */
    private Paint distanceTextPaint;

    /**
     * Black paint to draw inside and around scale tile
     */
    private Paint blackPaint;

    /**
     * White paint to draw inside scale tile
     */
    private Paint whitePaint;

    /**
     * Store the scale length text
     */
    private String distanceText;

    /**
     * Length of the segmented part of the scale
     */
    private float scaleSize;

    /**
     * Class constructor specifying the object context and attributes
     *
     * @param context the context
     * @param attrs   the attributes of the XML tag that is inflating the view
     */
    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dipScale = (int) (pixScale * context.getResources().getDisplayMetrics().density + 0.5);
        dipTextSize = (float) (pixTextSize * context.getResources().getDisplayMetrics().density + 0.5);
        init();
    }

    /**
     * Initialize the scale view
     */
    private void init() {
        distanceTextPaint = new Paint();
        distanceTextPaint.setColor(Color.BLACK);
        distanceTextPaint.setTextSize(dipTextSize);
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Style.FILL);
        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Determine view width
     *
     * @param measureSpec available width determined by the parent layout
     * @return view width
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = dipScale;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Determine view height
     *
     * @param measureSpec available height determined by the parent layout
     * @return view height
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int mAscent = (int) distanceTextPaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // the text stands on the 15 px of the bar drawn below it
            result = (int) (-mAscent + distanceTextPaint.descent()) + 15 + getPaddingTop()
                    + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Sets the scale length text and redraws the scale
     *
     * @param text the scale length text
     */
    public void setDistanceText(String text) {
        distanceText = text;
        requestLayout();
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (distanceText != null) {
            canvas.drawLine(0, getHeight() - 5, dipScale, getHeight() - 5, blackPaint);
            canvas.drawLine(0, getHeight() - 5, 0, getHeight() - 15, blackPaint);
            canvas.drawLine(dipScale, getHeight() - 15, dipScale, getHeight() - 5, blackPaint);
            float segWidth = scaleSize / 4;
            float segHeight = getHeight() - 13;
            float segPosY = getHeight() - 5;
            canvas.drawRect(dipScale - scaleSize, segHeight, dipScale - scaleSize + segWidth, segPosY, whitePaint);
            canvas.drawLine(dipScale - scaleSize, segHeight, dipScale - scaleSize + segWidth, segHeight, blackPaint);
            canvas.drawLine(dipScale - scaleSize, segHeight, dipScale - scaleSize, segPosY, blackPaint);
            canvas.drawRect(dipScale - scaleSize + segWidth, segHeight, dipScale - scaleSize + 2 * segWidth, segPosY, blackPaint);
            canvas.drawRect(dipScale - scaleSize + 2 * segWidth, segHeight, dipScale - scaleSize + 3 * segWidth, segPosY, whitePaint);
            canvas.drawLine(dipScale - scaleSize + 2 * segWidth, segHeight, dipScale - scaleSize + 3 * segWidth, segHeight, blackPaint);
            canvas.drawRect(dipScale - scaleSize + 3 * segWidth, segHeight, dipScale, segPosY, blackPaint);
            canvas.drawText(distanceText, dipScale - distanceTextPaint.measureText(distanceText, 0, distanceText.length()) - 2, segHeight - 2, distanceTextPaint);
        }
    }

    public void setScaleSize(float scaleSize) {
        this.scaleSize = scaleSize;
    }
}
