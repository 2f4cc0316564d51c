/*
 * Turns off the shift animation of a BottomNavigationView by setting the menu view's private
 * mShiftingMode field through reflection, then clears shifting on each item and reapplies its
 * checked state.
 */
package com.dradavia.zoopix.android.view

import android.annotation.SuppressLint
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

object BottomNavigationViewHelper {
    @SuppressLint("RestrictedApi")
    fun disableShiftMode(view: BottomNavigationView) {

        // Expects the first child of the navigation view to be its menu view; the cast throws
        // otherwise.
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
            // Access is opened only for the write and closed again straight after it.
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            shiftingMode.isAccessible = false
            for (i in 0..menuView.childCount - 1) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setShifting(false)
                // set once again checked value, so view will be updated
                val itemData = item.itemData
                item.setChecked(itemData.isChecked)
            }
        } catch (e: NoSuchFieldException) {
            // Failures are only printed to standard output, and the menu is left as it was.
            print("BNVHelper Unable to get shift mode field")
        } catch (e: IllegalAccessException) {
            print("BNVHelper Unable to change value of shift mode")
        }

    }
}
