/*
 * Combines LiveData sources into one through a MediatorLiveData that keeps each source's latest
 * value and a count of its emissions.
 */
package com.solvano.apps_android_vas.common.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

fun <T1, T2, R> zip2(
    src1: LiveData<T1>,
    src2: LiveData<T2>,
    zipper: (T1, T2) -> R
): LiveData<R> {
    val mediator = MediatorLiveData<R>()
    var cnt1: Int = 0
    var cnt2: Int = 0
    var n1: T1? = null
    var n2: T2? = null

    // Emits only when both sources have delivered since the last emit and both values are
    // non-null, then resets the counters. Example: src1 emits twice, then src2 once, giving one
    // emission that uses src1's second value.
    fun update() {
        if (cnt1 > 0 && cnt2 > 0 && n1 != null && n2 != null) {
            mediator.value = zipper(n1!!, n2!!)
            cnt1 = 0
            cnt2 = 0
        }
    }
    mediator.addSource(src1) { n1 = it; ++cnt1; update() }
    mediator.addSource(src2) { n2 = it; ++cnt2; update() }

    return mediator
}

fun <T1, T2, T3, R> zip3(
    src1: LiveData<T1>,
    src2: LiveData<T2>,
    src3: LiveData<T3>,
    zipper: (T1, T2, T3) -> R
): LiveData<R> {
    val mediator = MediatorLiveData<R>()
    var cnt1: Int = 0
    var cnt2: Int = 0
    var cnt3: Int = 0
    var n1: T1? = null
    var n2: T2? = null
    var n3: T3? = null

    // Unlike zip2, the counters are kept after emitting
    fun update() {
        // Once every source has emitted a non-null value, each further emission from any source
        // recomputes the result.
        if (cnt1 > 0 && cnt2 > 0 && cnt3 > 0 && n1 != null && n2 != null && n3 != null) {
            mediator.value = zipper(n1!!, n2!!, n3!!)
        }
    }
    mediator.addSource(src1) { n1 = it; ++cnt1; update() }
    mediator.addSource(src2) { n2 = it; ++cnt2; update() }
    mediator.addSource(src3) { n3 = it; ++cnt3; update() }

    return mediator
}
