/*
 * Sends the library's store requests to a remote server over Retrofit and hands each outcome back
 * through a Result or Boolean callback. Every public method builds a request model, starts the
 * call asynchronously through StoreEndpoints, and records it in pendingCalls under its TAG so
 * cancelRequest can stop it. Each callback first drops that entry. A cancelled call ends in
 * onFailure with isCanceled set, and every method checks that flag before calling back, so a
 * caller that cancels hears nothing. The two subscription checks also log their request and
 * response through TelecomingLogger.
 */
package com.solvano.telecominglibrary.store.repository

import android.content.Context
import android.content.pm.ApplicationInfo

import com.solvano.telecominglibrary.logs.TelecomingLogger
import com.solvano.telecominglibrary.logs.remote.TelecomingLoggerEndpoint
import com.solvano.telecominglibrary.store.constants.StoreConstants
import com.solvano.telecominglibrary.store.models.App
import com.solvano.telecominglibrary.store.models.CheckCodeRequest
import com.solvano.telecominglibrary.store.models.CheckCodeResponse
import com.solvano.telecominglibrary.store.models.Device
import com.solvano.telecominglibrary.store.models.InitialRequest
import com.solvano.telecominglibrary.store.models.InitialResponse
import com.solvano.telecominglibrary.store.models.Locale
import com.solvano.telecominglibrary.store.models.Price
import com.solvano.telecominglibrary.store.models.SetFirebaseRequest
import com.solvano.telecominglibrary.store.models.SubscriptionCodeRequest
import com.solvano.telecominglibrary.store.models.SubscriptionRequest
import com.solvano.telecominglibrary.store.models.SubscriptionResponse
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences
import com.google.gson.Gson

