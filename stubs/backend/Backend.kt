// Stand-in for the app's three servers, which cannot be had here: the REST API (ResponderApi),
// the SignalR chat hub (/chathub, JSON hub protocol over WebSockets) and the LiveKit call rooms
// (reached through the LiveKit stand-in in stubs/livekit). One process, one port on 127.0.0.1,
// built on OkHttp's MockWebServer, seeded from stubs/backend/seed.json. A citizen's side is served
// under /citizen so that a person or a test can play the citizen.
package backend

import com.beldelor.responder.data.AlertStatus
import com.beldelor.responder.data.AlertsPage
import com.beldelor.responder.data.CallTokenResponse
import com.beldelor.responder.data.ChatMessage
import com.beldelor.responder.data.GenericResult
import com.beldelor.responder.data.LoginRequest
import com.beldelor.responder.data.LoginResponse
import com.beldelor.responder.data.ResponderAlert
import com.beldelor.responder.data.SendChatMessageRequest
import com.beldelor.responder.data.StatusRequest
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.ByteString

class Backend(private val seed: File = File(System.getProperty("backend.seed", "stubs/backend/seed.json"))) : Dispatcher() {

    private class Seed(
        val types: Map<Int, String>,
        /** Username and Password hold the responder's own credentials here. */
        val responders: List<LoginResponse>,
        val alerts: List<ResponderAlert>,
        val messages: List<ChatMessage>,
    )

    private val gson = Gson()
    private val server = MockWebServer().also { it.dispatcher = this }
    private val lock = Any()
    private lateinit var data: Seed
    private val alerts = sortedMapOf<Int, ResponderAlert>()
    private val messages = mutableListOf<ChatMessage>()
    /** Basic credentials handed out at login, and the responder they stand for. */
    private val sessions = mutableMapOf<String, LoginResponse>()
    private val negotiated = mutableMapOf<String, LoginResponse>()
    private val groups = mutableMapOf<Int, MutableSet<WebSocket>>()
    private val hubSockets = mutableSetOf<WebSocket>()
    /** The tokens issued for each room. */
    private val roomTokens = mutableMapOf<String, MutableSet<String>>()
    private val roomSockets = mutableMapOf<String, MutableSet<WebSocket>>()
    private val citizenInRoom = mutableMapOf<String, String>()
    private val citizenEvents = mutableMapOf<Int, MutableList<String>>()
    private val reports = mutableListOf<Map<String, Any>>()

    /** Off (-Dbackend.rooms=off) answers every call token with configured = false and a hint. */
    var roomsEnabled = System.getProperty("backend.rooms", "on") != "off"
    /** While set, every connection is dropped at once, as if the server could not be reached. */
    @Volatile var unreachable = false
    val port: Int get() = server.port

    init {
        load()
    }

    /** (Re)reads the seed file; everything said and done since is forgotten. */
    fun load() = synchronized(lock) {
        unreachable = false
        roomsEnabled = System.getProperty("backend.rooms", "on") != "off"
        data = gson.fromJson(seed.readText(), Seed::class.java)
        alerts.clear(); data.alerts.associateByTo(alerts) { it.alertId }
        messages.clear(); messages += data.messages
        citizenEvents.clear(); reports.clear()
    }

    fun start(port: Int) {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        // Sends a ping every 10 seconds, whereas an ASP.NET Core SignalR server's default
        // keep-alive interval is 15 seconds.
        Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
            .scheduleAtFixedRate({ synchronized(lock) { hubSockets.toList() }.forEach { it.send(PING) } }, 10, 10, TimeUnit.SECONDS)
    }

    /** How many hub connections are in the alert's group, the ones a citizen's message reaches. */
    fun listeners(alertId: Int) = synchronized(lock) { groups[alertId].orEmpty().size }

    /** How many are connected to the alert's call room. */
    fun inRoom(alertId: Int) = synchronized(lock) { roomSockets["alert-$alertId"].orEmpty().size }

