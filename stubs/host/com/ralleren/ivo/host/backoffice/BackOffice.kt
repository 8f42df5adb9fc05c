// Stand-in for the back office: its REST API and WebSocket on 127.0.0.1 (OkHttp MockWebServer), state loaded from backoffice-data.json.
package com.ralleren.ivo.host.backoffice

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

class Vehicle(val VehNo: String, val DriverName: String)
/** [Sides]: the rider's side pictures, if any, by side (Left, Right, Up, Down). */
class Rider(val RiderID: String, val ProgramID: Int, val Name: String, val Lang: String, val Face: String, val Sides: Map<String, String>?)
class Trip(val RiderID: String, val ConfirmationNo: String, val VehNo: String, val PUAddress: String, val PULat: String, val PULng: String,
           val PUDateTime: String, val DOAddress: String, val DOLat: String, val DOLng: String, val DODateTime: String, val Fare: Float,
           val PaymentMethod: String, var IsOnBoardedTrip: Boolean)
class Device { var ActivationRequired = false; var Language = "en"; var VehNo = ""; var PMRegistrationKey = ""; var Status = "" }
class Data(val LatestVersion: String, val Language: String, val NewDeviceActivationRequired: Boolean, val FaceDir: String,
           val Affiliates: List<JsonObject>, val Settings: JsonObject, val Messages: Map<String, Map<String, String>>,
           val Replies: Map<String, Map<String, String>>, val Devices: MutableMap<String, Device>, val Vehicles: List<Vehicle>,
           val Riders: List<Rider>, val Trips: List<Trip>)

