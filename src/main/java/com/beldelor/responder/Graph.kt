/*
 * Builds the app's shared services lazily from one Application. init must run before anything
 * reads session, and session feeds the HTTP interceptor, which the Retrofit api uses, while hub
 * shares the same session and a process-wide IO scope.
 */
package com.beldelor.responder

import android.app.Application
import com.beldelor.responder.data.ResponderApi
import com.beldelor.responder.data.SessionStore
import com.beldelor.responder.hub.ChatHubClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Hand-rolled service locator. Provides the Retrofit surface, the session store, and one
 * hub client the whole app shares.
 */
object Graph {
    /**
     * Set only through init; reading it earlier throws because it is lateinit.
     */
    lateinit var app: Application
        private set

    fun init(application: Application) {
        app = application
    }

    val session: SessionStore by lazy { SessionStore(app) }

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val auth = session.basicAuth()
                // Credentials are read on every request, so signing in or out affects the next
                // call without rebuilding the client; with none, the request goes out unchanged.
                val req = if (auth == null) chain.request()
                else chain.request().newBuilder()
                    .header("Authorization", "Basic $auth").build()
                chain.proceed(req)
            }.build()
    }

    val api: ResponderApi by lazy {
        Retrofit.Builder().baseUrl(System.getProperty("responder.api", "https://api.responder.example/")).client(http)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(ResponderApi::class.java)
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val hub: ChatHubClient by lazy { ChatHubClient(session, appScope) }
}
