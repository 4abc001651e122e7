/*
 * Thin suspend wrapper that returns the shared Retrofit built by RetrofitProvider.
 */
package app.net3

import retrofit2.Retrofit

internal class RetrofitInstanceJob {

    suspend fun instanceAsync(): Retrofit {
        return RetrofitProvider.createRetrofit()

    }

    // The name app.location2.Injection calls.
    suspend fun run(): Retrofit = instanceAsync()


}
