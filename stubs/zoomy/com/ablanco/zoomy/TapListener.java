/*
 * Stands in for zoomy's TapListener (com.ablanco.zoomy): a single tap on a zoomable view.
 */
package com.ablanco.zoomy;

import android.view.View;

public interface TapListener {
    void onTap(View v);
}
