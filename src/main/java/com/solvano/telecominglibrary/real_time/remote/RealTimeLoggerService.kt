/*
 * Retrofit contract that POSTs a serialized event request and hands back the response body
 * unparsed.
 */
package com.solvano.telecominglibrary.real_time.remote

import com.solvano.telecominglibrary.real_time.remote.models.RealTimeRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RealTimeLoggerService {

    /**
     * A leading slash resolves from the host root, so any path in the base URL is ignored.
     */
    @POST("/v1/log-event")
    fun log(
        @Body body: RealTimeRequest,
    ): Call<ResponseBody>
}
