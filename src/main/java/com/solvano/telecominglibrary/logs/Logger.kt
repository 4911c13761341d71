/*
 * Gives a static log entry point that discards every message passed to it.
 */
package com.solvano.telecominglibrary.logs

class Logger {

    companion object {
        // Intentionally a no-op.
        fun log(message: String) {
        }
    }
}
