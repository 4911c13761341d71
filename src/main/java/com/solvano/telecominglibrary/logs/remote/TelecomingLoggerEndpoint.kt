/*
 * Lists the log severities, each carrying the lowercase path segment sent with events.
 */
package com.solvano.telecominglibrary.logs.remote

enum class TelecomingLoggerEndpoint(val value: String) {
    Info("info"),
    Warning("warning"),
    Error("error"),
    Critical("critical")
}
