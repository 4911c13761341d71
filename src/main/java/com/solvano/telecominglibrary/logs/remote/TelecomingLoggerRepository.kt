/*
 * Sends log bodies to the events domain through a Retrofit client with Gson conversion. Each
 * request fires asynchronously, and both success and failure are ignored.
 */
package com.solvano.telecominglibrary.logs.remote

import com.solvano.telecominglibrary.domains.Domains
import com.solvano.telecominglibrary.logs.models.TelecomingLoggerBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TelecomingLoggerRepository {

    private val retrofit = Retrofit.Builder()
            .baseUrl(Domains.eventsDomain)
                    .addConverterFactory(GsonConverterFactory.create()).build()

    private val service = retrofit.create(TelecomingLoggerService::class.java)

    fun track(endpoint: String, eventID: String, applicationID: String, body: TelecomingLoggerBody) {
        // enqueue returns at once, and the empty callbacks mean no error reaches the caller and no
        // response is read.
        service.log(applicationID, eventID, endpoint, body).enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {}
            override fun onResponse(call: Call<String>, response: Response<String>) {}
        })
    }
}
