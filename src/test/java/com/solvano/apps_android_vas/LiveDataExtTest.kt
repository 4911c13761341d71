/*
 * Tests zip2 and zip3 by feeding the shared sources a and b and collecting each combined value in
 * out. JUnit builds a new instance per test, so the sources and the list start empty every time.
 */
package com.solvano.apps_android_vas

import androidx.lifecycle.MutableLiveData
import com.solvano.apps_android_vas.common.extensions.zip2
import com.solvano.apps_android_vas.common.extensions.zip3
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveDataExtTest {
    private val a = MutableLiveData<String?>()
    private val b = MutableLiveData<Int?>()
    private val out = mutableListOf<String>()

    @Test
    fun zip2PairsRoundsWithLatestValuesAndWaitsOutNulls() {
        zip2(a, b) { x, y -> "$x$y" }.observeForever { out += it }
        // zip2 emits only once both sources have delivered, and it uses the latest value of a, so
        // "a" never appears.
        a.value = "a"; a.value = "b"; b.value = 1
        assertEquals(listOf("b1"), out)
        b.value = 2
        a.value = null
        // The change of b to 2 alone emits nothing, and a null value of a is waited out.
        assertEquals(listOf("b1"), out)
        a.value = "c"
        assertEquals(listOf("b1", "c2"), out)
    }

    @Test
    fun zip3EmitsOnEveryChangeOnceAllDeliveredAndWaitsOutNulls() {
        val c = MutableLiveData<Boolean?>()
        zip3(a, b, c) { x, y, z -> "$x$y$z" }.observeForever { out += it }
        // zip3 emits nothing while c is null. Once all three hold values, each change emits, but a
        // change made while any value is null does not.
        a.value = "a"; b.value = 1; c.value = null
        assertEquals(emptyList<String>(), out)
        c.value = true
        b.value = 2
        a.value = null
        c.value = false
        assertEquals(listOf("a1true", "a2true"), out)
        a.value = "b"
        assertEquals(listOf("a1true", "a2true", "b2false"), out)
    }
}
