package com.solvano.telecominglibrary.real_time.remote

import com.solvano.telecominglibrary.domains.Domains
import com.solvano.telecominglibrary.logs.Logger
import com.solvano.telecominglibrary.real_time.remote.models.RealTimeRequest
import com.solvano.telecominglibrary.real_time.remote.models.RealTimeResponse
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RealTimeRepository {
    /**
     * Built once per repository. Retrofit rejects a base URL that has a path not ending in "/", so
     * a malformed real-time domain fails construction.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(Domains.realTimeDomain)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val loggerService: RealTimeLoggerService = retrofit.create(RealTimeLoggerService::class.java)

    /**
     * Envia eventos a sistema en tiempo real.
     *
     * @param request Objeto RealTimeRequest que contiene los datos necesarios para el log.
     * @param callback Función de callback que se invoca al recibir una respuesta exitosa.
     */
    fun send(request: RealTimeRequest, callback: (RealTimeResponse) -> Unit) {
        val call = loggerService.log(request)
        // Only failures are logged: the callback is never called for non-2xx responses, a missing
        // body or a parse error.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Logger.log(t.localizedMessage ?: "Error")
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        try {
                            // The body can be read only once, and exceptions from both parsing and
                            // the callback are caught here.
                            val realTimeResponse = Gson().fromJson(it.string(), RealTimeResponse::class.java)
                            callback(realTimeResponse)
                        } catch (e: Exception) {
                            Logger.log(e.localizedMessage ?: "")
                        }
                    }
                }
            }
        })
    }
}
