package com.melteto.LargeDigitalClock;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one text path three times, rotated about a chosen center: a blurred glow, the main body,
 * and a lighter highlight on top.
 */
public class NeonView extends View {
    private static final boolean DBG = false;
    private static final String TAG = "NeonView";

    // padding of the character box relative to its shorter side
    private static final float BOX_DIVIDER = 10.0f;

    private static final int PAINT_FLAGS = 
        Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG;

    // drawing style (wire frame or solid)
    static final int NONE = 0;
    static final int OUTLINE = 1;
    static final int FILL = 2;

    // TextPaint for drawing the object
    TextPaint glowPaint; // aura surrounding the object
    TextPaint mainPaint; // main color and tone of the object
    TextPaint brightPaint; // the object being lit general
    BlurMaskFilter glowFilter;
    
    // measurements of the character box of the current font
    float textCharSize;
    RectF boxRectf0;
    RectF boxRectf;

    // contains the characters that prescribe the above text size
    String boxText;

    // the original shape of the Path
    // typeface/text: resets the Path
    // position/position and angle: updates the Path
    TextPaint textPaint;
    RectF textRectf0;
    Path textPath0;

    // the text path after transformation
    // actual char bounding rect that contains the above path
    Path textPath;
    RectF textRectf;
   
    // property of the view
    // typeface/text: reset size         position/position and angle: update
    float textSize;
    float spreadRatio; // percent/100
    float widthRatio; // percent/100
    float brightness; // 1 -> fully on, 0 -> fully off

    // what to draw
    int drawMode;
    boolean isDisplayed;

    // property of the drawn text
    // typeface/text: reset size         position/position and angle: update
    Typeface typeface;
    float textPosX, textPosY;
    float rotateCenterX, rotateCenterY;
    float textAngle;

    // the paint's drawing area
    // typeface/text/size/spread: recalculate paintRectf paintRect
    // position/angle: re-calculate clipRect
    Matrix matrix;
    RectF paintRectf;
    Rect paintRect;
    Rect clipRect;
    float glowSpread;

    // constructor 1
    public NeonView(Context context) {
        super(context);
        initView();
    }
    // constructor 2
    public NeonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    // constructor 3
    public NeonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Round joins keep stroked corners from spiking at wide outline widths.
     */
    private void initView(){
        glowPaint = new TextPaint();
        glowPaint.setFlags(PAINT_FLAGS);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        mainPaint = new TextPaint();
        mainPaint.setFlags(PAINT_FLAGS);
        mainPaint.setStrokeJoin(Paint.Join.ROUND);
        brightPaint = new TextPaint();
        brightPaint.setFlags(PAINT_FLAGS);
        brightPaint.setStrokeJoin(Paint.Join.ROUND);
        
        textRectf0 = new RectF();
        textRectf = new RectF();
        boxRectf0 = new RectF();
        boxRectf = new RectF();
        paintRectf = new RectF();
        paintRect = new Rect();
        clipRect = new Rect();
        
        textPath0 = new Path();
        textPath = new Path();
        matrix = new Matrix();
        textPaint = new TextPaint(); 
    }

    // ****************************************************************
    // *******************  interface to the Clock  *******************
    // ****************************************************************

    void setDisplayOption(boolean isDisplayed){
        this.isDisplayed = isDisplayed;
    }

    // update the view according to parameters
    // when text is removed, we want the graphics objects to be emptied,
    // but we don't want to lose the text size information.
    // we keep the textPos and Angle when the work is resumed to full content
    void setText(String text){
        // Blank or whitespace-only text empties the path and sets textCharSize to 0, which drops
        // strokes to their 1px minimum, but size, position and angle are kept.
        if(text != null && !text.trim().isEmpty()){
            // The path is built at the origin using textPaint as last set up by updateTextBox;
            // placement is done later by offsetting a copy.
            textPaint.getTextPath(text, 0, text.length(), 0, 0, textPath0);
            textPath0.close();
            textPath0.computeBounds(textRectf0, true);
            // Average width per character, spaces included: 300px across "12:34" gives 60.
            textCharSize = textRectf0.width() / text.length();
        }
        else {
            textPath0.reset();
            textRectf0.setEmpty();
            textCharSize = 0;
        }
        // Position comes before outline width, because the width update ends in
        // updatePaintClipRect, which reads textRectf.
        updateTextPosition(textPosX, textPosY);
        setOutlineWidth(widthRatio);
    }
    // set the pos & angle at which text is drawn
    void setTextPosition(float x, float y, float angle, float centerX, float centerY){
        textPosX = x;
        textPosY = y;
        textAngle = angle;
        rotateCenterX = centerX;
        rotateCenterY = centerY;
        updateTextPosition(textPosX, textPosY);
    }
    void moveTextBy(float x, float y){
        textPosX += x;
        textPosY += y;
        // The rotation center moves with the text so the rotation stays the same relative to it.
        rotateCenterX += x;
        rotateCenterY += y;
        updateTextPosition(textPosX, textPosY);
    }

