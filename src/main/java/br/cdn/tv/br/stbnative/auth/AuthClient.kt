/*
 * Retrofit declaration of the three session calls, each a suspending POST with the named DTO as
 * JSON body. Returning Response lets callers check the HTTP status themselves instead of getting
 * an exception.
 */
package br.cdn.tv.br.stbnative.auth

import br.cdn.tv.br.stbnative.auth.renew.AuthRenewDTO
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.auth.renew.LogoutDTO
import br.cdn.tv.br.stbnative.auth.renew.LogoutResponseDTO
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthClient {

    @POST("/auth/login")
    suspend fun authenticate(@Body authDTO: AuthDTO): Response<AuthResponseDTO>

    @POST("/auth/renew")
    suspend fun refreshToken(@Body authRenewDTO: AuthRenewDTO): Response<AuthRenewResponseDTO>

    @POST("/auth/logout")
    suspend fun logout(@Body logoutDTO: LogoutDTO): Response<LogoutResponseDTO>
}
