/*
 * Sends the SDK's calls to the backend as JSON POST requests and decodes each reply into a
 * BaseResponse. One HttpClient, built once from the injected engine, is shared by every public
 * method. Each method only picks an action path under mobile-sdk/v1/{projectId} and passes its
 * request object to apiRequest. apiRequest sets the content type, the optional bearer token, the
 * body and the URL, which is getUrl(environment) with the path appended. Non-2xx statuses,
 * timeouts and replies that cannot be decoded reach the caller as exceptions thrown from the
 * suspend calls.
 */
package io.refiner.shared.api

import co.touchlab.kermit.Logger
import co.touchlab.stately.ensureNeverFrozen
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.reflect.typeInfo
import io.refiner.shared.model.BaseResponse
import io.refiner.shared.model.request.FormActionRequest
import io.refiner.shared.model.request.IdentifyUserRequest
import io.refiner.shared.model.request.PingRequest
import io.refiner.shared.model.request.ShowFormRequest
import io.refiner.shared.model.request.StartSessionRequest
import io.refiner.shared.model.request.SubmitFormRequest
import io.refiner.shared.model.request.TrackEventRequest
import io.refiner.shared.model.request.TrackScreenRequest
import kotlinx.serialization.json.Json

class RefinerApiImpl(
    private val log: Logger,
    engine: HttpClientEngine,
    private val environment: Environment
) : RefinerApi {

    /**
     * Built once per instance and reused by every call, so its plugins apply to all requests.
     */
    private val client = HttpClient(engine) {
        // A non-2xx status throws, so it reaches the caller as an error even when its body decodes.
        expectSuccess = true
        install(ContentNegotiation) {
            // Extra fields in a reply are skipped instead of failing the decode into BaseResponse.
            json(Json { ignoreUnknownKeys = true })
        }
        install(Logging) {
            // Passes Ktor's log lines on to the injected Kermit logger at verbose level.
            logger = object : io.ktor.client.plugins.logging.Logger {
                override fun log(message: String) {
                    this@RefinerApiImpl.log.v(message)
                }
            }
            // INFO logs request lines and response statuses, but not headers or bodies.
            level = LogLevel.INFO
        }
        install(HttpTimeout) {
            // Caps each whole request at 30 seconds; a slower call throws a timeout exception to
            // the caller.
            requestTimeoutMillis = 30_000
        }
    }

    init {
        // Any later attempt to freeze this instance fails, so the client it holds stays mutable.
        ensureNeverFrozen()
    }

    /**
     * For projectId "abc", the request goes to the base URL followed by
     * mobile-sdk/v1/abc/identify-user.
     */
    override suspend fun identifyUser(
        identifyUserRequest: IdentifyUserRequest,
        projectId: String,
        token: String?
    ): BaseResponse = client
        .post { apiRequest("mobile-sdk/v1/$projectId/identify-user", identifyUserRequest, token) }
        .body()

    override suspend fun trackEvent(trackEventRequest: TrackEventRequest, projectId: String, token: String?): BaseResponse =
        client
            .post { apiRequest("mobile-sdk/v1/$projectId/track-event", trackEventRequest, token) }
            .body()

    override suspend fun trackScreen(trackScreenRequest: TrackScreenRequest, projectId: String, token: String?): BaseResponse =
        client
            .post { apiRequest("mobile-sdk/v1/$projectId/track-screen", trackScreenRequest, token) }
            .body()

    override suspend fun showForm(showFormRequest: ShowFormRequest, projectId: String, token: String?): BaseResponse =
        client
            .post { apiRequest("mobile-sdk/v1/$projectId/show-form", showFormRequest, token) }
            .body()

    /**
     * Takes the same request type as submitForm and differs only in the path it posts to.
     */
    override suspend fun partialSubmitForm(submitFormRequest: SubmitFormRequest, projectId: String, token: String?): BaseResponse =
        client
            .post { apiRequest("mobile-sdk/v1/$projectId/partial-submit-form", submitFormRequest, token) }
            .body()

    override suspend fun submitForm(submitFormRequest: SubmitFormRequest, projectId: String, token: String?): BaseResponse =
        client
            .post { apiRequest("mobile-sdk/v1/$projectId/submit-form", submitFormRequest, token) }
            .body()

    /**
     * dismissForm and markFormAsShown both send a FormActionRequest and differ only in path.
     */
    override suspend fun dismissForm(formActionRequest: FormActionRequest, projectId: String, token: String?): BaseResponse =
        client
            .post { apiRequest("mobile-sdk/v1/$projectId/dismiss-form", formActionRequest, token) }
            .body()

    override suspend fun markFormAsShown(formActionRequest: FormActionRequest, projectId: String, token: String?): BaseResponse =
        client
            .post { apiRequest("mobile-sdk/v1/$projectId/mark-form-as-shown", formActionRequest, token) }
            .body()

    override suspend fun ping(pingRequest: PingRequest, projectId: String, token: String?): BaseResponse =
        client
            .post { apiRequest("mobile-sdk/v1/$projectId/ping", pingRequest, token) }
            .body()

    override suspend fun startSession(startSessionRequest: StartSessionRequest, projectId: String, token: String?): BaseResponse =
        client
            .post { apiRequest("mobile-sdk/v1/$projectId/start-session", startSessionRequest, token) }
            .body()

    /**
     * Runs inside the post builder, so each call gets fresh headers, body and URL.
     */
    private fun HttpRequestBuilder.apiRequest(path: String, body: Any? = null, token: String?) {
        contentType(ContentType.Application.Json)
        // A null token leaves out the Authorization header entirely.
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        body?.let {
            // Prebuilt content is sent as it is, with no body type, so it skips JSON conversion.
            if (body is OutgoingContent) {
                setBody(body)
                this.bodyType = null
            } else {
                setBody(it)
                // Other bodies are declared as Any, not as the request's own class, before
                // ContentNegotiation encodes them.
                this.bodyType = typeInfo<Any>()
            }
        }
        // The environment is read on every call, so the base URL follows whatever getUrl returns
        // at that time.
        val baseUrl = getUrl(environment)
        url {
            takeFrom(baseUrl)
            // The action path is appended after the base URL's own path, not in place of it.
            appendPathSegments(path)
        }
    }

}
