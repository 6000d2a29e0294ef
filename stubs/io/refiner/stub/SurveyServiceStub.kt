/*
 * Stand-in for the survey service, for local runs of the library only; it is not the real service.
 * It keeps every project in memory and answers the ten calls of RefinerApiImpl from what it was
 * sent. Start: SurveyServiceStub <port>; it listens on 127.0.0.1.
 */
package io.refiner.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.util.UUID

private class Contact(var attributes: JsonElement?, var locale: String?, val recorded: MutableList<String> = mutableListOf())

private class FormView(val contactId: String?, val formUuid: String, var answers: JsonElement? = null, var state: String = "shown")

private class Project {
    val contacts = mutableMapOf<String, Contact>()
    val tokens = mutableMapOf<String, String>()
    val formViews = mutableMapOf<String, FormView>()

    fun contact(id: String?): Contact = contacts.getOrPut(id ?: "") { Contact(null, null) }
}

private class Reply(
    val status: Int,
    val message: String?,
    val token: String? = null,
    val formViewUuid: String? = null,
    val component: String? = null,
    val componentData: JsonElement? = null,
)

private val projects = mutableMapOf<String, Project>()
private val path = Regex("^/mobile-sdk/v1/([^/]+)/([a-z-]+)$")

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun handle(projectId: String, action: String, authorization: String?, body: JsonObject): Reply {
    val project = projects.getOrPut(projectId) { Project() }
    val contactId = body.string("contact_remote_id")
    if (action == "identify-user") {
        val contact = project.contact(contactId)
        contact.attributes = body["contact_attributes"]
        contact.locale = body.string("locale")
        val token = UUID.randomUUID().toString()
        project.tokens[token] = contactId ?: ""
        return Reply(200, "Identified contact $contactId", token = token)
    }
    val token = authorization?.removePrefix("Bearer ")
    if (token != null && token !in project.tokens) return Reply(401, "Unknown token")
    return when (action) {
        "track-event", "track-screen", "ping", "start-session" -> {
            val name = body.string(if (action == "track-event") "event_name" else "screen_name") ?: action
            val recorded = project.contact(contactId).recorded.apply { add(name) }
            Reply(200, "Recorded $action '$name' for contact $contactId, who now has ${recorded.size}")
        }
        "show-form" -> {
            val formUuid = body.string("form_uuid")
            val data = buildJsonObject {
                put("form_uuid", formUuid)
                put("contact_remote_id", contactId)
                put("locale", body.string("locale") ?: project.contact(contactId).locale)
            }
            Reply(200, "Form $formUuid", component = "form-$formUuid", componentData = data)
        }
        "mark-form-as-shown" -> {
            val formViewUuid = UUID.randomUUID().toString()
            project.formViews[formViewUuid] = FormView(contactId, body.string("form_uuid") ?: "")
            Reply(200, "Opened form view for contact $contactId", formViewUuid = formViewUuid)
        }
        "partial-submit-form", "submit-form", "dismiss-form" -> {
            val formViewUuid = body.string("form_view_uuid")
            val formView = project.formViews[formViewUuid] ?: return Reply(404, "Unknown form view $formViewUuid")
            if (action == "dismiss-form") {
                formView.state = "dismissed"
            } else {
                formView.answers = body["contact_attributes"]
                formView.state = if (action == "partial-submit-form") "partial" else "submitted"
            }
            Reply(200, "Form view $formViewUuid of form ${formView.formUuid} is ${formView.state}: ${formView.answers ?: JsonNull}", formViewUuid = formViewUuid)
        }
        else -> Reply(404, "Unknown action $action")
    }
}

private fun respond(exchange: HttpExchange, reply: Reply) {
    val json = buildJsonObject {
        put("component", reply.component)
        put("component_data", reply.componentData ?: JsonNull)
        put("message", reply.message)
        put("on_screen_delay", null as Int?)
        put("styles", null as String?)
        put("backdrop_close", null as Boolean?)
        put("token", reply.token)
        put("form_view_uuid", reply.formViewUuid)
    }
    val bytes = json.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: error("usage: SurveyServiceStub <port>")
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        val match = path.matchEntire(exchange.requestURI.path)
        val reply = if (exchange.requestMethod != "POST" || match == null) {
            Reply(404, "Not found")
        } else try {
            val body = exchange.requestBody.readBytes().decodeToString()
            handle(match.groupValues[1], match.groupValues[2], exchange.requestHeaders.getFirst("Authorization"),
                Json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject)
        } catch (e: IllegalArgumentException) {
            Reply(400, "Bad request: ${e.message}")
        }
        respond(exchange, reply)
    }
    server.start()
    println("Survey service stand-in listening on http://127.0.0.1:$port/")
}
