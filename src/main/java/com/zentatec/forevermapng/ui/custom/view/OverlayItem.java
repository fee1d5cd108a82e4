package com.zentatec.forevermapng.ui.custom.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.activity.OnboardAddressSearchActivity;
import com.zentatec.forevermapng.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.StringUtils;

/**
 * A map popup with a left icon, a separator, up to two text lines and a right icon. The box is
 * drawn above a triangle whose tip marks the item's point.
 */
public class OverlayItem extends View {
    /**
     * element box width
     */
    private float boxWidth;

    /**
     * element box height
     */
    private static float boxHeight;

    /**
     * element name text paint
     */
    private Paint nameTextPaint;

    /**
     * element street text paint
     */
    private Paint streetTextPaint;

    /**
     * inner box paint
     */
    private Paint boxInnerPaint;

    /**
     * box border paint
     */
    private Paint boxBorderPaint;

    /**
     * triangle inner paint
     */
    private Paint triangleInnerPaint;

    /**
     * for separator paint
     */
    private Paint separatorPaint;

    /**
     * for actual drawing
     */
    private Path path;

    /**
     * Width of the display.
     */
    private int screenWidth;

    /**
     * The rectangle that represents this popup's bounds.
     */
    private RectF boundRect;

    /**
     * The text of the name line
     */
    private String[] nameText;

    /**
     * The text of the street line
     */
    private String[] streetText;

    /**
     * The width of the name text.
     */
    private float nameTextWidth;

    /**
     * The width of the street text.
     */
    private float streetTextWidth;

    /**
     * If the view was inflated.
     */
    private boolean isInflated;

    /**
     * The x coordinate of this popup, within the canvas.
     */
    private float x;

    /**
     * The y coordinate of this popup, within the canvas.
     */
    private float y;

    /**
     * context the view runs in
     * @{link Context}
     */
    private Context context;

    /**
     * left image to draw
     */
    private Bitmap leftImage;

    /**
     * drawable resource id for the left image
     */
    private int leftImageId;

    /**
     * right image
     */
    private Bitmap rightImage;

    /**
     * margin between the popup and the images
     */
    private static float imageMargin;

    /**
     * margin between the popup lines of text
     */
    private float marginForText;

    /**
     * type of the device by screen size: 1 - normal, 2 - small, 3 - xlarge, 4 - large
     */
    private int deviceType;

    /**
     * text size for the name line
     */
    private int textSizeNameLarge;

    /**
     * text size for the street line
     */
    private int textSizeStreetLarge;

    /**
     * delta x added to the initial position
     */
    private double addToXCoordinate;

    /**
     * padding between the popup's borders and the separator
     */
    private int padding;

    /**
     * @param context
     *            The current context.
     * @param attrs
     *            The view attributes.
     */

    public OverlayItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {

        // Size classes map to 1 normal, 2 small, 3 xlarge and 4 large. Any other class leaves
        // deviceType at 0, so both text sizes and the padding stay 0.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            deviceType = 1;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            deviceType = 2;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            deviceType = 3;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            deviceType = 4;
        }
        nameTextPaint = new Paint();
        nameTextPaint.setColor(Color.WHITE);
        nameTextPaint.setAntiAlias(true);
        nameTextPaint.setTextAlign(Align.LEFT);
        nameTextPaint.setTypeface(((ForeverMapApplication) context.getApplicationContext()).getTypeFace());

        streetTextPaint = new Paint();
        streetTextPaint.setColor(Color.WHITE);
        streetTextPaint.setAntiAlias(true);
        streetTextPaint.setTextAlign(Align.LEFT);

        streetTextPaint.setTypeface(((ForeverMapApplication) context.getApplicationContext()).getTypeFace());
        switch (deviceType){
            case 1:
                textSizeNameLarge = (int) ForeverMapUtils.dipToPix(20, context);
                textSizeStreetLarge = (int) ForeverMapUtils.dipToPix(16, context);
                break;
            case 2:
                textSizeNameLarge = (int) ForeverMapUtils.dipToPix(18, context);
                textSizeStreetLarge = (int) ForeverMapUtils.dipToPix(14, context);
                break;
            case 3:
                textSizeNameLarge = (int) ForeverMapUtils.dipToPix(23, context);
                textSizeStreetLarge = (int) ForeverMapUtils.dipToPix(19, context);
                break;
            case 4 :
                textSizeNameLarge = (int) ForeverMapUtils.dipToPix(22, context);
                textSizeStreetLarge = (int) ForeverMapUtils.dipToPix(18, context);
                break;

        }

