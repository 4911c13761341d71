/*
 * Implements StoreRepository by answering from JSON fixtures in the app's assets, read through the
 * injected Context, rather than from a server. Each check method reads its asset with
 * readAssetText, decodes it with kotlinx.serialization and calls the callback directly on the
 * calling thread. A missing or unreadable asset becomes a failure Result. checkInit instead
 * replies with a fixed InitialResponse, setFirebaseToken always reports true, and cancelRequest
 * does nothing, since every call here has already finished before it returns.
 */
package com.solvano.telecominglibrary.store.repository

import android.content.Context
import com.solvano.telecominglibrary.store.models.CheckCodeResponse
import com.solvano.telecominglibrary.store.models.InitialResponse
import com.solvano.telecominglibrary.store.models.InitialResponseData
import com.solvano.telecominglibrary.store.models.SubscriptionResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Mock client, which returns example serialized Json data.
 *  This is valid for testing.
 */
class StoreMockClient(private val context: Context): StoreRepository {

    /**
     * Each asset name serves one method: INIT_FILENAME checkInit, SUB_FILENAME checkSub,
     * SUB_CODE_FILENAME checkSubCode and CODE_FILENAME checkCode.
     */
    companion object {
        const val INIT_FILENAME = "check_init.json"
        const val SUB_FILENAME = "check_sub.json"
        const val SUB_CODE_FILENAME = "check_code.json"
        const val CODE_FILENAME = "check_cross_code.json"

        /**
         * Message of the failure Result that checkSub, checkSubCode and checkCode send when
         * readAssetText returns null.
         */
        const val MOCK_ERROR = "Mock parser error."
    }

    /** Reads a json file, with its filename, from the Assets folder and returns it in a String
     *
     * @param filename The filename to be read.
     */
    private fun readAssetText(filename: String): String? {

        // Any exception from opening or reading, such as an asset name that is not present, is
        // printed and turned into null, so callers branch on null instead of catching.
        return try {
            val inputStream = context.assets.open(filename)
            // use closes the reader, and the asset stream under it, after the whole file has been
            // read as one string.
            val jsonText = inputStream.bufferedReader().use { it.readText() }
            jsonText
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /** Implementation of [StoreRepository.checkInit]
     */
    override fun checkInit(
            campaign: Map<String, String>?,
            context: Context,
            identifier: String,
            callback: (Result<InitialResponse>) -> Unit
    ) {
        val json = readAssetText(INIT_FILENAME)
        // The callback gets these fixed values whatever the campaign, identifier or asset contents
        // are, so checkInit never reports a failure.
        val initialResponse = InitialResponse(
                success = 1,
                InitialResponseData(
                    package_name = "com.example.mockapp",
                    sid = "20200514162625AE2055ebd551177cf4",
                    update_state = "none",
                    uenv = 1,
                    product_ids = listOf(""), to_purchase = emptyList() , domains = null)
        )
        callback(Result.success(initialResponse))
    }

    /** Implementation of [StoreRepository.checkSub]
     */
    override fun checkSub(dsnID: String, subID: String, subscriptionId: String, token: String, price: Long, currencyCode: String, identifier: String, website: String, callback: (Result<SubscriptionResponse>) -> Unit) {
        val json = readAssetText(SUB_FILENAME)
        if (json != null) {
            // A malformed file makes Json.decodeFromString throw; that exception is not caught
            // here and reaches the caller instead of the callback.
            val subscriptionResponse: SubscriptionResponse = Json.decodeFromString(json)
            callback(Result.success(subscriptionResponse))
        } else {
            callback(
                    Result.failure(
                            Exception(
                                    MOCK_ERROR
                            )
                    )
            )
        }
    }

    /** Implementation of [StoreRepository.checkSubCode]
     */
    override fun checkSubCode(dsnID: String, code: String, identifier: String, website: String, callback: (Result<SubscriptionResponse>) -> Unit) {
        val json = readAssetText(SUB_CODE_FILENAME)
        if (json != null) {
            // The target type comes from the declared variable type, so the asset must match the
            // SubscriptionResponse shape.
            val subscriptionResponse: SubscriptionResponse = Json.decodeFromString(json)
            callback(Result.success(subscriptionResponse))
        } else {
            callback(
                    Result.failure(
                            Exception(
                                    MOCK_ERROR
                            )
                    )
            )
        }
    }

    /** Implementation of [StoreRepository.checkCode]
     */
    override fun checkCode(code: String, service: String, callback: (Result<CheckCodeResponse>) -> Unit) {
        val json = readAssetText(CODE_FILENAME)
        if (json != null) {
            // Decoded into CheckCodeResponse from the declared type; a file in the wrong shape
            // throws to the caller rather than reaching the callback.
            val checkCodeResponse: CheckCodeResponse = Json.decodeFromString(json)
            callback(Result.success(checkCodeResponse))
        } else {
            callback(
                    Result.failure(
                            Exception(
                                    MOCK_ERROR
                            )
                    )
            )
        }
    }

    /** Implementation of [StoreRepository.setFirebaseToken]
     */
    override fun setFirebaseToken(tries: Int, fbIdentifier: String, afIdentifier: String, callback: (Boolean) -> Unit) {
        // Reports success straight away, regardless of the number of tries or the identifiers
        // passed.
        callback(true)
    }

    /** Implementation of [StoreRepository.cancelRequest]
     */
    override fun cancelRequest(tag: StoreRepository.TAG) { }
}