    /** Drops every hub connection, as a restarting server would. */
    fun dropHubConnections() = synchronized(lock) { hubSockets.toList() }.forEach { it.close(1001, "going away") }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
        if (unreachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        val url = request.requestUrl!!
        val ids = url.pathSegments.mapNotNull { it.toIntOrNull() }
        val route = request.method + " " + url.pathSegments.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        val body = request.body.readUtf8()
        when {
            route == "POST api/Responder/Login" -> login(gson.fromJson(body, LoginRequest::class.java))
            route.startsWith("POST citizen/") || route.startsWith("GET citizen/") -> citizen(route, ids.firstOrNull(), body)
            route == "POST chathub/negotiate" -> responder(request)?.let { r ->
                val token = UUID.randomUUID().toString()
                negotiated[token] = r
                // connectionId and connectionToken are the same UUID here, whereas an ASP.NET Core
                // server using negotiateVersion 1 returns two different values and expects the
                // token as the id on connect.
                json(mapOf("connectionId" to token, "connectionToken" to token, "negotiateVersion" to 1,
                    "availableTransports" to listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text")))))
            } ?: MockResponse().setResponseCode(401)
            route == "GET chathub" -> {
                val r = negotiated.remove(url.queryParameter("id"))
                if (r == null || responder(request) != r) MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(HubSocket())
            }
            route.startsWith("GET rooms/") -> {
                val room = url.pathSegments[1]
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
                if (roomTokens[room]?.contains(token) != true) MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(RoomSocket(room))
            }
            else -> responder(request)?.let { api(it, route, ids.firstOrNull() ?: 0, body, url) }
                ?: MockResponse().setResponseCode(401)
        }
    }

    private fun login(req: LoginRequest): MockResponse {
        val r = data.responders.firstOrNull { it.encUsername == req.username && it.encPassword == req.password }
            ?: return json(LoginResponse(success = false, message = "Wrong username or password."))
        // Opaque credentials of this server's own, which the app sends back as Basic auth.
        val user = "r${r.userId}-${UUID.randomUUID()}"
        val pass = UUID.randomUUID().toString()
        sessions[Base64.getEncoder().encodeToString("$user:$pass".toByteArray())] = r
        return json(r.copy(success = true, encUsername = user, encPassword = pass))
    }

    private fun responder(request: RecordedRequest): LoginResponse? {
        val auth = request.getHeader("Authorization") ?: return null
        return sessions[auth.removePrefix("Basic ").removePrefix("Bearer ")]
    }

    private fun inDepartment(r: LoginResponse, a: ResponderAlert) = r.allDepartments || a.typeId in r.alertTypeIds.orEmpty()

    private fun api(r: LoginResponse, route: String, id: Int, body: String, url: HttpUrl): MockResponse {
        if (route == "GET api/Responder/Alerts") {
            val wanted = url.queryParameter("status")?.toIntOrNull() ?: 0
            val matches = alerts.values.reversed().filter { a ->
                inDepartment(r, a) && if (wanted == 0) a.statusId in ACTIVE else a.statusId == wanted
            }
            val page = (url.queryParameter("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val size = url.queryParameter("pageSize")?.toIntOrNull() ?: 100
            return json(AlertsPage(matches.size, matches.drop((page - 1) * size).take(size)))
        }
        if (route == "POST api/Chat/SendMessage") {
            val req = gson.fromJson(body, SendChatMessageRequest::class.java)
            val alert = alerts[req.alertApiMessageId]?.takeIf { inDepartment(r, it) } ?: return notFound()
            val message = ChatMessage(nextMessageId(), alert.alertId, req.message, false, null, r.userId, r.fullName, now())
            messages += message
            invoke(alert.alertId, "ReceiveMessage", message)
            return json(message)
        }
        val alert = alerts[id]?.takeIf { inDepartment(r, it) } ?: return notFound()
        return when {
            route == "GET api/Responder/Alerts/#" -> json(alert)
            route == "POST api/Responder/Alerts/#/Status" -> {
                val next = AlertStatus.of(gson.fromJson(body, StatusRequest::class.java).statusId)
                    ?: return json(GenericResult(false, "Unknown status."))
                alerts[id] = alert.copy(statusId = next.id, status = next.label)
                json(GenericResult(true, "Status saved."))
            }
            route == "GET api/Chat/GetMessages/#" -> json(messages.filter { it.alertApiMessageId == id })
            route.startsWith("POST api/Chat/MarkAsRead/#/") -> {
                if (route.endsWith("/true")) alerts[id] = alert.copy(unreadCount = 0)
                json(GenericResult(true))
            }
            route == "GET api/AlertApiMessage/GetCallToken/#" -> {
                if (!roomsEnabled) return json(CallTokenResponse(hint = "Voice calling is switched off on this server."))
                val room = "alert-$id"
                val token = UUID.randomUUID().toString()
                roomTokens.getOrPut(room) { mutableSetOf() } += token
                json(CallTokenResponse(true, "ws://127.0.0.1:$port/rooms/$room", room, token))
            }
            else -> notFound()
        }
    }

    private fun citizen(route: String, id: Int?, body: String): MockResponse {
        if (route == "GET citizen/calls") return json(reports)
        if (route == "POST citizen/alerts") {
            val req = gson.fromJson(body, ResponderAlert::class.java)
            val newId = (alerts.keys.maxOrNull() ?: 0) + 1
            val alert = req.copy(alertId = newId, type = data.types[req.typeId] ?: "Other", statusId = AlertStatus.Pending.id,
                status = AlertStatus.Pending.label, createdDateStr = now(), citizenId = 500 + newId, unreadCount = 0)
            alerts[newId] = alert
            return json(alert)
        }
        val alert = alerts[id] ?: return notFound()
        val room = "alert-${alert.alertId}"
        val citizen = "citizen-${alert.citizenId}"
        when (route.substringAfterLast('/')) {
            "messages" -> {
                val text = gson.fromJson(body, JsonObject::class.java).get("Message").asString
                val message = ChatMessage(nextMessageId(), alert.alertId, text, true, alert.citizenId, null, alert.citizenName, now())
                messages += message
                alerts[alert.alertId] = alert.copy(unreadCount = alert.unreadCount + 1)
                invoke(alert.alertId, "ReceiveMessage", message)
                return json(message)
            }
            "events" -> return json(citizenEvents[alert.alertId].orEmpty())
            "call" -> invoke(alert.alertId, "IncomingCall", alert.alertId, room, alert.citizenName.orEmpty())
            "answer" -> {
                citizenInRoom[room] = citizen
                roomSockets[room].orEmpty().forEach { it.send("joined $citizen") }
            }
            "decline" -> invoke(alert.alertId, "CallRejected", alert.alertId)
            "end" -> {
                invoke(alert.alertId, "CallEnded", alert.alertId)
                // The hang-up signal goes first; the citizen's app then leaves the room.
                if (citizenInRoom.remove(room) != null) {
                    val sockets = roomSockets[room].orEmpty().toList()
                    Thread { Thread.sleep(200); sockets.forEach { it.send("left $citizen") } }.start()
                }
            }
            else -> return notFound()
        }
        return json(GenericResult(true))
    }

    private fun invoke(alertId: Int, target: String, vararg args: Any) {
        val frame = gson.toJson(mapOf("type" to 1, "target" to target, "arguments" to args)) + RS
        groups[alertId].orEmpty().forEach { it.send(frame) }
    }

    private inner class HubSocket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { hubSockets += webSocket }
        }

        // The Java client sends its frames as binary WebSocket messages.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            text.split(RS).filter { it.isNotBlank() }.forEach { frame ->
                val m = gson.fromJson(frame, JsonObject::class.java)
                when (m.get("type")?.asInt) {
                    // Any frame without a type is taken as the handshake and answered with {}
                    // whatever protocol it asks for, unlike a SignalR server, which answers an
                    // unsupported protocol with an error.
                    null -> webSocket.send("{}$RS")   // the handshake
                    // No completion message (type 3) is ever sent back, even for an invocation
                    // with an invocationId, and unknown targets are dropped silently; a SignalR
                    // server answers such an invocation with a completion, carrying an error if
                    // the method is unknown.
                    1 -> hubMethod(webSocket, m.get("target").asString, m.getAsJsonArray("arguments"))
                    7 -> webSocket.close(1000, null)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) = synchronized(lock) {
            hubSockets -= webSocket
            groups.values.forEach { it -= webSocket }
        }
    }

    private fun hubMethod(socket: WebSocket, target: String, args: JsonArray) {
        val alertId = args[0].asInt
        when (target) {
            "JoinAlertChatAsync" -> groups.getOrPut(alertId) { mutableSetOf() } += socket
            "LeaveAlertChatAsync" -> groups[alertId]?.remove(socket)
            "RingCitizenAsync" -> citizenEvents.getOrPut(alertId) { mutableListOf() } += "ring ${args[1].asString}"
            "EndCallAsync" -> citizenEvents.getOrPut(alertId) { mutableListOf() } += "ended"
            "ReportCallAsync" -> reports += mapOf("alertId" to alertId, "outcome" to args[1].asString,
                "seconds" to args[2].asInt, "flag" to args[3].asBoolean, "userId" to args[4].asInt)
        }
    }

    private inner class RoomSocket(private val room: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            roomSockets.getOrPut(room) { mutableSetOf() } += webSocket
            citizenInRoom[room]?.let { webSocket.send("joined $it") }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) = synchronized(lock) { roomSockets[room]?.remove(webSocket); Unit }
    }

    private fun nextMessageId() = (messages.maxOfOrNull { it.chatMessageId } ?: 0) + 1
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
    private fun notFound() = MockResponse().setResponseCode(404)
    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private companion object {
        const val RS = "\u001e"
        const val PING = "{\"type\":6}$RS"
        val ACTIVE = setOf(AlertStatus.Pending.id, AlertStatus.Ongoing.id, AlertStatus.Verified.id)
    }
}

/** Starts the stand-in on 127.0.0.1 at the port given (argument or -Dbackend.port, default 5080). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: Integer.getInteger("backend.port", 5080)
    Backend().start(port)
    println("Backend stand-in serving on http://127.0.0.1:$port/ (hub /chathub, citizen side /citizen)")
    Thread.currentThread().join()
}
