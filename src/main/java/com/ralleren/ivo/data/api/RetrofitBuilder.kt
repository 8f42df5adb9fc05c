/*
 * Holds one shared Retrofit setup that sends calls to Utils.BASE_URL and decodes responses with
 * Gson. When the object first loads, getClient builds the client and apiService is created from
 * it.
 */
package com.ralleren.ivo.data.api

import com.ralleren.ivo.utils.Utils
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitBuilder {

    /**
     * Built while the object loads. The `!!` throws if getClient returns null, which the shown
     * code never does.
     */
    val apiService: ApiService = getClient(Utils.BASE_URL)?.create(ApiService::class.java)!!


    /**
     * Kotlin runs property initializers in the order they are declared. This `= null` therefore
     * runs after apiService is built and clears the cached instance again.
     */
    private var retrofitInstance: Retrofit? = null

    private fun getClient(baseURL: String): Retrofit? {
        // Sets the connect timeout to one minute and the read and write timeouts to 60 seconds
        // each.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        // Reuse the cached instance when it already points at the same base URL
        if (retrofitInstance != null && retrofitInstance?.baseUrl()?.equals(baseURL)!!) {
            return retrofitInstance
        }

        retrofitInstance = Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()

        return retrofitInstance
    }

}