    // update typeface/size which requires re-measuring the text layout
    void setTypeface(Typeface typeface){
        this.typeface = typeface;
        updateTextBox(boxText, typeface, textSize);
    }
    void setTextSize(float size){
        textSize = size;
        updateTextBox(boxText, typeface, textSize);
    }
    // create a text Paint with current text size and get the text bounding box
    // and to enable the caller to check it's setup
    RectF createTextBox(String text){
        // boxText is kept so that later typeface or size changes re-measure this text, not
        // whatever text is on display.
        boxText = text;
        return updateTextBox(text, typeface, textSize);
    }

    // update the view according to new typeface or text size
    // may be expensive operation (recalculate rect)
    private RectF updateTextBox(String text, Typeface typeface, float size){
        // Before createTextBox, setTypeface and setTextSize only store their values and return
        // here.
        if(text == null) return new RectF();

        textPaint.setFlags(PAINT_FLAGS);
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(size);
        textPaint.getTextPath(text, 0, text.length(), 0, 0, textPath0);
        textPath0.close();
        textPath0.computeBounds(textRectf0, true);
        textCharSize = textRectf0.width() / text.length();

        // The box is sized from the unplaced bounds first, because updateTextPosition copies
        // boxRectf0 into boxRectf.
        updateBoxRectf0(textRectf0);
        updateTextPosition(textPosX, textPosY); // update textRectf and boxRectf
        setOutlineWidth(widthRatio); // Paint's stroke width which also changes brightPaint
        // A copy, so the caller cannot alter the view's box.
        return new RectF(boxRectf0);
    }

    // move apparent position and angle of the instance
    private void updateTextPosition(float x, float y){
        // Always rebuilt from the unplaced path so offsets do not add up; rotation is applied
        // after this in updateTextPath.
        textPath.set(textPath0);
        textPath.offset(x, y);
        // textRectf stays unrotated; only clipRect takes the rotation into account.
        textRectf.set(textRectf0);
        textRectf.offset(x, y);

        updateBoxPosition();
        updatePaintClipRect(); // clipping rect
        updateTextPath(); // rotate & move
    }
    // expand the bounding box
    private void updateBoxRectf0(RectF rect){
        // Grows the box by a tenth of its shorter side: 400x100 gets 10px on each side and becomes
        // 420x120.
        float shortSide = Math.min(rect.width(), rect.height());
        float cornerWidth = shortSide / BOX_DIVIDER;
        boxRectf0.set(rect);
        boxRectf0.inset(-cornerWidth, -cornerWidth);
    }
    private void updateBoxPosition(){
        boxRectf.set(boxRectf0);
        boxRectf.offset(textPosX, textPosY);
    }
    // apply rotation to the path - need to be done when position is updated
    private void updateTextPath(){
        // Rotation is about rotateCenterX/Y, not about the text's own center.
        matrix.setRotate(textAngle, rotateCenterX, rotateCenterY);
        textPath.transform(matrix);
    }

    float getTextSize(){
        return textSize;
    }
    PointF getTextPosition(){
        return new PointF(textPosX, textPosY);
    }
    float getTextAngle(){
        return textAngle;
    }
    String getBoxText(){
        return boxText;
    }
    RectF getBoxRectf0(){
        return new RectF(boxRectf0);
    }
    RectF getBoxRectf(){
        return new RectF(boxRectf);
    }
    RectF getTextRectf(){
        return new RectF(textRectf);
    }
    Rect getClipRect(){
        // A hidden view reports an empty rect, so it adds nothing to the area to redraw.
        if(isDisplayed)
            return new Rect(clipRect);
        else
            return new Rect();
        
    }
    boolean isVisible(){
        // Non-short-circuit &, so all three checks always run; none has side effects.
        return isDisplayed & !textPath.isEmpty() & !textRectf.isEmpty();
    }

