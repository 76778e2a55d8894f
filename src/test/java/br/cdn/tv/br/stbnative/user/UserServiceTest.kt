/*
 * Runs UserService against the local server with a real token, obtained by logging in and renewing
 * through AuthService. One test walks a user through create, list, update and status toggle.
 * Another checks that each failure comes back as a result with a fixed message instead of an
 * exception: unknown id, refused token, empty list and server down. The last checks that the DTOs
 * serialise with snake_case keys.
 */
package br.cdn.tv.br.stbnative.user

import br.cdn.tv.br.stbnative.StandInTest
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.runBlocking
import manager.ManagerServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class UserServiceTest : StandInTest() {
    private val context = RuntimeEnvironment.getApplication()


    /**
     * Logs in, then renews with the returned refresh token. Only the renewed token is used for the
     * user calls.
     */
    private fun liveToken(): String = runBlocking {
        val auth = AuthService(context)
        auth.refreshToken(auth.login("maria", "senha123").data!!.rtoken).data!!.token
    }

    /**
     * The CPF and CEP are the same values that pass the checks in ValidatorTest.
     */
    private val ana = UserCreationDTO("ana@example.com", true, "segredo", "ana", false,
        "529.982.247-25", "01310-100", "Rua A, 1", false)

    @Test
    fun createdUserIsListedUpdatedAndDeactivated() = runBlocking {
        val service = UserService(liveToken(), context)

        val created = service.create(ana)
        assertEquals(Status.SUCCESS, created.status)
        val id = created.data!!.id
        assertEquals("ana", service.all().data!!.single { it.id == id }.username)

        assertEquals(Status.SUCCESS, service.update(ana.copy(username = "ana.maria", email = "ana.maria@example.com"), id).status)
        assertEquals(Status.SUCCESS, service.toggleStatus(StatusDTO(false), id).status)

        // The list is read again rather than trusting the update replies, so the asserts see what
        // the server stored. The CEP carried over by copy must be unchanged.
        val ana = service.all().data!!.single { it.id == id }
        assertEquals("ana.maria", ana.username)
        assertEquals("ana.maria@example.com", ana.email)
        assertEquals(false, ana.isActive)
        assertEquals("01310-100", ana.cep)
    }

    @Test
    fun failuresComeBackAsErrorMessages() = runBlocking {
        val service = UserService(liveToken(), context)
        assertEquals("Não foi possível criar o usuário.", service.update(ana, 999).message)
        assertEquals("Não foi possível criar o usuário.", service.toggleStatus(StatusDTO(true), 999).message)

        val refused = UserService("not-a-token", context)
        assertEquals("Não foi possível buscar os usuários.", refused.all().message)
        assertEquals("Não foi possível criar o usuário.", refused.create(ana).message)

        // With no users left, all() reports the empty list through its message, not as an empty
        // success.
        server.clearTribeUsers()
        assertEquals("Voce não possui usuários.", service.all().message)

        // Stopping the server turns the call into a connection failure. The finally block restarts
        // it and rebinds server, so later tests and teardown find one running.
        ManagerServer.stop()
        try {
            val down = service.all()
            assertEquals(Status.ERROR, down.status)
            assertEquals("Não foi possível consultar os dados do servidor.", down.message)
        } finally {
            server = ManagerServer.start()
        }
    }

    @Test
    fun jsonUsesTheSnakeCaseKeys() {
        val user = UserDTO("ana@example.com", 7, true, false, "ana", "1", "2", "3", true).toJson()
        for (key in listOf("\"is_active\":true", "\"is_adminuser\":false", "\"admin_cam_access\":true", "\"id\":7")) {
            assertTrue(user, user.contains(key))
        }
        assertEquals("{\"is_active\":false}", StatusDTO(false).toJson())
    }
}
