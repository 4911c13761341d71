/*
 * Names three store interactions for analytics; each value's action property returns a fixed event
 * string, such as click_free_trial for FreeTrial.
 */
package com.solvano.telecominglibrary.store.analytics

import com.solvano.telecominglibrary.analytics.TelecomingAction

enum class StoreAction : TelecomingAction {
    FreeTrial,
    SkipFreeTrial,
    Close;

    override val action: String
        get() {
            when (this) {
                FreeTrial -> return "click_free_trial"
                SkipFreeTrial -> return "click_skip_free_trial"
                Close -> return "close_payment_card"
            }
        }
}
