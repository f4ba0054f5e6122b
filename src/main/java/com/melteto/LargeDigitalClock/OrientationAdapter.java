/*
 * Feeds a spinner with orientation labels, each shown beside an icon taken from a typed array
 * resource at the same index. The icon is sized to a square matching the row's layout height, or a
 * dimension resource when the height is a size mode. The closed view centers its content, while
 * drop-down rows center it only vertically.
 */
package com.melteto.LargeDigitalClock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class OrientationAdapter extends ArrayAdapter<String> {
    private static final boolean DBG = false;
    private static final String TAG = "OrientationAdapter";

    private TypedArray iconArray;
    private int iconSize;

    OrientationAdapter(Context context, String[] items) {
        super(context, R.layout.support_simple_spinner_dropdown_item, items);
        setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        iconArray 
            = context.getResources().obtainTypedArray(R.array.orientationIcons);
        iconSize
            = context.getResources().getDimensionPixelSize(R.dimen.iconSize);
    }

    public View getView(int position, View convertView, ViewGroup parent){
        String item = getItem(position);
        Drawable icon = iconArray.getDrawable(position);

        TextView view = (TextView)super.getView(position, convertView, parent);
        int drawableSize = view.getLayoutParams().height;
        if(drawableSize < 0) drawableSize = iconSize;
        // setCompoundDrawables draws with the drawable's current bounds, so the bounds must be set
        // first or the icon may not show.
        icon.setBounds(0, 0, drawableSize, drawableSize);
        view.setText(item);
        view.setCompoundDrawables(icon, null, null, null);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent){
        String item = getItem(position);
        Drawable icon = iconArray.getDrawable(position);

        TextView view = (TextView)super.getDropDownView(position, convertView, parent);
        int drawableSize = view.getLayoutParams().height;
        // As in getView, a negative layout height is a size mode, so iconSize is used instead.
        if(drawableSize < 0) drawableSize = iconSize;
        icon.setBounds(0, 0, drawableSize, drawableSize);
        view.setText(item);
        view.setCompoundDrawables(icon, null, null, null);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }
}
