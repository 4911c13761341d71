package com.solvano.apps_android_vas.scenes.home

import android.webkit.ValueCallback

internal object EmptyJsResultCallbackAlt : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }
}
