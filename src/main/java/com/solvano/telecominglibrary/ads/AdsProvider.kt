/*
 * Selects which backend AdsManager builds its provider for.
 */
package com.solvano.telecominglibrary.ads

enum class AdsProvider {
    Unity, Google
}
