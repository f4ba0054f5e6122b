/*
 * Static helpers for showing a combined toast and for logging memory use.
 */
package com.melteto.LargeDigitalClock;

import android.content.Context;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

final class Util {
    private static final boolean DBG = false;
    private static final String TAG = "Util";

    // combine error messages and display it in a toast
    static void ShowToastMessage(Context context, int[] resIds) {
        // check length and append newline if > 0
        int count = 0; String message = "";
        // Zero ids are skipped, and a newline goes before every message but the first; for example
        // ids a, 0, b give a's text, a newline, then b's text, and all zeros show no toast.
        for(int i=0; i<resIds.length; i++){
            if(resIds[i] == 0) continue;
            if(count++ > 0) message += "\n";
            message += context.getString(resIds[i]);
        }
        if(!message.isEmpty())
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    static void ShowMemory(){
        Log.i(TAG, "native heap: "+ Debug.getNativeHeapAllocatedSize() 
                + " / "+Debug.getNativeHeapSize());
        // totalMemory is the heap the runtime holds now, not the most it may take; maxMemory,
        // logged last, is that limit, and used is total minus free.
        long available = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long used = available - free;
        Log.i(TAG, "runtime mem " + available + "(t) - "+ free + "(f) = "+ used
                + " / "+Runtime.getRuntime().maxMemory()); 
    }
}
