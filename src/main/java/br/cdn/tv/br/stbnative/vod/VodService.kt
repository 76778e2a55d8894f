/*
 * Wraps the VOD HTTP endpoints for the category list, movie metadata, an email request and a
 * purchase check, turning each call into a Resource with SUCCESS or ERROR status and a Portuguese
 * message. Retrofit is built once per instance from the configured base URL. Credentials come from
 * the default shared preferences: the stored email and, for the category list and metadata, a
 * token parsed from the userData JSON. Connection failures get their own message, apart from any
 * other exception.
 */
package br.cdn.tv.br.stbnative.vod

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import br.cdn.tv.br.stbnative.vod.movie.VODFullInfo
import com.google.gson.GsonBuilder
import java.net.ConnectException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class VodService(context: Context) {

    private val config = Config(context)

    private val baseUrl = config.get(PropertiesEnum.BASE_URL)

    private val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val TAG = "VodService"


    /**
     * Built when the service is constructed, so the configured base URL must already be a URL
     * Retrofit accepts at that point.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val client: VodClient = retrofit.create(VodClient::class.java)

    /**
     * Fetches the categories. A non-2xx reply becomes ERROR carrying the HTTP code, for example
     * "Erro inesperado 401"; otherwise the parsed body is the data.
     */
    suspend fun all(): Resource<List<CategoryDTO>> {
        val userData = pref.getString("userData", "")
        val username = pref.getString("email", "")
        val authResponse = GsonBuilder().create().fromJson(userData, AuthResponseDTO::class.java)

        try {
            val response = client.all(username!!, authResponse.token)
            Log.i(TAG, response.body().toString())
            if (!response.isSuccessful) return Resource(Status.ERROR, null, "Erro inesperado ${response.code()}")
            return Resource(Status.SUCCESS, data = response.body(), message = "")
        } catch (e: ConnectException) {
            // ConnectException is caught before the generic Exception so an unreachable server
            // gets its own message.
            return Resource(Status.ERROR, null, "Erro de conexão com o servidor!")
        } catch (e: Exception) {
            return Resource(Status.ERROR, null, "Erro inesperado ${e.message}")
        }
    }

    /**
     * Returns SUCCESS with whatever body the call produced once it completes; only thrown
     * exceptions turn into ERROR.
     */
    suspend fun vodMetadata(vodName: String?): Resource<VODFullInfo> {
        val userData = pref.getString("userData", "")
        val username = pref.getString("email", "")
        val authResponse = GsonBuilder().create().fromJson(userData, AuthResponseDTO::class.java)

        try {
            val response = client.metadata(username!!, vodName!!, authResponse.token)
            return Resource(Status.SUCCESS, data = response.body(), message = "")
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, null, "Erro de conexão com o servidor!")
        } catch (e: Exception) {
            return Resource(Status.ERROR, null, "Erro inesperado ${e.message}")
        }
    }

    /**
     * Sends the userName preference as the user field alongside the email, and carries no data on
     * success.
     */
    suspend fun sendEmail(vodName: String?): Resource<Int> {
        val username = pref.getString("userName", "")
        val email = pref.getString("email", "")

        try {
            val serverUrl = baseUrl.removePrefix("https://")
            client.sendEmail(serverUrl, username!!, email!!, vodName!!)
            return Resource(Status.SUCCESS, data = null, message = "")
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, null, "Erro de conexão com o servidor!")
        } catch (e: Exception) {
            Log.i("error", e.message.toString())
            return Resource(Status.ERROR, null, "Erro inesperado ${e.message}")
        }
    }

    suspend fun verifyVodBought(vodName: String?): Resource<Void> {
        val email = pref.getString("email", "")
        try {
            // SUCCESS here only means the request returned without throwing; nothing from the
            // reply is read.
            client.verifyVodInformation(email!!, vodName!!)
            return Resource(Status.SUCCESS, null, message = "")
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, null, "Erro de conexão com o servidor!")
        } catch (e: Exception) {
            Log.i("error", e.message.toString())
            return Resource(Status.ERROR, null, "Erro inesperado ${e.message}")
        }
    }

}
