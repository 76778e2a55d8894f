package br.cdn.tv.br.stbnative.utils

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the token it was built with as "Authorization: Bearer <token>" on every request.
 */
class OAuthInterceptorBearer(private val accessToken: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any Authorization already on the request instead of adding a second
        // one.
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $accessToken")
            .build()
        return chain.proceed(request)
    }
}
