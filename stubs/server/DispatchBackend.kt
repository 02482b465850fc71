// Stand-in for the dispatch backend under /app-api/: session login/logout, vehicles available/choose,
// profile get/update and einsteiger start/finish, with the JSON shapes of the app's
// data/network classes. Drivers and vehicles come from drivers.json; sessions, profiles and
// orders live in memory while the stub runs.
package stubs.server

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * handle parses the body as a JSON object (anything else gets bad_request) and picks the handler
 * by endpoint; for start and finish it adds a null auftrag or auftragsnummer when a refusal lacks
 * one. Every handler except login goes through withSession, which refuses a blank, unknown or
 * expired token (dropping it from sessions) and a fahrer_id other than the session's; a missing
 * one counts as -1 except at logout, and finish never checks it. Login issues a random
 * 48-hex-digit token that never expires when sessionSeconds is null. Order numbers are 100000 plus
 * a counter, so the first is 100001.
 */
class DispatchBackend(driversFile: File, private val sessionSeconds: Long?) {

    private class Driver(
        val id: Int,
        val username: String,
        val password: String,
        val profile: JsonObject,
        val vehicles: List<JsonObject>
    )

    private class Session(val fahrerId: Int, val expiresAtMillis: Long) {
        @Volatile var fahrzeugId: Int? = null
    }

    private class Order(val id: Int, val nummer: String, val fahrerId: Int, val fahrzeugId: Int) {
        @Volatile var open = true
    }

    private val drivers: List<Driver>
    private val profiles = ConcurrentHashMap<Int, JsonObject>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val orders = ConcurrentHashMap<String, Order>()
    private val orderIds = AtomicInteger(0)
    private val random = SecureRandom()

    init {
        check(driversFile.isFile) {
            "${driversFile.absolutePath} not found: run from the project root or pass the file"
        }
        val root = Json.parseToJsonElement(driversFile.readText()).jsonObject
        drivers = root.getValue("drivers").jsonArray.map { it.jsonObject }.map { d ->
            Driver(
                id = d.getValue("fahrer_id").jsonPrimitive.int,
                username = d.getValue("username").jsonPrimitive.content,
                password = d.getValue("password").jsonPrimitive.content,
                profile = d.getValue("profile").jsonObject,
                vehicles = d.getValue("vehicles").jsonArray.map { it.jsonObject }
            )
        }
        drivers.forEach { profiles[it.id] = it.profile }
    }

