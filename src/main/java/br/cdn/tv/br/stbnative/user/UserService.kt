/*
 * Wraps user-management HTTP calls into Resource results that carry a status, optional data and a
 * Portuguese message for display. A single OkHttp client that adds a bearer token through
 * OAuthInterceptorBearer is shared by two Retrofit instances. Listing goes to the nvr-edge path
 * through ROUserClient, while create, update and toggleStatus go to the nvr-origin path through
 * UserClient. Each suspend method calls its client and turns a non-successful response into an
 * ERROR result. Connection failures and other exceptions are also caught and returned as ERROR
 * results instead of being thrown.
 */
package br.cdn.tv.br.stbnative.user

import android.content.Context
import android.util.Log

import br.cdn.tv.br.stbnative.utils.OAuthInterceptorBearer
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import java.net.ConnectException

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UserService(accessToken: String, context: Context) {
    private val TAG = "UserService"

    private val config: Config = Config(context)
    /**
     * Read once at construction; both Retrofit base URLs append their API path to it, each ending
     * in a slash so Retrofit can resolve relative endpoint paths.
     */
    private val baseUrl: String = config.get(PropertiesEnum.BASE_URL)

    /**
     * The token is fixed when the service is built, so a different token needs a new UserService
     * instance.
     */
    private val userClientInterceptor: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(OAuthInterceptorBearer(accessToken))
        .build()

    /**
     * Read-side requests use the nvr-edge path, while writes go through the nvr-origin instance
     * below; both share the same authenticated client.
     */
    private val roRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("${baseUrl}/api/nvr-edge/v1/")
        .client(this.userClientInterceptor)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val roUserClient: ROUserClient = this.roRetrofit.create(ROUserClient::class.java)

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("${baseUrl}/api/nvr-origin/v1/")
        .client(this.userClientInterceptor)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val userClient: UserClient = this.retrofit.create(UserClient::class.java)

    suspend fun all(): Resource<List<UserDTO>> {
        try {
            val response = roUserClient.all();

            if (!response.isSuccessful) {
                Log.i(TAG, "Status: ${response.code()}")
                return Resource(status = Status.ERROR, message = "Não foi possível buscar os usuários.")
            }

            // A successful response with a null body throws here and falls to the generic catch;
            // an empty list is reported as an ERROR rather than as a SUCCESS with no data.
            if (response.body()!!.isEmpty())
                return Resource(status = Status.ERROR, message = "Voce não possui usuários.")

            Log.i(TAG, "Status: ${response.code()}")
            return Resource(status = Status.SUCCESS, data = response.body(), message = "")
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, message = "Não foi possível consultar os dados do servidor.")
        } catch (e: Exception) {
            return Resource(Status.ERROR, message = "Ocorreu um erro no servidor.")
        }
    }

    suspend fun create(userCreationDTO: UserCreationDTO): Resource<UserCreationResponseDTO> {
        try {
            val response = userClient.create(userCreationDTO);

            if (!response.isSuccessful) {
                Log.i(TAG, "Status: ${response.code()}")
                return Resource(status = Status.ERROR, message = "Não foi possível criar o usuário.")
            }

            Log.i(TAG, "Status: ${response.code()}")
            // SUCCESS is returned even when the body is null, so callers may receive SUCCESS with
            // null data.
            return Resource(status = Status.SUCCESS, data = response.body(), message = "")
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, message = "Não foi possível consultar os dados do servidor.")
        } catch (e: Exception) {
            return Resource(Status.ERROR, message = "Ocorreu um erro no servidor.")
        }
    }

    suspend fun update(userCreationDTO: UserCreationDTO, id: Int): Resource<UserCreationResponseDTO> {
        try {
            val response = userClient.update(userCreationDTO, id);

            if (!response.isSuccessful) {
                Log.i(TAG, "Status: ${response.code()}")
                return Resource(status = Status.ERROR, message = "Não foi possível criar o usuário.")
            }

            Log.i(TAG, "Status: ${response.code()}")
            return Resource(status = Status.SUCCESS, data = response.body(), message = "")
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, message = "Não foi possível consultar os dados do servidor.")
        } catch (e: Exception) {
            return Resource(Status.ERROR, message = "Ocorreu um erro no servidor.")
        }
    }

    suspend fun toggleStatus(statusDTO: StatusDTO, id: Int): Resource<UserCreationResponseDTO> {
        try {
            // The StatusDTO payload and the id are passed straight to the client; the result type
            // is the same UserCreationResponseDTO that create and update return.
            val response = userClient.toggleStatus(statusDTO, id);

            if (!response.isSuccessful) {
                Log.i(TAG, "Status: ${response.code()}")
                return Resource(status = Status.ERROR, message = "Não foi possível criar o usuário.")
            }

            // Unlike the other methods, this one also logs the response body on success.
            Log.i(TAG, "Status: ${response.code()} Body: ${response.body()}")
            return Resource(status = Status.SUCCESS, data = response.body(), message = "")
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, message = "Não foi possível consultar os dados do servidor.")
        } catch (e: Exception) {
            return Resource(Status.ERROR, message = "Ocorreu um erro no servidor.")
        }
    }
}
