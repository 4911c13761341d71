/*
 * Declares the five POST routes that StoreClient calls. Each takes its request model as a JSON
 * body through the Gson converter and returns an unstarted Call for the client to enqueue. Every
 * path starts with a slash, so Retrofit resolves it from the host root and drops any path in the
 * base URL.
 */
package com.solvano.telecominglibrary.store.repository

import com.solvano.telecominglibrary.store.models.CheckCodeRequest
import com.solvano.telecominglibrary.store.models.CheckCodeResponse
import com.solvano.telecominglibrary.store.models.InitialRequest
import com.solvano.telecominglibrary.store.models.InitialResponse
import com.solvano.telecominglibrary.store.models.SetFirebaseRequest
import com.solvano.telecominglibrary.store.models.SubscriptionCodeRequest
import com.solvano.telecominglibrary.store.models.SubscriptionRequest
import com.solvano.telecominglibrary.store.models.SubscriptionResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface StoreEndpoints {
	@POST("/v4/init")
	fun checkInit(@Body body: InitialRequest): Call<InitialResponse>

	@POST("/cross-device/check-code")
	fun checkCode(@Body body: CheckCodeRequest): Call<CheckCodeResponse>

	@POST("/v4/check-sub")
	fun checkSub(@Body body: SubscriptionRequest): Call<SubscriptionResponse>

	@POST("/v4/check-sub-code")
	fun checkSubCode(@Body body: SubscriptionCodeRequest): Call<SubscriptionResponse>

	/**
	 * Void? means the response body is ignored; the caller only learns whether a response arrived.
	 */
	@POST("/set-firebase")
	fun setFirebase(@Body body: SetFirebaseRequest): Call<Void?>
}
