/*
 * A dialog that shows a ColorPickerView above an alpha SeekBar taken from dialog_color. The bar
 * writes alpha into the picker. When the picker's confirm button fires OnColorSelected, the chosen
 * ARGB colour goes to the caller's listener and the dialog closes. Drags inside the picker are not
 * passed on.
 */
package com.melteto.LargeDigitalClock;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.SeekBar;

/**
 * Color picker dialog
 * Requires ColorPickerView.java and dialog_color.xml
 *
 */
class ColorPickerDialog extends AlertDialog {

    interface OnColorClickListener {
        void onColorClick(int v);
    }

    ColorPickerDialog(Context context, OnColorClickListener listener) {
        super(context);
        colorClickListener = listener;
    }

    ColorPickerDialog(Context context, int themeResId, OnColorClickListener listener) {
        super(context, themeResId);
        colorClickListener = listener;
    }

    /**
     * Must be non-null, since it is called without a check.
     */
    private OnColorClickListener colorClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color);
        ColorPickerView colorPickerView = findViewById(R.id.colorPickerView);
        colorPickerView.setOnColorListener(selectColor);
        SeekBar colorAlphaBar = findViewById(R.id.colorAlphaBar);
        colorAlphaBar.setOnSeekBarChangeListener(selectAlpha);
    }

    /**
     * Finds its views in the content set by onCreate, so call it only after the dialog has been
     * created. If the progress value changes, setting it also runs selectAlpha, which writes the
     * bar's rounded alpha back into the picker.
     */
    void setPickColor(int pickColor) {
        ColorPickerView colorPickerView = findViewById(R.id.colorPickerView);
        colorPickerView.setSelectColor(pickColor);
        SeekBar colorAlphaBar = findViewById(R.id.colorAlphaBar);
        int max = colorAlphaBar.getMax();
        // The bar is inverted, so progress 0 means opaque. With max 100 and alpha 128: 128*100/255
        // = 50.2, which rounds to 50, so progress is 100 - 50 = 50.
        colorAlphaBar.setProgress(max - (int)((float)Color.alpha(pickColor) * max / 255 + 0.5f));
    }

    private ColorPickerView.OnColorListener selectColor = new ColorPickerView.OnColorListener() {
        @Override
        public void OnColorSelected(int color) {
            colorClickListener.onColorClick(color);
            dismiss();
        }

        @Override
        public void OnColorPicked(int color) {}
    };


    private SeekBar.OnSeekBarChangeListener selectAlpha = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ColorPickerView colorPickerView = findViewById(R.id.colorPickerView);
            int max = seekBar.getMax();
            // This reverses setPickColor's mapping with rounding. With max 100 and progress 50:
            // 50*255/100 = 127.5, which rounds to alpha 128.
            int alpha = (int)((float)(max - progress) * 255 / max + 0.5f);
            colorPickerView.setSelectAlpha(alpha);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
}
