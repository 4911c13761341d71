package com.solvano.telecominglibrary.extensions

import android.app.Activity
import android.view.WindowManager

/**
 * Hides the status bar for this activity's window.
 */
fun Activity.fullScreen() {
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
}
