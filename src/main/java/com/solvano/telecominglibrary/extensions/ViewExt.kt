/*
 * Shorthand that sets a view's visibility to VISIBLE.
 */
package com.solvano.telecominglibrary.extensions

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}
