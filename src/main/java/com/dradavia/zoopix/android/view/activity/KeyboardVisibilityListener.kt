/*
 * Hides the main activity's bottom bar when the soft keyboard opens and, after the keyboard
 * closes, shows it again about 100 ms later by sleeping on a background thread and switching back
 * to the UI thread.
 */
package com.dradavia.zoopix.android.view.activity

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class KeyboardVisibilityListener(val activity: MainActivity) : KeyboardVisibilityEventListener {
    override fun onVisibilityChanged(isOpen: Boolean) {
        if (isOpen) {
            activity.showBottomBar(false)
        } else {
            // When showNavBottom is false, the bar stays hidden after the keyboard closes.
            if (activity.showNavBottom) {
                activity.doAsync {
                    Thread.sleep(100)

                    uiThread {
                        activity.showBottomBar(true)
                    }
                }
            }
        }
    }
}
