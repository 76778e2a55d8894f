/*
 * Runs the login, token-refresh and logout HTTP calls through a Retrofit client built from the
 * configured base URL, and turns each response or exception into a Resource with a status,
 * optional data and a message. Every call is a suspend function, so it must be run from a
 * coroutine. When login, refreshToken or logout gets a 400, 401 or 403, removeFields clears the
 * stored session entries from the default SharedPreferences. refreshTokenWithoutRemoveFields sends
 * the same refresh request but leaves the preferences alone. Exceptions raised inside the calls
 * are caught and returned as error Resources instead of being thrown.
 */
package br.cdn.tv.br.stbnative.auth

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.auth.renew.AuthRenewDTO
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.auth.renew.LogoutDTO
import br.cdn.tv.br.stbnative.utils.OAuthInterceptorBearer
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.UnknownHostException

import okhttp3.OkHttpClient

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthService(context: Context) {
    private val ctx: Context = context
    private val config = Config(this.ctx)
    private val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.ctx)

    /**
     * The base URL is read once, at construction, so a change to the config only takes effect in a
     * new AuthService; Retrofit.Builder rejects a malformed URL here, inside the constructor.
     */
    private val baseUrl: String = this.config.get(PropertiesEnum.BASE_URL)
    private val userClientInterceptor: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(OAuthInterceptorBearer(""))
        .build()
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(userClientInterceptor)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    /**
     * One AuthClient proxy is built per AuthService and shared by all four calls, so they all use
     * the same OkHttp client and interceptor.
     */
    private val client = retrofit.create(AuthClient::class.java)
    private val TAG = "AuthService"

    /**
     * On success the data is response.body(), which can be null. On failure the message is only
     * the status code as text; for example, a 401 clears the session fields and returns ERROR with
     * message "401".
     */
    suspend fun login(username: String, password: String): Resource<AuthResponseDTO> {
        lateinit var errMessage: String
        return try {
            val response = client.authenticate(AuthDTO(username, password))
            Log.i(TAG, "Status: ${response.code()}; Body: ${response.message()}")
            if (response.isSuccessful) {
                return Resource(
                    status = Status.SUCCESS,
                    data = response.body(),
                    message = "Logado com sucesso!"
                )
            } else {
                Log.i(TAG, response.code().toString())
                // Only 400, 401 and 403 clear the stored session; any other code, such as 500,
                // returns the error and keeps the preferences.
                when (response.code()) {
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN -> removeFields()
                }
                return Resource(Status.ERROR, null, response.code().toString())
            }
        } catch (e: ConnectException) {
            Resource(Status.ERROR, null, "Erro de conexão com o servidor!")
        } catch (e: UnknownHostException) {
            Log.i(TAG, e.message.toString())
            errMessage = e.message.toString()
            // An unknown host returns the literal message "NETWORK", which is separate from the
            // "Erro de conexão com o servidor!" text used for a refused connection.
            Resource(Status.ERROR, null, "NETWORK")
        } catch (e: Exception) {
            Log.i(TAG, e.message.toString())
            errMessage = e.message.toString()
            // The toast is shown only when the exception message is exactly this text. It is
            // posted to the main looper with a one-second delay because the suspend call may be
            // running off the main thread.
            if (errMessage == "Chain validation failed") {
                Handler(Looper.getMainLooper()).postDelayed({
                    Toast.makeText(ctx, "Erro de conexão!", Toast.LENGTH_SHORT).show()
                }, 1000)
            }
            Resource(Status.ERROR, null, "Ocorreu um erro inesperado!")
        }
    }

    /**
     * The error message comes from the "detail" field of the JSON error body; for example,
     * {"detail":"Token expired"} gives ERROR with "Token expired". If the body is missing, is not
     * JSON or has no detail, the exception is caught and the generic message is returned instead.
     */
    suspend fun refreshToken(accessToken: String): Resource<AuthRenewResponseDTO> {
        return try {
            val response = client.refreshToken(AuthRenewDTO(accessToken))
            Log.i(
                TAG, "Status: ${response.code()}; Body: ${response.message()}"
            )
            if (response.isSuccessful) {
                Log.i(TAG, response.body().toString())
                Resource(
                    status = Status.SUCCESS,
                    data = response.body(),
                    message = "Logado com sucesso!"
                )
            } else {
                // The session fields are cleared before the error body is parsed, so they are
                // removed even when parsing fails.
                when (response.code()) {
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN -> removeFields()
                }
                val jObjError = JSONObject(response.errorBody()!!.string())
                Resource(
                    Status.ERROR,
                    null,
                    jObjError.get("detail").toString()
                )
            }
        } catch (e: ConnectException) {
            Resource(Status.ERROR, null, "Erro de conexão com o servidor!")
        } catch (e: Exception) {
            Log.i(
                TAG,
                " ${e.javaClass}${e.message}"
            )
            Resource(Status.ERROR, null, "Ocorreu um erro inesperado!")
        }
    }

    /**
     * This sends the same refresh request as refreshToken but never touches the stored
     * preferences, whatever status comes back, and logs nothing for HTTP responses.
     */
    suspend fun refreshTokenWithoutRemoveFields(accessToken: String): Resource<AuthRenewResponseDTO> {
        return try {
            val response = client.refreshToken(AuthRenewDTO(accessToken))
            if (response.isSuccessful) {
                Resource(
                    status = Status.SUCCESS,
                    data = response.body(),
                    message = "Logado com sucesso!"
                )
            } else {
                val jObjError = JSONObject(response.errorBody()!!.string())
                Resource(
                    Status.ERROR,
                    null,
                    jObjError.get("detail").toString()
                )
            }
        } catch (e: ConnectException) {
            Resource(Status.ERROR, null, "Erro de conexão com o servidor!")
        } catch (e: Exception) {
            Log.i(
                TAG,
                " ${e.javaClass}${e.message}"
            )
            Resource(Status.ERROR, null, "Ocorreu um erro inesperado!")
        }
    }

    /**
     * On success the data is an empty string. On failure the message is the raw error-body text
     * rather than a parsed field.
     */
    suspend fun logout(token: String, rtoken: String): Resource<String> {
        return try {
            val response = client.logout(LogoutDTO(token, rtoken))
            Log.i(
                TAG + ":logout", "Status: ${response.code()}"
            )
            if (response.isSuccessful) {
                Resource(
                    status = Status.SUCCESS,
                    data = "",
                    message = "Logado com sucesso!"
                )
            } else {
                when (response.code()) {
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN -> removeFields()
                }
                Resource(Status.ERROR, null, response.errorBody()!!.string())
            }
        } catch (e: ConnectException) {
            Resource(Status.ERROR, null, "Erro de conexão com o servidor!")
        } catch (e: Exception) {
            Log.i(TAG, e.message.toString())
            Resource(Status.ERROR, null, "Ocorreu um erro inesperado!")
        }
    }

    /**
     * Removes only the "rtoken", "userName" and "userData" keys; any other stored preferences
     * stay. apply writes asynchronously, and after the last apply all three removals are in place.
     */
    private fun removeFields() {
        val editor = this.pref.edit()
        editor.remove("rtoken")
        editor.apply()
        editor.remove("userName")
        editor.apply()
        editor.remove("userData")
        editor.apply()
    }
}