import java.util.Currency
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class StoreClient(private val context: Context, private val logger: TelecomingLogger = TelecomingLogger.getInstance()) : StoreRepository {

	private val httpClient: OkHttpClient
	private val retrofit: Retrofit
	/**
	 * Only checkSub and checkSubCode use this, to turn models into JSON for the logger;
	 * GsonConverterFactory.create() builds its own Gson for the wire format.
	 */
	private val gson by lazy { Gson() }
	private val endpoints: StoreEndpoints
	/**
	 * Holds the last call started for each TAG so that cancelRequest can reach it. It is written
	 * when a call starts and cleared in that call's callbacks, unless a newer call holds the TAG.
	 */
	private val pendingCalls: MutableMap<StoreRepository.TAG, Call<*>> = hashMapOf()

	init {
		// Each timeout is 10 seconds. The interceptor logs full request and response bodies,
		// including tokens and identifiers, in debuggable builds only.
		httpClient = OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.addInterceptor(HttpLoggingInterceptor().apply {
				// The named infix `and` binds tighter than `!=`, so this reads as (flags and
				// FLAG_DEBUGGABLE) != 0.
				val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
				level = if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
			})
			.build()

		// The host comes from the store.url JVM system property when it is set, otherwise from the
		// built-in default; Retrofit throws at build time for a base URL whose path does not end
		// in a slash.
		retrofit = Retrofit.Builder()
			.baseUrl(System.getProperty("store.url", "https://store.example"))
			.addConverterFactory(GsonConverterFactory.create())
			.client(httpClient)
			.build()

		// The proxy is built once here and shared by every request method.
		endpoints = retrofit.create(StoreEndpoints::class.java)
	}

	/**
	 * Does nothing when no call is pending for the tag. A call that has finished has already
	 * removed its own entry, so only a running call can be cancelled here.
	 */
	override fun cancelRequest(tag: StoreRepository.TAG) {
		pendingCalls[tag]?.cancel()
		pendingCalls.remove(tag)
	}

	/**
	 * The context parameter shadows the class field, so the HMS flag and the first-open value are
	 * read through the caller's context.
	 */
	override fun checkInit(
		campaign: Map<String, String>?,
		context: Context,
		identifier: String,
		callback: (Result<InitialResponse>) -> Unit
	) {
		val body = InitialRequest(
			app = App.default(),
			`package` = StoreConstants.PACKAGE_ID,
			device = Device.default(StoreSharedPreferences.isHMS(context)),
			dev = false,
			campaign = campaign,
			afid = identifier,
			isFirstOpen = StoreSharedPreferences.getFirstOpen(context = context)
		)

		val call = endpoints.checkInit(body)
		pendingCalls[StoreRepository.TAG.CHECK_INIT] = call

		call.enqueue(object : Callback<InitialResponse> {
			override fun onFailure(call: Call<InitialResponse>, t: Throwable) {
				pendingCalls.values.remove(call)
				if (call.isCanceled.not()) {
					callback(Result.failure(t))
				}
			}

			override fun onResponse(
				call: Call<InitialResponse>,
				response: Response<InitialResponse>
			) {
				pendingCalls.values.remove(call)
				val result = response.body()
				// Success needs both a parsed body and success equal to 1. A non-2xx status leaves
				// body() null, so that case and any other success value end in the same failure
				// message.
				val output = if (result != null) {
					if (result.success == 1) {
						Result.success(result)
					} else {
						Result.failure(Exception("InitialResponse empty"))
					}
				} else {
					Result.failure(Exception("InitialResponse empty"))
				}
				callback(output)
			}
		})
	}

	override fun checkCode(
		code: String,
		service: String,
		callback: (Result<CheckCodeResponse>) -> Unit
	) {
		val body = CheckCodeRequest(service = service, code = code)
		val call = endpoints.checkCode(body)
		pendingCalls[StoreRepository.TAG.CHECK_CODE] = call

		call.enqueue(object : Callback<CheckCodeResponse> {
			override fun onFailure(call: Call<CheckCodeResponse>, t: Throwable) {
				pendingCalls.values.remove(call)
				if (call.isCanceled.not()) {
					callback(Result.failure(t))
				}
			}

			override fun onResponse(
				call: Call<CheckCodeResponse>,
				response: Response<CheckCodeResponse>
			) {
				pendingCalls.values.remove(call)
				val result = response.body()
				// Any parsed body counts as success whatever it contains; only a missing body, as
				// on a non-2xx status, fails.
				val output = if (result != null) {
					Result.success(result)
				} else {
					Result.failure(Exception("CheckCodeResponse empty"))
				}
				callback(output)
			}
		})
	}

	override fun checkSub(
		dsnID: String,
		subID: String,
		subscriptionId: String,
		token: String,
		price: Long,
		currencyCode: String,
		identifier: String,
		website: String,
		callback: (Result<SubscriptionResponse>) -> Unit
	) {
		val isHMS = StoreSharedPreferences.isHMS(context)
		// Currency.getInstance throws for a code that is not ISO 4217, such as "XYZ", which leaves
		// the symbol empty. For a valid code the symbol depends on the default locale.
		val currencySymbol = try {
			Currency.getInstance(currencyCode).symbol ?: ""
		} catch (e: Exception) {
			""
		}

		// The source value follows the HMS flag kept in shared preferences. The language and
		// country come from the device's default locale at the time of the call.
		val body = SubscriptionRequest(
			device = Device.default(isHMS),
			receipt = token,
			source = if (isHMS) "huawei" else "android",
			app = App.default(),
			price = Price(
				value = price,
				locale = Locale(
					currencyCode = currencyCode,
					currencySymbol = currencySymbol,
					languageCode = java.util.Locale.getDefault().language,
					regionCode = java.util.Locale.getDefault().country,
				)
			),
			subsid = subID,
			subscription_id = subscriptionId,
			afid = identifier,
			dev = false,
			type = if (website.isEmpty()) "" else "VAS",
			website_id = website,
			dsn_id = dsnID
		)

		// The request is serialised only for the log. If serialising throws, an empty string is
		// logged and the request is still sent.
		val requestJSON = try {
			gson.toJson(body)
		} catch (e: Exception) {
			""
		}

		logger.log(
			"check_subs_request",
			TelecomingLoggerEndpoint.Info,
			"SubscriptionRequest",
			"",
			requestJSON,
			"",
			""
		)

		val call = endpoints.checkSub(body)
		pendingCalls[StoreRepository.TAG.CHECK_SUB] = call

		call.enqueue(object : Callback<SubscriptionResponse> {
			override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
				pendingCalls.values.remove(call)
				if (!call.isCanceled) {
					logger.log(
						"check_subs_response",
						TelecomingLoggerEndpoint.Info,
						"SubscriptionResponse",
						"",
						"",
						"",
						t.localizedMessage ?: ""
					)

					// The throwable's message goes only to the log; the caller gets a generic
					// exception instead of t.
					callback(Result.failure(Exception("Error en check SUB")))
				}
			}

			override fun onResponse(
				call: Call<SubscriptionResponse>,
				response: Response<SubscriptionResponse>
			) {
				pendingCalls.values.remove(call)
				// A 2xx status is logged with "0" and any other status with "1001". A 2xx response
				// with an empty body is still logged as "0" but reaches the caller as a failure.
				if (response.isSuccessful) {
					logger.log(
						"check_subs_response",
						TelecomingLoggerEndpoint.Info,
						"SubscriptionResponse",
						"",
						try {
							gson.toJson(response.body())
						} catch (e: Exception) {
							""
						},
						"0",
						""
					)

					response.body()?.let {
						callback(Result.success(it))
					} ?: callback(Result.failure(Exception("Error en check SUB")))
				} else {
					logger.log(
						"check_subs_response",
						TelecomingLoggerEndpoint.Info,
						"SubscriptionResponse",
						"",
						"",
						"1001",
						""
					)

					callback(Result.failure(Exception("Error en check SUB")))
				}
			}
		})
	}

	/**
	 * Works like checkSub but sends a code instead of a receipt and price, so there is no currency
	 * lookup. Logging, event names and the mapping to Result are the same.
	 */
	override fun checkSubCode(
		dsnID: String,
		code: String,
		identifier: String,
		website: String,
		callback: (Result<SubscriptionResponse>) -> Unit
	) {
		val isHMS = StoreSharedPreferences.isHMS(context)
		val body = SubscriptionCodeRequest(
			device = Device.default(isHMS),
			code = code,
			source = if (isHMS) "huawei" else "android",
			app = App.default(),
			afid = identifier,
			dev = false,
			type = if (website.isEmpty()) "" else "VAS",
			website_id = website,
			dsn_id = dsnID
		)

		val requestJSON = try {
			gson.toJson(body)
		} catch (e: Exception) {
			""
		}

		logger.log(
			"check_subs_request",
			TelecomingLoggerEndpoint.Info,
			"SubscriptionRequest",
			"",
			requestJSON,
			"",
			""
		)

		val call = endpoints.checkSubCode(body)
		// Registered under its own tag, so cancelling CHECK_SUB does not touch this call.
		pendingCalls[StoreRepository.TAG.CHECK_SUB_CODE] = call

		call.enqueue(object : Callback<SubscriptionResponse> {
			override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
				pendingCalls.values.remove(call)
				if (!call.isCanceled) {
					logger.log(
						"check_subs_response",
						TelecomingLoggerEndpoint.Info,
						"SubscriptionResponse",
						"",
						"",
						"",
						t.localizedMessage ?: ""
					)

					callback(Result.failure(Exception("Error en check SUB")))
				}
			}

			override fun onResponse(
				call: Call<SubscriptionResponse>,
				response: Response<SubscriptionResponse>
			) {
				pendingCalls.values.remove(call)

				if (response.isSuccessful) {
					logger.log(
						"check_subs_response",
						TelecomingLoggerEndpoint.Info,
						"SubscriptionResponse",
						"",
						try {
							gson.toJson(response.body())
						} catch (e: Exception) {
							""
						},
						"0",
						""
					)

					response.body()?.let {
						callback(Result.success(it))
					} ?: callback(Result.failure(Exception("Error en check SUB")))
				} else {
					logger.log(
						"check_subs_response",
						TelecomingLoggerEndpoint.Info,
						"SubscriptionResponse",
						"",
						"",
						"1001",
						""
					)

					callback(Result.failure(Exception("Error en check SUB")))
				}
			}
		})
	}

	/**
	 * attempt counts the calls made so far. Starting at 1, failures run attempts 1, 2 and 3 and
	 * then the callback gets false; starting at 0 gives four calls.
	 */
	override fun setFirebaseToken(
		attempt: Int,
		fbIdentifier: String,
		afIdentifier: String,
		callback: (Boolean) -> Unit
	) {
		val body = SetFirebaseRequest(fbid = fbIdentifier, afid = afIdentifier)
		val call = endpoints.setFirebase(body)
		pendingCalls[StoreRepository.TAG.FIREBASE] = call

		call.enqueue(object : Callback<Void?> {
			override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
				pendingCalls.values.remove(call)
				// Any HTTP response counts, including an error status, because the body is never
				// read; only a transport failure leads to a retry.
				callback(true)
			}

			override fun onFailure(call: Call<Void?>, t: Throwable) {
				pendingCalls.values.remove(call)
				// A retry starts at once, with no delay. When attempt reaches 3 or more the callback
				// gets false; a cancelled call gets no callback.
				if (!call.isCanceled) {
					// Retry until the attempt counter reaches 3
					if (attempt < 3) {
						// The retry replaces the FIREBASE entry with its new call, so
						// cancelRequest still reaches the call in flight.
						setFirebaseToken(attempt + 1, fbIdentifier, afIdentifier, callback)
					} else {
						callback(false)
					}
				}
			}
		})
	}
}