        streetTextPaint.setTextSize(textSizeStreetLarge);
        nameTextPaint.setTextSize(textSizeNameLarge);

        boxInnerPaint = new Paint();
        // The RGB stays black and the alpha is then raised to 200, giving a translucent dark fill.
        boxInnerPaint.setARGB(0, 0, 0, 0);
        boxInnerPaint.setAlpha(200);
        boxInnerPaint.setAntiAlias(true);

        boxBorderPaint = new Paint();
        boxBorderPaint.setARGB(255, 16, 16, 15);
        boxBorderPaint.setAntiAlias(true);

        boxBorderPaint.setStyle(Style.STROKE);
        boxBorderPaint.setStrokeWidth(2f);

        triangleInnerPaint = new Paint();
        // This matches the border color, so the pointer reads as part of the outline.
        triangleInnerPaint.setARGB(255, 16, 16, 15);
        triangleInnerPaint.setAntiAlias(true);


        separatorPaint = new Paint();
        separatorPaint.setARGB(255, 16, 16, 15);
        separatorPaint.setAntiAlias(true);
        separatorPaint.setStyle(Style.STROKE);
        separatorPaint.setStrokeWidth(2f);

        boundRect = new RectF();
        path = new Path();
        path.setFillType(FillType.EVEN_ODD);

