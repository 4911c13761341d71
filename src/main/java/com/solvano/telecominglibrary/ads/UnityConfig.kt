/*
 * Ad settings subclass holding one nullable game identifier.
 */
package com.solvano.telecominglibrary.ads

class UnityConfig(val game: String?) : AdConfig()
