/*
 * Draws an ARGB colour picker: a hue ring, a saturation/value square inside it, and a confirm
 * button above them whose fill shows the current colour over a checkerboard. The colour is held in
 * two fields kept in step, the ARGB int selectColor and the array selectHSV, and touches update
 * both through PickColor. The listener hears OnColorSelected when a press starts and ends on the
 * button, and OnColorPicked when a press that began in the ring or square is released. Geometry is
 * worked out lazily on the first draw after each size change, and the touch code reuses it.
 */
package com.melteto.LargeDigitalClock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ARGB Color Picker of Hue Color Ring and Saturation/Value Color Rectangle
 *
 */
@SuppressWarnings("WeakerAccess")
public class ColorPickerView extends View {
    /**
     * Preferred size in dp, turned into pixels in InitColorPicker. Their ratio, 400/320 = 1.25, is
     * the height-to-width shape that both measuring and drawing aim for.
     */
    private static final int MAX_WIDTH = 320;
    private static final int MAX_HEIGHT = 400;

    private static final float ASPECT_RATIO = (float)MAX_HEIGHT / MAX_WIDTH;

    private static final float PI = (float)StrictMath.PI;

    private static final float SV_BORDER_WIDTH = 0.5f;
    private static final int BUTTON_BMP_WIDTH = 16;
    private static final int BUTTON_BORDER_WIDTH = 1;

    private static final boolean DBG = BuildConfig.DEBUG & false;
    private static final String TAG = "ColorPickerView";

    public ColorPickerView(Context context) {
        super(context);
        InitColorPicker();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitColorPicker();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        InitColorPicker();
    }

    /**
     * The current colour with alpha. selectHSV holds its hue, saturation and value but no alpha,
     * so alpha lives only here. Both start at 0, which is transparent black.
     */
    int selectColor;
    float[] selectHSV;

    int getSelectColor() {
        return selectColor;
    }

    void setSelectColor(int color) {
        selectColor = color;
        Color.colorToHSV(selectColor, selectHSV);
        invalidate();
    }

    /**
     * Expects alpha from 0 to 255. It replaces the top byte and keeps the RGB part, so alpha 128
     * gives 0x80 followed by the old RGB.
     */
    void setSelectAlpha(int alpha) {
        selectColor = (alpha << 24) + (selectColor & 0xFFFFFF);
        invalidate();
    }

    int maxViewWidth;
    int maxViewHeight;

    private void InitColorPicker() {
        float density = getResources().getDisplayMetrics().density;

        // For example, at density 2 this allows up to 640 by 800 pixels.
        maxViewWidth = (int)Math.ceil(density * MAX_WIDTH);
        maxViewHeight = (int)Math.ceil(density * MAX_HEIGHT);

        selectHSV = new float[3];
        Color.colorToHSV(selectColor, selectHSV);

        float minDimension = density * BUTTON_BORDER_WIDTH;
        if (minDimension < 1)
            minDimension = 1;

        btnRectf = new RectF();

        btnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        btnPaint.setStyle(Paint.Style.FILL);

        btnBkgndPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        btnBkgndPaint.setStyle(Paint.Style.FILL);
        btnBkgndPaint.setColor(Color.WHITE);

        // The tile side is rounded to whole pixels and then made even so it splits into equal
        // quarters; at density 1.3 this gives 21 and then 20.
        int bmpWidth = (int)(density * BUTTON_BMP_WIDTH + 0.5f);
        bmpWidth = bmpWidth / 2 * 2;
        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpWidth, Bitmap.Config.ALPHA_8);
        Rect rc = new Rect(0, 0, bmpWidth / 2, bmpWidth / 2);
        Paint p = new Paint();
        // Two diagonal quarters get alpha 68 and the other two stay empty, so the repeating shader
        // draws a faint checkerboard under the button colour and any transparency shows.
        p.setAlpha(68);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(rc, p);
        rc.offset(bmpWidth / 2, bmpWidth / 2);
        canvas.drawRect(rc, p);
        BitmapShader bsh = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        btnTilePaint = new Paint();
        btnTilePaint.setStyle(Paint.Style.FILL);
        btnTilePaint.setShader(bsh);

        btnBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        btnBorderPaint.setStyle(Paint.Style.STROKE);
        btnBorderPaint.setStrokeWidth(minDimension);
        btnBorderPaint.setColor(Color.WHITE);

        btnTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        btnTickPaint.setStyle(Paint.Style.FILL);
        btnTickPaint.setTextAlign(Paint.Align.CENTER);

        ringRectf = new RectF();

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Centred at 0,0 because drawing first moves the canvas origin to the wheel centre. The
        // colours run from red back to red so the ring closes without a seam, and PickColor maps
        // angles through the same array.
        ringPaint.setShader(new SweepGradient(0, 0, sweepColors, null));
        ringPaint.setStyle(Paint.Style.STROKE);

        minDimension = density * SV_BORDER_WIDTH;
        if (minDimension < 1) minDimension = 1;

        svRectf = new RectF();

        svPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        svPaint.setStyle(Paint.Style.FILL);

        svBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        svBorderPaint.setStyle(Paint.Style.STROKE);
        svBorderPaint.setStrokeWidth(minDimension);
        svBorderPaint.setColor(Color.WHITE);

        svCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        svCirclePaint.setStyle(Paint.Style.STROKE);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean wExact = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean hExact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;

        int width = MeasureLength(widthMeasureSpec, maxViewWidth);
        int height = MeasureLength(heightMeasureSpec, maxViewHeight);
        // Only a dimension the parent did not fix is shrunk toward the 1.25 ratio. For example, at
        // density 2 with an exact width of 1000 and a height of at most 2000, the height becomes
        // 800. The width is exact, so the ratio stays 0.8 and onDraw sizes the wheel from the
        // height.
        float aspectRatio = (float)height / width;
        if (aspectRatio > ASPECT_RATIO && !hExact) {
            height = (int)(width * ASPECT_RATIO);
        } else if (aspectRatio < ASPECT_RATIO && !wExact) {
            width = (int)(height / ASPECT_RATIO);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY uses the given size, AT_MOST uses the smaller of that size and the preferred
     * maximum, and UNSPECIFIED uses the maximum.
     */
    private static int MeasureLength(int measureSpec, int max) {
        int length;

        int measureMode = MeasureSpec.getMode(measureSpec);
        int measureLength = MeasureSpec.getSize(measureSpec);
        if (measureMode == MeasureSpec.EXACTLY) {
            length = measureLength;
        } else if (measureMode == MeasureSpec.AT_MOST) {
            length = Math.min(max, measureLength);
        } else {
            length = max;
        }
        return length;
    }

    /**
     * A value of 0 marks the geometry fields below as stale: onSizeChanged resets it and onDraw
     * recomputes them. The touch code reads these fields, so touches that arrive before the first
     * draw see zero sizes.
     */
    float wheelRadius = 0;
    float wheelCenterX, wheelCenterY;

    float btnRadius;
    float ringRadius, ringWidth;
    float svRadius, svSize;

    // Button paints
    RectF btnRectf;
    Paint btnBkgndPaint, btnPaint, btnTilePaint, btnBorderPaint, btnTickPaint;
    boolean downInButton, inButton;

    RectF ringRectf, svRectf;
    Paint ringPaint, svCirclePaint, svBorderPaint, svPaint;
    boolean downInRing, inRing, downInCircle, inCircle;

    private static final int[] sweepColors = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    LinearGradient valShader, satShader;
    ComposeShader svShader;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        wheelRadius = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Geometry is computed on the first draw after each size change, while wheelRadius is 0.
        // At 320x400 this gives radius 160, ring width 40, square half-size 80, and button radius
        // 30.
        if (wheelRadius == 0) {
            int w = getWidth();
            int h = getHeight();
            if (h >= w * ASPECT_RATIO)
                wheelRadius = w / 2.0f;
            else
                wheelRadius = h / ASPECT_RATIO / 2.0f;
            // The ring's outer edge sits at wheelRadius because the stroke is centred on
            // ringRadius. The square's half-side is half the radius, so its corners, at about
            // 0.71R, stay inside the ring's inner edge at 0.75R.
            btnRadius = wheelRadius * 3 / 16;
            ringWidth = wheelRadius / 4;
            ringRadius = wheelRadius - ringWidth / 2.0f;
            svSize = wheelRadius / 2.0f;
            svRadius = svSize / 10.0f;

            wheelCenterX = w / 2.0f;
            // The wheel is pushed down by a quarter radius to leave room for the button. At
            // 320x400 the centre is at y 240, the ring's top at 80, and the button spans 5 to 65.
            wheelCenterY = h / 2.0f + wheelRadius * 1 / 4;

            ringRectf.set(-ringRadius, -ringRadius, ringRadius, ringRadius);
            svRectf.set(-svSize, -svSize, svSize, svSize);
            btnRectf.set(-(svSize + ringWidth), -btnRadius, svSize + ringWidth, btnRadius);

            ringPaint.setStrokeWidth(ringWidth);
            btnTickPaint.setTextSize(btnRadius);
            svCirclePaint.setStrokeWidth(svRadius / 3.0f);
            // A vertical white-to-black gradient that depends only on size; the hue gradient below
            // is rebuilt on every draw.
            valShader = new LinearGradient(svSize, -svSize, svSize, svSize, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        }

        canvas.translate(wheelCenterX, wheelCenterY);
        canvas.drawOval(ringRectf, ringPaint);

        float[] pickHSV = new float[]{selectHSV[0], 1.0f, 1.0f};
        int pureColor = Color.HSVToColor(pickHSV);

        satShader = new LinearGradient(-svSize, svSize, svSize, svSize, Color.WHITE, pureColor, Shader.TileMode.CLAMP);
        // Multiplying the two gradients makes the top-left corner white, the top-right the pure
        // hue, and the whole bottom edge black.
        svShader = new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY);
        svPaint.setShader(svShader);

        // Saturation runs left to right and value runs bottom to top. With svSize 80, s 0.75 and v
        // 0.75 give x 40 and y -40.
        float x = svRectf.left + selectHSV[1] * svRectf.width();
        float y = svRectf.bottom - selectHSV[2] * svRectf.height();
        int color = (selectHSV[2] > 0.5f) ? Color.BLACK : Color.WHITE;
        svCirclePaint.setColor(color);

        canvas.drawRect(svRectf, svPaint);
        canvas.drawRect(svRectf, svBorderPaint);
        canvas.drawCircle(x, y, svRadius, svCirclePaint);

        // The tick is also black when the colour is mostly transparent, because the white base and
        // checkerboard then show through.
        color = (selectHSV[2] > 0.5f || Color.alpha(selectColor) < 128) ? Color.BLACK : Color.WHITE;
        btnTickPaint.setColor(color);
        btnPaint.setColor(selectColor);

        // Moves the origin to the button's centre. onTouchEvent repeats this same offset, so the
        // two must stay in agreement.
        canvas.translate(0, -(wheelRadius + btnRadius * 3 / 2));

        // Layers, in order: white base, checkerboard, selected colour blended by its alpha, then
        // border.
        canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnBkgndPaint);
        canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnTilePaint);
        canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnPaint);
        canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnBorderPaint);
        canvas.drawText("\u2714", 0, btnRadius / 3, btnTickPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean hasPicked = false, doSelect = false, doPick = false;
        float x, y;

        x = event.getX() - wheelCenterX;
        // Button-local coordinates, using the same offset as onDraw.
        y = event.getY() - (wheelCenterY - wheelRadius - btnRadius * 3 / 2);
        inButton = btnRectf.contains(x, y);
        
        x = event.getX() - wheelCenterX;
        y = event.getY() - wheelCenterY;
        float r = (float)Math.hypot(x, y);

        // inRing covers everything outside the square up to the outer edge, including the gap
        // between the square and the ring. inCircle covers everything inside the ring's inner
        // edge. Both are true in that gap.
        inRing = !svRectf.contains(x, y) & (r <= wheelRadius);
        inCircle = r <= (wheelRadius - ringWidth);     // Allow in ring

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downInButton = inButton;
                downInRing = inRing;
                downInCircle = inCircle;
                hasPicked = PickColor(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                hasPicked = PickColor(x, y);
                break;

            case MotionEvent.ACTION_UP:
                // Selection needs both the press and the release on the button. A pick is reported
                // for any press that began in the ring or inside it.
                doSelect = downInButton & inButton;
                doPick = downInRing | downInCircle;
                // Runs before the flags are cleared, so the release point still counts as a pick.
                hasPicked = PickColor(x, y);
                downInButton = inButton = false;
                downInRing = inRing = false;
                downInCircle = inCircle = false;
                break;
        }

        // A press on the button is always outside the wheel, so PickColor returns false for it and
        // the else branch can fire the selection.
        if (hasPicked)
            invalidate();
        else if (doSelect && colorListener != null)
            colorListener.OnColorSelected(selectColor);
        if (doPick && colorListener != null)
            colorListener.OnColorPicked(selectColor);

        // True only while a press that began on a target is under way. Returning false stops the
        // rest of that gesture from arriving, and after ACTION_UP all flags are cleared, so the
        // result is false.
        return downInButton | downInRing | downInCircle;
    }

    private boolean PickColor(float x, float y) {

        boolean rt = false;
        float s, v, h;

        // The square wins whenever the press began inside the ring's inner edge, including the
        // gap, and it keeps picking anywhere within the wheel. Values are clamped to 0..1, so
        // dragging past the square pins the marker to its edge.
        if ((inRing | inCircle) && downInCircle) {        // Allow picking in ring
            s = (x - svRectf.left) / svRectf.width();
            if (s < 0) {
                selectHSV[1] = 0.0f;
            } else if (s > 1) {
                selectHSV[1] = 1.0f;
            } else {
                selectHSV[1] = s;
            }
            v = (svRectf.bottom - y) / svRectf.height();
            if (v < 0) {
                selectHSV[2] = 0;
            } else if (v > 1) {
                selectHSV[2] = 1;
            } else {
                selectHSV[2] = v;
            }
            selectColor = Color.HSVToColor(Color.alpha(selectColor), selectHSV);
            rt = true;
        } else if (inRing && downInRing) {
            // In screen coordinates, atan2 grows clockwise from the positive x axis, just as the
            // sweep gradient does. Dividing by 2π and wrapping negative values gives a result from
            // 0 to 1.
            h = (float)Math.atan2(y, x) / (PI * 2);
            if (h < 0)
                h += 1;
            // Straight below the centre, h is 0.25. That falls halfway between yellow and green
            // and gives about (128, 255, 0), a hue near 90 degrees.
            int color = InterpColor(sweepColors, h);
            float[] pickHSV = new float[3];
            Color.colorToHSV(color, pickHSV);
            selectHSV[0] = pickHSV[0];
            // A saturation or value of zero would hide the new hue, so it is raised to 1.
            if (selectHSV[1] == 0.0f) selectHSV[1] = 1.0f;
            if (selectHSV[2] == 0.0f) selectHSV[2] = 1.0f;
            selectColor = Color.HSVToColor(Color.alpha(selectColor), selectHSV);
            rt = true;
        }
        return rt;
    }

    private static int InterpColor(int colors[], float unit) {
        if (unit <= 0)
            return colors[0];
        if (unit >= 1)
            return colors[colors.length - 1];
        // The position is scaled over the six gaps between the seven colours: the integer part
        // picks the pair and the fraction sets the blend.
        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = Ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = Ave(Color.red(c0), Color.red(c1), p);
        int g = Ave(Color.green(c0), Color.green(c1), p);
        int b = Ave(Color.blue(c0), Color.blue(c1), p);
        return Color.argb(a, r, g, b);
    }

    private static int Ave(int s, int d, float p) {
        // A linear blend rounded to the nearest integer: p 0 gives s and p 1 gives d.
        return s + Math.round(p * (d - s));
    }

    /**
     * OnColorSelected fires on a completed tap of the button, and OnColorPicked when a press that
     * began in the ring or square is released; both pass the current ARGB colour.
     */
    public interface OnColorListener {
        void OnColorSelected(int v);
        void OnColorPicked(int v);
    }

    OnColorListener colorListener;

    void setOnColorListener(OnColorListener listener) {
        colorListener = listener;
    }
}
