/*
 * Stand-in for the Zoopix backend (the REST API the app's network/api/endpoint interfaces call),
 * which can't be had here: an in-memory HTTP server on this machine, written from those interfaces
 * and the app's request and response classes. Each endpoint area is one file (AuthRoutes,
 * UsersRoutes, MyPetsRoutes, ...) that adds its routes to the Router; all share one Store.
 */
package com.dradavia.zoopix.apiserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class ApiServer(port: Int = 0, val store: Store = Store(SeedData.load())) {
    private val router = Router()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        authRoutes(router, store)
        usersRoutes(router, store)
        myPetsRoutes(router, store)
        speciesRoutes(router, store)
        validationRoutes(router, store)
        accountRoutes(router, store)
        profilesRoutes(router, store)
        followRoutes(router, store)
        moderationRoutes(router, store)
        postsRoutes(router, store)
        petShowRoutes(router, store)
        notificationsRoutes(router, store)
        searchRoutes(router, store)
        unauthenticatedRoutes(router, store)
        server.createContext("/") { exchange -> router.handle(exchange) }
        server.executor = Executors.newCachedThreadPool()
    }

    val port: Int get() = server.address.port

    /** What the app's ServiceGenerator.apiBaseUrl is set to. */
    val baseUrl: String get() = "http://127.0.0.1:$port$API_PATH"

    fun start(): ApiServer = apply {
        store.root = "http://127.0.0.1:$port"
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        const val API_PATH = "/api/"

        /** Runs the server on the port given as the first argument (8080 without one). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Zoopix API stand-in listening at ${server.baseUrl}")
        }
    }
}
