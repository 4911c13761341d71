/*
 * Names the two store screens for analytics; Store reports the scene string FreeTrial and Card
 * reports payment_card.
 */
package com.solvano.telecominglibrary.store.analytics

import com.solvano.telecominglibrary.analytics.TelecomingScene

enum class StoreScene : TelecomingScene {
    Store,
    Card;

    override val scene: String
        get() = when (this) {
            Store ->
                "FreeTrial"
            Card ->
                "payment_card"
        }
}