    // change the drawing style / mode
    void setDrawMode(int mode){
        drawMode = mode;
        // NONE leaves the paint styles as they were.
        switch(drawMode){
        case FILL:
            mainPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            brightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            break;
        case OUTLINE:
            mainPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setStyle(Paint.Style.STROKE);
            brightPaint.setStyle(Paint.Style.STROKE);
            break;
        default:
            break;
        }
        setOutlineWidth(widthRatio);
    }

    // setter of TextPaint cannot be called/implemented directly from outside the package
    // so we need to provide setters with parameters we want to set
    void setMainColor(int value){
        mainPaint.setColor(value);
        glowPaint.setColor(value);
        // need to reflect on possible settings change in brightPaint
        setBrightness(brightness);
    }
    // update ratio of the outline width to the font size
    // the width change means glow area, clipRect changes too
    void setOutlineWidth(float value){
        widthRatio = value; 
        // Half of ratio times character width: ratio 0.2 with 60px characters gives 6px, never
        // below 1px.
        float w = value * textCharSize/2;
        if(w < 1) w = 1;
        mainPaint.setStrokeWidth(w);
        // set width of bright paint according to the drawing mode
        if(drawMode == FILL) brightPaint.setStrokeWidth(.1f);
        else if(drawMode == OUTLINE) {
            w *= .6f;
            if(w < 1) w = 1;
            brightPaint.setStrokeWidth(w);
        }
        // everything else depends on the paint update
        setGlowSpread(spreadRatio); // triggers updatePaintClip
    }
    // glow is placed beneath the body of the letter
    // some areas are inside the main paint's stroke
    void setGlowSpread(float spread){
        spreadRatio = spread;

        // A spread of 0 removes the blur filter and narrows the glow stroke to 1px.
        if(spread == 0){
            glowPaint.setMaskFilter(null);
            glowPaint.setStrokeWidth(1);
            glowPaint.setAlpha(0);
            glowSpread = 0;
        }
        else {
            float w = mainPaint.getStrokeWidth();
            // Spread 0.5, characters 60px and stroke 6px give a blur of 16.5, a glow stroke of
            // 22.5 and glowSpread 22.5+33=55.5.
            float s = spread * (textCharSize+w)/2;
            w += s; //spread is added to width of the main paint
            if(w < 1) w = 1;
            if(s < 1) s = 1;
            glowFilter = new BlurMaskFilter(s, BlurMaskFilter.Blur.NORMAL);
            glowPaint.setMaskFilter(glowFilter);
            glowPaint.setStrokeWidth(w);
            // The full glow extent is the stroke plus the blur radius on both sides;
            // updatePaintClipRect reads it.
            glowSpread = w + s*2;
        }
        // glow alpha depends on the brightness and the mask filter
        setBrightness(brightness);
        updatePaintClipRect();
    }
    // make brightPaint and glow brighter, almost white
    void setBrightness(float value){
        brightness = value;
        if(value <= 0){
            brightPaint.setMaskFilter(null);
            brightPaint.setColor(mainPaint.getColor());
            if(glowPaint.getMaskFilter() != null)
                glowPaint.setAlpha(128);
        }
        else {
            // brightPaint has the same color as mainPaint but is lighter
            int c = mainPaint.getColor();
            float[] hsv = new float[3];
            Color.colorToHSV(c, hsv);
            // reduce saturation towards white as brightness grows
            hsv[1] *= 1-value; // 0->1: s=s*1; 1->0: s=0
            c = Color.HSVToColor(hsv);
            brightPaint.setColor(c);
            if(glowPaint.getMaskFilter() != null)
                glowPaint.setAlpha(128+(int)(value*128*.8f));
        }
    }

    // update the paint rect which is >= text bounds and related states
    private void updatePaintClipRect(){
        // Inflated by half the wider of the stroke or glow extent: glowSpread 55.5 adds about
        // 27.75px per side.
        float w = Math.max(mainPaint.getStrokeWidth(), glowSpread);
        paintRectf.set(textRectf);
        paintRectf.inset(-w/2, -w/2);
        paintRectf.roundOut(paintRect);
        // The rotated rect's axis-aligned bounds, rounded out to whole pixels, so the clip covers
        // the drawing at any angle.
        matrix.setRotate(textAngle, rotateCenterX, rotateCenterY);
        RectF rect = new RectF(paintRectf);
        matrix.mapRect(rect);
        rect.roundOut(clipRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: glow underneath, then the body, then the highlight on top.
        canvas.drawPath(textPath, glowPaint);
        canvas.drawPath(textPath, mainPaint);
        canvas.drawPath(textPath, brightPaint);
    }
}
