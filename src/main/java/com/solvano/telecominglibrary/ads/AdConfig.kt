/*
 * Base type for ad settings; each provider casts it to its own subclass.
 */
package com.solvano.telecominglibrary.ads

open class AdConfig()
