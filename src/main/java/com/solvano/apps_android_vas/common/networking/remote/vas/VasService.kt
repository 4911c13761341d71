/*
 * Retrofit call that VasRemoteRepository enqueues, posting the request as its JSON body.
 */
package com.solvano.apps_android_vas.common.networking.remote.vas

import com.solvano.apps_android_vas.common.networking.models.vas.VasConfigurationRequest
import com.solvano.apps_android_vas.common.networking.models.vas.VasConfigurationResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface VasService {
    /**
     * The leading slash drops any path given in vas.url.
     */
    @POST("/configuration")
    fun configuration(
        @Body body: VasConfigurationRequest
    ) : Call<VasConfigurationResponse>
}