        switch (deviceType){
            case 1:
            case 4:
                padding = 6;
                break;
            case 2:
                // Small and xlarge screens use a 1 px separator instead of 2 px.
                separatorPaint.setStrokeWidth(1f);
                padding = 4;
                break;
            case 3:
                separatorPaint.setStrokeWidth(1f);
                padding = 8;
                break;
        }
    }

    /**
     * Draws this view in the given canvas.
     *
     * @param canvas
     *            the canvas where the view will be drawn
     */
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        // addToXCoordinate moves only the box. The triangle tip stays at x, so the pointer keeps
        // marking the item.
        float x1 = x + (float) addToXCoordinate;
        // The box bottom sits 10 px above the anchor point. The pointer triangle below spans y-11
        // to y, so its base overlaps the border by 1 px.
        float y1 = y - 10 - boxHeight;
        float x2 = x + (float) addToXCoordinate + boxWidth;
        float y2 = y - 10;
        boundRect.set(x1, y1, x2, y2);
        canvas.drawRoundRect(boundRect, 10, 10, boxInnerPaint);
        canvas.drawRoundRect(boundRect, 10, 10, boxBorderPaint);

        path.reset();
        path.moveTo(x, y);
        path.lineTo(x + 10, y - 11);
        path.lineTo(x - 10, y - 11);
        path.lineTo(x, y);
        path.close();

        canvas.drawPath(path, triangleInnerPaint);

        path.reset();
        // The separator sits 1 px left of the gap between the left image and the text, and is
        // inset by padding at the top and bottom.
        path.moveTo(x1 + leftImage.getWidth() + imageMargin * 2 - 1, y1 + padding);
        path.lineTo(x1 + leftImage.getWidth() + imageMargin * 2 - 1, y2 - padding);
        path.close();

        canvas.drawPath(path, separatorPaint);
        // The left image is centered vertically in the box. Both text lines start one image margin
        // past the separator gap. When doWrapping leaves a second element, only the first element
        // is drawn, followed by "...".
        canvas.drawBitmap(leftImage, x1 + imageMargin, y2 - boxHeight / 2 - leftImage.getHeight() / 2, null);
        //draw the name line, with "..." if it was wrapped
        if (nameText != null)
            if (streetTextWidth != 0) {
                //street text present: name goes on the upper line

                if (nameText.length > 1 && nameText[1] != null)
                    canvas.drawText(nameText[0] + "...", x1 + leftImage.getWidth() + imageMargin * 3, y1 - nameTextPaint.ascent() + marginForText, nameTextPaint);
                else
                    canvas.drawText(nameText[0], x1 + leftImage.getWidth() + imageMargin * 3, y1 - nameTextPaint.ascent() + marginForText, nameTextPaint);

            } else {
                //no street text: name is centered vertically
                if (nameText.length > 1 && nameText[1] != null)
                    canvas.drawText(nameText[0] + "...", x1 + leftImage.getWidth() + imageMargin * 3, y1 + boxHeight / 2 + nameTextPaint.getFontSpacing() / 4, nameTextPaint);
                else
                    canvas.drawText(nameText[0], x1 + leftImage.getWidth() + imageMargin * 3, y1 + boxHeight / 2 + nameTextPaint.getFontSpacing() / 4, nameTextPaint);

            }

        //display the first line of the street
        if (streetTextWidth != 0) {
            //display the street below the name line
            if (nameTextWidth != 0) {
                // The street baseline falls one name-line font spacing below the name's top gap.
                // Its ascent is added as a positive value because ascent() is negative.
                if (streetText.length > 1 && streetText[1] != null)
                    canvas.drawText(streetText[0] + "...", x1 + leftImage.getWidth() + imageMargin * 3, y1 + marginForText + nameTextPaint.getFontSpacing() + Math.abs(streetTextPaint.ascent()), streetTextPaint);
                else
                    canvas.drawText(streetText[0], x1 + leftImage.getWidth() + imageMargin * 3, y1 + marginForText + nameTextPaint.getFontSpacing() + Math.abs(streetTextPaint.ascent()), streetTextPaint);
            }
            else {
                //no name text: street is centered vertically
                if (streetText.length > 1 && streetText[1] != null)
                    canvas.drawText(streetText[0] + "...", x1 + leftImage.getWidth() + imageMargin * 3, y1 + boxHeight / 2 + streetTextPaint.getFontSpacing() / 4, streetTextPaint);
                else
                    canvas.drawText(streetText[0], x1 + leftImage.getWidth() + imageMargin * 3, y1 + boxHeight / 2 + streetTextPaint.getFontSpacing() / 4, streetTextPaint);
            }

        }


        canvas.drawBitmap(rightImage, x2 - rightImage.getWidth() - imageMargin, y2 - boxHeight / 2 - rightImage.getHeight() / 2, null);

    }

    /**
     * Depends on setPopUpImages and setScreenWidth having run first. The image widths and the 5%
     * screen margin come from them.
     */
    public void setText(String nameString, String streetString) {
        nameText = new String[]{nameString};
        streetText = new String[]{streetString};
        int leftImageWidth = leftImage.getWidth();
        int rightImageWidth = rightImage.getWidth();
        int screenMargin = screenWidth * 5 / 100;
        nameTextWidth = nameTextPaint.measureText(nameText[0], 0, nameText[0].length());
        streetTextWidth = streetTextPaint.measureText(streetText[0], 0, streetText[0].length());

        boolean setBoxWidthByName = false;
        // If both widths are equal, this stays false and the street line decides the width. The
        // wider line sets boxWidth unless that line has already forced the maximum width.
        if (nameTextWidth > streetTextWidth) {
            setBoxWidthByName = true;
        }

        // Five image margins are reserved across the box: one before the left image, one before
        // the separator, one after it, one before the right image and one after it. When the text
        // cannot fit inside screenWidth minus 5%, the box takes that full width and the text is
        // wrapped. For example, a screen 1080 wide gives a maximum width of 1026.
        if (nameTextWidth + leftImageWidth + rightImageWidth + imageMargin * 5 > (screenWidth - screenMargin)) {
            boxWidth = screenWidth - screenMargin;
            // Wrapping width is the box width minus both images and the five margins.
            nameText = StringUtils.doWrapping(nameText, boxWidth - leftImageWidth - rightImageWidth - imageMargin * 5, nameTextPaint);
        } else {
            if (setBoxWidthByName) {
                boxWidth = nameTextPaint.measureText(nameText[0]) + leftImageWidth + rightImageWidth + imageMargin * 5;
            }

        }
        // This check runs after the name check, so an overlong street can still widen the box to
        // the maximum.
        if (streetTextWidth + leftImageWidth + rightImageWidth + imageMargin * 5 > (screenWidth - screenMargin)) {
            boxWidth = screenWidth - screenMargin;
            streetText = StringUtils.doWrapping(streetText, boxWidth - leftImageWidth - rightImageWidth - imageMargin * 5, streetTextPaint);
        } else {
            if (!setBoxWidthByName) {
                boxWidth = streetTextPaint.measureText(streetText[0]) + leftImageWidth + rightImageWidth + imageMargin * 5;
            }

        }

        requestLayout();
        invalidate();
    }

    /**
     * @param newX
     *            The x value of the item the popup will point to.
     * @param newY
     *            The y value of the item the popup will point to.
     */
    public void setScreenCoordinates(final float newX, final float newY, boolean clicked) {
        // The anchor is lifted 15 dp above the item. When clicked, it is lifted a further 10 dp,
        // or 5 dp in the onboarding list case. For example, at density 2 a click gives newY - 50.
        float density = context.getResources().getDisplayMetrics().density;
        final float adj = 15 * density;
        float yPosit = 0;
        if (clicked) {
            if (GenericListAdapter.isOnBoardActivity && OnboardAddressSearchActivity.comeFromList) {
                yPosit = newY - (5 * density + adj);
            } else {
                yPosit = newY - (10 * density + adj);
            }
        } else {
            yPosit = newY - adj;
        }
        x = newX;
        y = yPosit;
        requestLayout();
        invalidate();
    }

    /**
     * Sets the screen width, in pixels.
     *
     * @param newScreenWidth
     *            The screen width, in pixels.
     */
    public void setScreenWidth(final int newScreenWidth) {
        screenWidth = newScreenWidth;
    }

    /**
     * Set the inflation flag.
     *
     * @param inflated
     *            If this view is inflated.
     */
    public void setInflated(final boolean inflated) {
        isInflated = inflated;
    }

    /**
     * Gets the inflation flag.
     *
     * @return If the view has been inflated.
     */
    public boolean isInflated() {
        return isInflated;
    }

    /**
     * Get the bounding rectangle for this view.
     *
     * @return The bounding rectangle for this view.
     */
    public RectF getBounds() {
        return boundRect;
    }

    public float getBoxWidth() {
        return boxWidth;
    }

    public float getBoxHeight() {
        // The extra 11 covers the pointer triangle drawn below the box.
        return boxHeight + 11;
    }

    public boolean fitsTheScreen() {
        // This assumes the box is centered on x and requires a strict gap of at least one pixel on
        // each side of the screen.
        float x1 = x - boxWidth / 2;
        if (x1 > 0 && (x1 + boxWidth < screenWidth)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the route or pin icon pair and derives box height and text margins from the left
     * image.
     */
    public void setPopUpImages(boolean route) {
        if (route) {
            // The route popup's left icon depends on isGoogleDevice. New bitmaps are decoded on
            // every call.
            if (!ForeverMapUtils.isGoogleDevice()) {
                leftImageId = R.drawable.button_quickroute;
            }else{
                leftImageId = R.drawable.icon_menu_navigate;
            }
            rightImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_map_popup_arrow);
        } else {
            leftImageId = R.drawable.icon_210_popup_pin;
            rightImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_map_popup_check);
        }
        leftImage = BitmapFactory.decodeResource(context.getResources(), leftImageId);
        imageMargin = ForeverMapUtils.dipToPix(8, context);

        // boxHeight and imageMargin are static, so every popup shares the values set by the most
        // recent call here. Call this before setText and draw, because both read leftImage,
        // rightImage and these margins.
        boxHeight = leftImage.getHeight() + imageMargin * 2;
        // Spare vertical space is split into three equal gaps: above the name, between the lines
        // and below the street. For example, with a 64 px image and a 16 px margin, boxHeight is
        // 96; with font spacings of 30 and 24, each gap is (96 - 54) / 3 = 14.
        marginForText = (boxHeight - nameTextPaint.getFontSpacing() - streetTextPaint.getFontSpacing()) / 3;
    }

    public int getLeftImageId() {
        return leftImageId;
    }

    public static boolean isPopupClicked(OverlayItem mapPopup, float x, float y) {
        float myX1;
        float myX2;
        float myY1;
        float myY2;
        if (mapPopup.isInflated() && mapPopup.getBounds() != null) {

            myX1 = mapPopup.getBounds().left;
            myY1 = mapPopup.getBounds().top;
            myX2 = mapPopup.getBounds().right;
            myY2 = mapPopup.getBounds().bottom;
            // The left edge is exclusive and the other edges are inclusive. The bounds are the
            // ones set by the most recent draw.
            if (x > myX1 && x <= myX2 && y >= myY1 && y <= myY2) {
                return true;
            }
        }
        return false;
    }
    public static boolean isNavigationClicked(OverlayItem mapPopup, float x, float y) {
        float myX1;
        float myX2;
        float myY1;
        float myY2;
        if (mapPopup.isInflated() && mapPopup.getBounds() != null) {
            myX1 = mapPopup.getBounds().left;
            myY1 = mapPopup.getBounds().top;
            // The navigation hit area is a square at the popup's left edge, as wide as the static
            // boxHeight. It uses the bounds from the last draw.
            myX2 = mapPopup.getBounds().left + boxHeight;
            myY2 = mapPopup.getBounds().bottom;
            if (x > myX1 && x <= myX2 && y >= myY1 && y <= myY2) {
                return true;
            }
        }
        return false;
    }

    public void setAddToXCoordinate(double addToXCoordinate) {
        this.addToXCoordinate = addToXCoordinate;
    }
}
