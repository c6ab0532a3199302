package com.beldelor.responder.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Endpoints this app uses: login, the responder alert queue, chat and the call token.
 */
interface ResponderApi {
    /**
     * Logs the responder in. Like every call here that returns a model type, a non-2xx reply is
     * thrown as an HttpException instead of being returned. Only markRead returns the raw
     * Response, so its caller must check the status itself.
     */
    @POST("api/Responder/Login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /** One page of alerts with the given status. */
    @GET("api/Responder/Alerts")
    suspend fun alerts(
        @Query("status") status: Int,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 100,
    ): AlertsPage

    /** A single alert by id. */
    @GET("api/Responder/Alerts/{id}")
    suspend fun alert(@Path("id") id: Int): ResponderAlert

    /** Changes an alert's status. */
    @POST("api/Responder/Alerts/{id}/Status")
    suspend fun setStatus(@Path("id") id: Int, @Body body: StatusRequest): GenericResult

    /** Chat messages of one alert. */
    @GET("api/Chat/GetMessages/{id}")
    suspend fun messages(@Path("id") alertId: Int): List<ChatMessage>

    /** Sends a chat message into an alert's thread. */
    @POST("api/Chat/SendMessage")
    suspend fun sendMessage(@Body body: SendChatMessageRequest): ChatMessage

    /** Call token for one alert. */
    @GET("api/AlertApiMessage/GetCallToken/{id}")
    suspend fun callToken(@Path("id") alertId: Int): CallTokenResponse

    /** Marks a thread's messages as read. */
    @POST("api/Chat/MarkAsRead/{id}/{markCitizenMessages}")
    suspend fun markRead(
        @Path("id") alertId: Int,
        @Path("markCitizenMessages") markCitizenMessages: Boolean
    ): Response<ResponseBody>
}
