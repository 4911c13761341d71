package com.solvano.telecominglibrary.domains

/**
 * Base URLs of the events and real-time servers, set through the JVM system properties
 * events.url and realtime.url.
 */
object Domains {
    val eventsDomain: String get() = System.getProperty("events.url", "https://events.example/")
    val realTimeDomain: String get() = System.getProperty("realtime.url", "https://realtime.example/")
}
