/*
 * An empty ViewModel with no state or behaviour of its own.
 */
package com.solvano.apps_android_vas.scenes.home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel()
