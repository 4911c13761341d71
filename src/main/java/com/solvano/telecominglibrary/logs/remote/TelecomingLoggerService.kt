/*
 * Declares the single POST call whose path carries the application, event and severity, with the
 * log body converted to JSON by the caller's converter.
 */
package com.solvano.telecominglibrary.logs.remote

import com.solvano.telecominglibrary.logs.models.TelecomingLoggerBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface TelecomingLoggerService {
    @POST("/event/{applicationID}/{eventID}/{endpoint}")
    fun log(
        @Path("applicationID") applicationID: String,
        @Path("eventID") eventID : String,
        @Path("endpoint") endpoint : String,
        @Body body: TelecomingLoggerBody
    ) : Call<String>
}