class BackOffice private constructor(dataFile: File, port: Int) {
    private val gson = Gson()
    private val d = gson.fromJson(dataFile.readText(), Data::class.java)
    private val faceDir = File(dataFile.absoluteFile.parentFile, d.FaceDir)
    private val answers = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = handle(request) }
    private var server = MockWebServer()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    private val muted = ConcurrentHashMap.newKeySet<WebSocket>()
    /** The stand-in's ends of the WebSockets still open, of all devices. */
    val openSockets = CopyOnWriteArrayList<WebSocket>()
    /** The codes of the close frames that devices sent. */
    val closeCodes = CopyOnWriteArrayList<Int>()
    /** The APK download is cut off halfway, as when the network drops. */
    @Volatile var apkCutOff = false
    private val faces = ConcurrentHashMap<String, String>()      // rider id -> face picture (base64 PNG)
    private val faceIndex = ConcurrentHashMap<String, Int>()     // rider id -> face index; a registration goes last
    private val failures = ConcurrentHashMap<String, Int>()
    private var unknownSeq = 0
    val url: String
    var latestVersion: String = d.LatestVersion
    val devices: Map<String, Device> get() = d.Devices
    /** "riderId/programId/confirmationNo" of each successful on-boarding, in order. */
    val onboarded = CopyOnWriteArrayList<String>()
    val registeredFaces = ConcurrentHashMap<String, String>()    // rider id -> registered picture
    val statusUpdates = CopyOnWriteArrayList<JsonObject>()
    /** Every request as (endpoint relative to [url], body or a GET's query). */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        resetFaces()
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.setDispatcher(answers)
        // A port of our own choosing: MockWebServer then lets its address be reused, so restart() can bind it again at once.
        server.start(InetAddress.getByName("127.0.0.1"), if (port != 0) port else ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort })
        url = "http://127.0.0.1:${server.port}/api/"
    }

    fun requests(endpoint: String) = requests.filter { it.first == endpoint }.map { it.second }
    /** Changes a device setting for later answers (SDHSAPIURL "" stands for this server's URL); returns the old value. */
    @Synchronized fun setting(key: String, value: String): String = d.Settings[key].asString.also { d.Settings.addProperty(key, value) }
    @Synchronized fun setActivationRequired(deviceId: String, required: Boolean) { device(deviceId).ActivationRequired = required }
    /** The next call to [endpoint] is answered with this HTTP error. */
    fun failNext(endpoint: String, httpCode: Int = 500) { failures[endpoint] = httpCode }
    fun connected(deviceId: String) = sockets.containsKey(deviceId)
    fun awaitSocket(deviceId: String, timeoutMs: Long = 15000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!connected(deviceId) && System.currentTimeMillis() < end) Thread.sleep(50)
        return connected(deviceId)
    }
    /** Sends [json] to the device's WebSocket; false when it is not connected. */
    fun push(deviceId: String, json: String) = sockets[deviceId]?.send(json) ?: false
    /** The device's WebSocket goes dead: the stand-in answers nothing more on it, as when the network drops. */
    fun breakSocket(deviceId: String) = (sockets[deviceId] as? RealWebSocket)?.failWebSocket(java.net.SocketException("Connection reset"), null)
    /** The device's WebSocket stays open but its pings go unanswered, as on a stalled link. */
    fun muteSocket(deviceId: String) = sockets[deviceId]?.also { muted.add(it) }
    /** Stops answering: connections to its address are refused (as of an unreachable back office) until [restart]. */
    fun shutdown() { sockets.values.forEach { it.close(1001, null) }; server.shutdown() }
    /** Answers again on the same address, the one the app's Retrofit client was built on. */
    fun restart() { server = MockWebServer().apply { setDispatcher(answers); start(InetAddress.getByName("127.0.0.1"), URI(url).port) } }
    /** Gives every rider back the face loaded from the data, undoing registrations. */
    fun resetFaces() = d.Riders.forEachIndexed { i, r -> faces[r.RiderID] = picture(r.Face); faceIndex[r.RiderID] = i + 1 }
    /** A picture file of the data's face folder, as the API sends pictures (base64). */
    private fun picture(name: String) = Base64.getEncoder().encodeToString(File(faceDir, name).readBytes())

    @Synchronized private fun handle(request: RecordedRequest): MockResponse {
        val u = request.requestUrl
        val ep = u.encodedPath().removePrefix("/api/")
        val body = request.body.readUtf8()
        requests += ep to (if (request.method == "GET") u.query() ?: "" else body)
        failures.remove(ep)?.let { return MockResponse().setResponseCode(it).setBody("{\"responseMessage\":\"Back office error $it\"}") }
        if (ep.startsWith("ws/")) return MockResponse().withWebSocketUpgrade(socket(ep.substring(3)))
        if (request.method == "GET" && url + ep == apkLink()) return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .apply { if (apkCutOff) setChunkedBody(Buffer().write(apk()), 32).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) else setBody(Buffer().write(apk())) }
        val q = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
        val answer = when ("${request.method} $ep") {
            "GET affiliates" -> affiliates(u.queryParameter("AffiliateID") ?: "-1")
            "POST handshake" -> handshake(q)
            "POST statusupdate" -> statusUpdate(q)
            "POST riderfaces/vehicle" -> vehicleFaces(q)
            "POST riderfaces/index" -> (q.s("faceindex").toIntOrNull() ?: 0).let { from -> faceList(d.Language, d.Trips.filter { faceIndex[it.RiderID]!! >= from }) }
            "POST registerriderface" -> register(q)
            "POST onboarding" -> onBoarding(q)
            else -> return MockResponse().setResponseCode(404).setBody("{\"responseMessage\":\"No ${request.method} $ep\"}")
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(answer))
    }

    private fun JsonObject.s(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""
    private fun text(key: String, lang: String, vararg ph: Pair<String, Any>) =
        ph.fold((d.Replies[lang] ?: d.Replies.getValue("en")).getValue(key)) { t, p -> t.replace("{${p.first}}", p.second.toString()) }
    private fun answer(code: Int, msg: String, lang: String, vararg kv: Pair<String, Any?>) = linkedMapOf<String, Any?>(
        "ResponseCode" to code, "responseMessage" to msg, "ResponseType" to if (code == 0) "Success" else "Error", "Language" to lang, "UserID" to 0).apply { putAll(kv) }
    private fun device(id: String) = d.Devices.getOrPut(id) { Device().also { it.ActivationRequired = d.NewDeviceActivationRequired; it.Language = d.Language } }
    private fun vehicle(no: String) = d.Vehicles.find { it.VehNo.equals(no.trim(), true) }
    private fun activation(dev: Device) = text(if (dev.ActivationRequired) "ActivationRequired" else "Activated", dev.Language)
    private fun refresh() = d.Settings["IVOTripListRefreshTimeInMins"].asInt
    private fun apkLink() = url + "app/IVO-$latestVersion.apk"
    private fun newer(v: String): Boolean {
        val a = latestVersion.split('.').map { it.toIntOrNull() ?: 0 }; val b = v.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) if (a.getOrElse(i) { 0 } != b.getOrElse(i) { 0 }) return a.getOrElse(i) { 0 } > b.getOrElse(i) { 0 }
        return false
    }
    /**
     * The download is a zip holding only version.txt with the latest version string, so unlike a
     * real APK it has no AndroidManifest.xml or code, and Android cannot install it.
     */
    private fun apk() = ByteArrayOutputStream().also { ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry("version.txt")); z.write(latestVersion.toByteArray()) } }.toByteArray()

    private fun affiliates(id: String): Any {
        val owner = d.Affiliates.find { it["iAffiliateID"].asString == id }?.get("iFamilyOwnerID")
        val list = d.Affiliates.filter { id == "-1" || it["iFamilyOwnerID"] == owner }
        return answer(if (list.isEmpty()) -1 else 0, if (list.isEmpty()) text("UnknownAffiliate", d.Language, "AffiliateID" to id) else "", d.Language, "FamilyList" to list)
    }

    private fun handshake(q: JsonObject): Any {
        val dev = device(q.s("DeviceNum")); val veh = vehicle(q.s("VehNo")); val newer = newer(q.s("AppVersion"))
        if (veh != null) dev.VehNo = veh.VehNo
        dev.PMRegistrationKey = q.s("PMRegistrationKey")
        val messages = d.Messages.map { (lang, m) -> mapOf("lang" to lang, "Msg" to m.map { (k, v) -> mapOf("AppID" to "IVO", "MsgID" to k, "Message" to v) }) }
        return answer(if (veh == null) -7 else 0, if (veh == null) text("UnknownVehicle", dev.Language, "VehNo" to q.s("VehNo")) else activation(dev), dev.Language,
            "DriverName" to (veh?.DriverName ?: ""), "IsActivationRequired" to dev.ActivationRequired, "Messages" to messages,
            "Settings" to d.Settings.deepCopy().apply { if (s("SDHSAPIURL").isEmpty()) addProperty("SDHSAPIURL", url) }, "TripListRefreshTimeInMins" to refresh(),
            "NewVersionAvailable" to newer, "IVOAppDownloadLink" to if (newer) apkLink() else "")
    }

    private fun statusUpdate(q: JsonObject): Any {
        statusUpdates += q
        val dev = device(q.s("DeviceNum")); val newer = newer(q.s("AppVersion"))
        dev.Status = q.s("Status")
        return answer(0, activation(dev), dev.Language, "TripListRefreshTimeInMins" to refresh(), "IsActivationRequired" to dev.ActivationRequired,
            "bIsLatestAppAvailableForDownload" to newer, "IVOAppDownloadLink" to if (newer) apkLink() else "")
    }

    private fun face(t: Trip) = gson.toJsonTree(t).asJsonObject.apply {
        val r = d.Riders.first { it.RiderID == t.RiderID }
        addProperty("FaceImage", faces[r.RiderID])
        listOf("Left", "Right", "Up", "Down").forEach { side ->
            addProperty("FaceImage_$side", r.Sides?.get(side)?.let(::picture) ?: "")
        }
        addProperty("RiderName", r.Name); addProperty("ProgramID", r.ProgramID); addProperty("Lang", r.Lang)
    }
    private fun faceList(lang: String, trips: List<Trip>, code: Int = 0, msg: String = text("Faces", lang, "Count" to trips.size)) =
        answer(code, msg, lang, "RiderFaces" to trips.map(::face), "TripListRefreshTimeInMins" to refresh())
    private fun vehicleFaces(q: JsonObject): Any {
        val lang = device(q.s("DeviceNum")).Language; val veh = vehicle(q.s("VehNo"))
        return if (veh == null) faceList(lang, emptyList(), -7, text("UnknownVehicle", lang, "VehNo" to q.s("VehNo")))
        else faceList(lang, d.Trips.filter { it.VehNo == veh.VehNo })
    }

    private fun register(q: JsonObject): Any {
        val lang = q.s("language").ifEmpty { d.Language }; val pic = q.s("base64imagedatastring")
        val r = d.Riders.find { it.RiderID == q.s("riderid") && (q.s("userid").isEmpty() || it.ProgramID.toString() == q.s("userid")) }
            ?: return answer(-1, text("RiderNotFound", lang, "RiderID" to q.s("riderid")), lang, "AppID" to q.s("appid"))
        faces[r.RiderID] = pic; registeredFaces[r.RiderID] = pic; faceIndex[r.RiderID] = faceIndex.values.maxOrNull()!! + 1
        return answer(0, text("FaceRegistered", lang, "CustName" to r.Name), lang, "AppID" to q.s("appid"))
    }

    private fun onBoarding(q: JsonObject): Any {
        val qr = runCatching { gson.fromJson(q.s("QRJson"), JsonObject::class.java) }.getOrNull() ?: JsonObject()
        val riderId = q.s("RiderID").ifEmpty { qr.s("R") }; val programId = q.s("ProgramID").ifEmpty { qr.s("P") }; var conf = q.s("ConfirmationNo").ifEmpty { qr.s("C") }
        val r = d.Riders.find { it.RiderID == riderId && (programId.isEmpty() || it.ProgramID.toString() == programId) }
        val lang = qr.s("L").ifEmpty { r?.Lang ?: device(q.s("DeviceNum")).Language }
        var unknownId = ""
        var ok = false
        val msg = if (r == null) {
            if (riderId.isEmpty() && q.s("faceimage").isNotEmpty()) {
                unknownId = q.s("UnknownFaceImageID").ifEmpty { "U${++unknownSeq}" }
                text("UnknownFace", lang)
            } else text("RiderNotFound", lang, "RiderID" to riderId)
        } else {
            val t = d.Trips.find { it.RiderID == r.RiderID && it.VehNo.equals(q.s("VehNo").trim(), true) && (conf.isEmpty() || it.ConfirmationNo == conf) }
            if (t == null) text("NotOnThisVehicle", lang, "CustName" to r.Name, "VehNo" to q.s("VehNo"))
            else {
                ok = true; conf = t.ConfirmationNo
                val again = t.IsOnBoardedTrip
                t.IsOnBoardedTrip = true; onboarded += "${r.RiderID}/${r.ProgramID}/$conf"
                if (again) text("AlreadyOnBoard", lang, "CustName" to r.Name) else text("OnBoarded", lang, "CustName" to r.Name, "DOAdd" to t.DOAddress)
            }
        }
        return answer(if (ok) 0 else -1, msg, lang, "AOBSuccessful" to ok, "msgkey" to q.s("msgkey"), "RiderID" to (r?.RiderID ?: ""),
            "ProgramID" to (r?.ProgramID?.toString() ?: ""), "ConfirmationNo" to conf, "UnknownFaceImageID" to unknownId,
            "RiderName" to (r?.Name ?: ""), "FaceDirection" to q.s("FaceDirection"), "RiderLang" to lang)
    }

    private fun socket(id: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets[id] = webSocket; openSockets += webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text == "PING_ECHO_REQ" && webSocket !in muted) webSocket.send("PING_ECHO_RESP")
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closeCodes += code; webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(id, webSocket); openSockets -= webSocket }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(id, webSocket); openSockets -= webSocket }
    }

    companion object {
        val DEFAULT_DATA = File("stubs/host/backoffice-data.json")

        @JvmStatic @JvmOverloads
        fun start(dataFile: File = DEFAULT_DATA, port: Int = 0) = BackOffice(dataFile, port)

        /** The JSON that DetectorActivity.onMessage takes: {"data": {MessageType, MessageTitle, Message, CustomData}}. */
        @JvmStatic @JvmOverloads
        fun message(type: String, message: String = "", customData: Map<String, Any>? = null): String =
            Gson().toJson(mapOf("data" to mapOf("MessageType" to type, "MessageTitle" to type, "Message" to message, "CustomData" to customData)))

        /** Runs it alone: args [data file] [port]; prints its URL and keeps running. */
        @JvmStatic fun main(args: Array<String>) {
            val bo = start(args.getOrNull(0)?.let(::File) ?: DEFAULT_DATA, args.getOrNull(1)?.toInt() ?: 0)
            println("Back office stand-in at ${bo.url}")
            Thread.currentThread().join()
        }
    }
}
