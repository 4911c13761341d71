package com.solvano.apps_android_vas.common.networking.remote.vas

import com.solvano.apps_android_vas.common.constants.CONSTANTS
import com.solvano.apps_android_vas.common.networking.models.vas.VasConfigurationRequest
import com.solvano.apps_android_vas.common.networking.models.vas.VasConfigurationResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class VasRemoteRepository : VasRepository {

    /**
     * Built on each fetch, so the vas.url setting is read when the request is made. Retrofit
     * requires the base URL to be valid and, with a path, to end in "/".
     */
    private val service: VasService
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("vas.url", "https://vas.example/"))
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(VasService::class.java)

    override fun fetchConfiguration(callback: VasRepository.ConfigurationFetched) {
        val request = VasConfigurationRequest(System.getProperty("vas.domain", "portal.example"))
        service.configuration(request).enqueue(object : Callback<VasConfigurationResponse> {
            override fun onFailure(call: Call<VasConfigurationResponse>, t: Throwable) {
                callback.onError()
            }

            override fun onResponse(call: Call<VasConfigurationResponse>, response: Response<VasConfigurationResponse>) {
                // A non-2xx reply has no body, so it is an error like any success other than 1.
                val body = response.body()
                if (body?.success == 1) {
                    CONSTANTS.MODEL = body
                    // Without a redirect the endpoint is empty, and Home shows its error view.
                    CONSTANTS.ENDPOINT = body.data.unlogged_action?.redirect ?: ""
                    callback.onCompleted()
                } else {
                    callback.onError()
                }
            }
        })
    }
}
