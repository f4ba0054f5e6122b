/*
 * Feeds a spinner with font names, drawing each name in the typeface for its own position so the
 * list previews the fonts. The closed view and the drop-down rows both reuse the stock one-line
 * layout. They then scale the text to the row height using a per-font pair of numbers read once in
 * the constructor.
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

class FontAdapter extends ArrayAdapter<String> {
    private static final boolean DBG = false;
    private static final String TAG = "FontAdapter";

    private int[] fontSizes;
    private int fontHeight;

    private Context context;
    int fontId;

    FontAdapter(Context context, String[] items, int fontId) {
        super(context, R.layout.support_simple_spinner_dropdown_item, items);
        setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        this.fontId = fontId;
        this.context = context;
        final Resources res = context.getResources();
        // Holds two ints per font, a size and a reference height, so entries 2*position and
        // 2*position+1 belong to one item; the array needs twice as many entries as there are
        // items.
        fontSizes = res.getIntArray(R.array.fontSizes);
        fontHeight = res.getDimensionPixelSize(R.dimen.fontHeight);
    }

    public View getView(int position, View convertView, ViewGroup parent){
        String item = getItem(position);
        int fontSize = fontSizes[2*position];
        int heightSize = fontSizes[2*position + 1];
        Typeface typeface = Clock.GetTypeface(context, position, false, false);

        TextView view = (TextView)super.getView(position, convertView, parent);
        int viewHeight = view.getLayoutParams().height;
        // A negative layout height is a size mode such as wrap content, not pixels, so the
        // fontHeight dimension is used instead.
        if(viewHeight < 0) viewHeight = fontHeight;
        // Text size is fontSize*viewHeight/heightSize in integer pixels; for example 80, 48 and
        // 100 give 3840/100 = 38 px, truncated.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                fontSize*viewHeight/heightSize);
        view.setHeight(viewHeight);
        view.setText(item);
        view.setTypeface(typeface);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent){
        String item = getItem(position);
        int fontSize = fontSizes[2*position];
        int heightSize = fontSizes[2*position + 1];
        Typeface typeface = Clock.GetTypeface(context, position, false, false);

        TextView view = (TextView)super.getDropDownView(position, convertView, parent);
        int viewHeight = view.getLayoutParams().height;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                fontSize*viewHeight/heightSize);
        view.setText(item);
        view.setTypeface(typeface);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
