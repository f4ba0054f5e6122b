/*
 * Feeds a spinner with date-format patterns, showing each one as the given date formatted by that
 * pattern rather than as the pattern text. Every row uses one typeface and one size ratio, both
 * fixed in the constructor from the font id, so a different font needs a new adapter. One
 * SimpleDateFormat is shared by all rows, and each call reapplies its row's pattern just before
 * formatting.
 */
package com.melteto.LargeDigitalClock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

class FormatAdapter extends ArrayAdapter<String> {
    private static final boolean DBG = false;
    private static final String TAG = "FormatAdapter";

    private Typeface typeface;
    private int sizeNumerator;
    private int sizeDenominator;
    private int fontHeight;

    int formatId;
    int fontId;
    private Date date;
    private SimpleDateFormat sdf;

    FormatAdapter(Context context, String[] items, int fontId, Date date) {
        super(context, R.layout.support_simple_spinner_dropdown_item, items);
        setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        final Resources res = context.getResources();
        int[] fontSizes = res.getIntArray(R.array.fontSizes);
        fontHeight = res.getDimensionPixelSize(R.dimen.fontHeight);
        
        this.fontId = fontId;
        typeface = Clock.GetTypeface(context, fontId, false, false);
        // The font's size pair sits at 2*fontId and 2*fontId+1 of the same array the font list
        // uses, and text is scaled as sizeNumerator*viewHeight/sizeDenominator.
        sizeNumerator = fontSizes[2*fontId];
        sizeDenominator = fontSizes[2*fontId + 1];

        this.date = date;
        sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
    }

    public View getView(int position, View convertView, ViewGroup parent){
        // applyPattern replaces the shared formatter's pattern, so it must run right before
        // format; a malformed pattern throws IllegalArgumentException.
        sdf.applyPattern(getItem(position));
        String item = sdf.format(date);

        TextView view = (TextView)super.getView(position, convertView, parent);
        int viewHeight = view.getLayoutParams().height;
        // Same fallback as the font list: a negative layout height is a size mode, so fontHeight
        // stands in.
        if(viewHeight < 0) viewHeight = fontHeight;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                sizeNumerator*viewHeight/sizeDenominator);
        view.setHeight(viewHeight);
        view.setText(item);
        view.setTypeface(typeface);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent){
        sdf.applyPattern(getItem(position));
        String item = sdf.format(date);

        TextView view = (TextView)super.getDropDownView(position, convertView, parent);
        int viewHeight = view.getLayoutParams().height;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                sizeNumerator*viewHeight/sizeDenominator);
        view.setText(item);
        view.setTypeface(typeface);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
