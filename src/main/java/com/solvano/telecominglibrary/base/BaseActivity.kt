package com.solvano.telecominglibrary.base

import androidx.appcompat.app.AppCompatActivity

/**
 * Common parent of the app's and the library's activities.
 */
open class BaseActivity : AppCompatActivity()
