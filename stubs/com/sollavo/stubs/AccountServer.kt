/*
 * Stand-in for the account server (a sign-in service, so it is not rebuilt): a small HTTP server on
 * localhost that keeps the accounts in memory and answers RegistrationManager's JSON requests.
 * POST /signup creates an account, /signin checks the email and the password, /social signs in, or
 * creates, the account of a network's token. 200 answers {"token"}, a user error 400 {"error"}.
 */
package com.sollavo.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AccountServer(port: Int) {
    class Account(val firstName: String, val lastName: String, val password: String, val avatar: String?)

    /** By email, or by "network:token" for a social sign-in. */
    val accounts = ConcurrentHashMap<String, Account>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
            val (code, answer) = answer(exchange.requestURI.path, request)
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun answer(path: String, request: JSONObject): Pair<Int, JSONObject> {
        val email = request.optString("email")
        when (path) {
            "/signup" -> {
                val account = Account(request.getString("firstName"), request.getString("lastName"),
                        request.getString("password"), request.optString("avatar").ifEmpty { null })
                if (accounts.putIfAbsent(email, account) != null) return userError("An account with this email already exists")
            }
            "/signin" -> {
                val account = accounts[email] ?: return userError("There is no account for this email")
                if (account.password != request.getString("password")) return userError("Wrong password")
            }
            "/social" -> accounts.putIfAbsent(request.getString("network") + ":" + request.getString("token"), Account("", "", "", null))
            else -> return 404 to JSONObject().put("error", "Unknown request $path")
        }
        return 200 to JSONObject().put("token", UUID.randomUUID().toString())
    }

    private fun userError(message: String) = 400 to JSONObject().put("error", message)

    fun start() = server.start()

    fun stop() = server.stop(0)

    companion object {
        /** Serves on the port given, 8765 by default (the account_server_url setting's). */
        @JvmStatic
        fun main(args: Array<String>) = AccountServer(args.firstOrNull()?.toInt() ?: 8765).start()
    }
}