    /** Answers one call; [endpoint] is the path after /app-api/. Null means no such endpoint. */
    fun handle(endpoint: String, body: String, bearer: String?): JsonObject? {
        val req = try {
            Json.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return refuse("bad_request", "Ungültige Anfrage.")
        return when (endpoint) {
            "api/v1/session/login" -> login(req)
            "api/v1/session/logout" -> logout(req)
            "api/v1/vehicles/available" -> available(req)
            "api/v1/vehicles/choose" -> choose(req)
            "api/v1/profile/get" -> profileGet(req)
            "api/v1/profile/update" -> profileUpdate(req)
            "api/v1/einsteiger/start" -> start(req, bearer).withNull("auftrag")
            "api/v1/einsteiger/finish" -> finish(req, bearer).withNull("auftragsnummer")
            else -> null
        }
    }

    private fun login(req: JsonObject): JsonObject {
        val identifier = req.str("identifier")?.trim().orEmpty()
        val password = req.str("password").orEmpty()
        val driver = drivers.firstOrNull {
            identifier.isNotEmpty() && (it.username.equals(identifier, ignoreCase = true) ||
                profiles[it.id]?.str("email").equals(identifier, ignoreCase = true))
        }
        if (driver == null || driver.password != password) {
            return refuse("invalid_credentials", "Benutzername oder Passwort falsch.")
        }
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        sessions[token] = Session(driver.id, sessionSeconds?.let { System.currentTimeMillis() + it * 1000 } ?: Long.MAX_VALUE)
        return ok {
            put("data", buildJsonObject {
                put("session_token", token)
                sessionSeconds?.let { put("expires_in", it) }
                put("fahrer_id", driver.id)
            })
        }
    }

    private fun logout(req: JsonObject): JsonObject {
        val token = req.str("session_token")
        return withSession(token, req.int("fahrer_id")) {
            sessions.remove(token)
            ok { put("message", "Abmeldung erfolgreich.") }
        }
    }

    private fun available(req: JsonObject): JsonObject =
        withSession(req.str("session_token"), req.int("fahrer_id") ?: -1) { session ->
            ok { put("vehicles", JsonArray(driver(session).vehicles)) }
        }

    private fun choose(req: JsonObject): JsonObject =
        withSession(req.str("session_token"), req.int("fahrer_id") ?: -1) { session ->
            val vehicle = vehicleOf(session, req.int("fahrzeug_id"))
                ?: return@withSession unknownVehicle()
            session.fahrzeugId = vehicle.getValue("id").jsonPrimitive.int
            ok {
                put("data", buildJsonObject {
                    put("fahrer_id", session.fahrerId)
                    put("fahrzeug_id", session.fahrzeugId)
                    put("kennzeichen", vehicle["kennzeichen"] ?: JsonNull)
                    put("konzession", vehicle["konzession"] ?: JsonNull)
                })
            }
        }

    private fun profileGet(req: JsonObject): JsonObject =
        withSession(req.str("token"), req.int("fahrer_id") ?: -1) { session ->
            ok { put("data", profiles.getValue(session.fahrerId)) }
        }

    private fun profileUpdate(req: JsonObject): JsonObject =
        withSession(req.str("token"), req.int("fahrer_id") ?: -1) { session ->
            profiles[session.fahrerId] = buildJsonObject {
                PROFILE_KEYS.forEach { key -> put(key, req[key] ?: JsonNull) }
            }
            ok { put("message", "Profil gespeichert.") }
        }

    private fun start(req: JsonObject, bearer: String?): JsonObject =
        withSession(req.str("session_token") ?: bearer, req.int("fahrer_id") ?: -1) { session ->
            val vehicle = vehicleOf(session, req.int("fahrzeug_id")) ?: return@withSession unknownVehicle()
            val id = orderIds.incrementAndGet()
            val order = Order(id, (100000 + id).toString(), session.fahrerId, vehicle.getValue("id").jsonPrimitive.int)
            orders[order.nummer] = order
            ok {
                put("auftrag", buildJsonObject {
                    put("id", order.id)
                    put("auftragsnummer", order.nummer)
                    put("fahrer_id", order.fahrerId)
                    put("fahrzeug_id", order.fahrzeugId)
                })
            }
        }

    private fun finish(req: JsonObject, bearer: String?): JsonObject =
        withSession(req.str("session_token") ?: bearer, null) { session ->
            val order = orders[req.str("auftragsnummer")]
            // Closed once: a second finish of the same number is refused.
            if (order == null || order.fahrerId != session.fahrerId || !order.open) {
                return@withSession refuse("unknown_order", "Auftrag unbekannt oder bereits abgeschlossen.")
            }
            order.open = false
            ok { put("auftragsnummer", order.nummer) }
        }

    /**
     * Runs [block] for a live session of [token]; [fahrerId], when given, must be that session's
     * driver.
     */
    private inline fun withSession(token: String?, fahrerId: Int?, block: (Session) -> JsonObject): JsonObject {
        if (token.isNullOrBlank()) return refuse("missing_token", "Kein Sitzungstoken übermittelt.")
        val session = sessions[token]
        if (session == null || session.expiresAtMillis <= System.currentTimeMillis()) {
            sessions.remove(token)
            return refuse("invalid_session", "Sitzung ungültig oder abgelaufen. Bitte neu anmelden.")
        }
        if (fahrerId != null && fahrerId != session.fahrerId) {
            return refuse("forbidden", "Fahrer-ID passt nicht zur Sitzung.")
        }
        return block(session)
    }

    private fun driver(session: Session) = drivers.first { it.id == session.fahrerId }

    private fun vehicleOf(session: Session, fahrzeugId: Int?): JsonObject? =
        driver(session).vehicles.firstOrNull { it.int("id") == fahrzeugId }

    private fun unknownVehicle() =
        refuse("unknown_vehicle", "Fahrzeug nicht gefunden oder nicht für diesen Fahrer freigegeben.")

    private fun ok(fields: JsonObjectBuilder.() -> Unit) = buildJsonObject {
        put("ok", true)
        fields()
    }

    private fun refuse(code: String, message: String) = buildJsonObject {
        put("ok", false)
        put("code", code)
        put("message", message)
    }

    private fun JsonObject.withNull(key: String) = if (key in this) this else JsonObject(this + (key to JsonNull))

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull

    private companion object {
        val PROFILE_KEYS = listOf("name", "street", "postalCode", "city", "email", "phone")
    }
}
