/*
 * Shared mutable package and version values, blank or zero until assigned.
 */
package com.solvano.telecominglibrary.store.constants

class StoreConstants {
    
    companion object {
        var PACKAGE_ID: String = ""
        var VERSION_NAME: String = ""
        var VERSION_CODE: Int = 0
    }
}
