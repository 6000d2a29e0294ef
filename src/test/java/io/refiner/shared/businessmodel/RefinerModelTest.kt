/*
 * Tests RefinerModel against a Ktor MockEngine. Each test instance starts the library's Koin
 * application with in-memory MapSettings and the mock, stores the ids a call needs, then runs
 * model calls. It checks the recorded request path, Authorization header and JSON body, the
 * settings the call wrote, and the two states the returned flow emits. The mock records each
 * request and answers with whatever reply and status hold at that moment, so tests change them
 * between calls to script the service.
 */
package io.refiner.shared.businessmodel

import com.russhwolf.settings.MapSettings
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.refiner.shared.api.Environment
import io.refiner.shared.initKoin
import io.refiner.shared.model.BaseResponse
import io.refiner.shared.model.DataState
import io.refiner.shared.model.request.FormActionRequest
import io.refiner.shared.model.request.IdentifyUserRequest
import io.refiner.shared.model.request.PingRequest
import io.refiner.shared.model.request.ShowFormRequest
import io.refiner.shared.model.request.StartSessionRequest
import io.refiner.shared.model.request.SubmitFormRequest
import io.refiner.shared.model.request.TrackEventRequest
import io.refiner.shared.model.request.TrackScreenRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RefinerModelTest {

    /**
     * JUnit Jupiter makes a new instance per test method by default, so settings, requests and
     * bodies start empty in every test.
     */
    private val settings = MapSettings()
    private val requests = mutableListOf<HttpRequestData>()
    private val bodies = mutableListOf<JsonObject>()
    private var status = HttpStatusCode.OK
    /**
     * The mock reads status and reply on every request. The default reply has message "ok" and
     * every other field null.
     */
    private var reply = reply()

    /**
     * initKoin replaces the library's Koin application with one holding this instance's settings
     * and mock engine, and it runs before RefinerModel() is built.
     */
    private val model: RefinerModel = run {
        val engine = MockEngine { request ->
            requests += request
            // Every request must carry a JSON object body; anything else throws inside the engine.
            bodies += Json.parseToJsonElement(request.body.toByteArray().decodeToString()).jsonObject
            respond(reply, status, headersOf(HttpHeaders.ContentType, "application/json"))
        }
        initKoin(settings, Environment("http://service.test/"), engine)
        RefinerModel()
    }

    /**
     * Token and formViewUuid are quoted when given and become JSON null otherwise, while
     * componentData is pasted in raw and must already be JSON text. For example, reply(token =
     * "t1") gives "token":"t1" and "form_view_uuid":null.
     */
    private fun reply(token: String? = null, formViewUuid: String? = null, componentData: String = "null") =
        """{"component":null,"component_data":$componentData,"message":"ok","on_screen_delay":null,""" +
            """"styles":null,"backdrop_close":null,"token":${token?.let { "\"$it\"" }},""" +
            """"form_view_uuid":${formViewUuid?.let { "\"$it\"" }}}"""

    /** Collects a call; its first emission is always the loading state. */
    private suspend fun Flow<DataState<BaseResponse>>.result(): DataState<BaseResponse> {
        // toList returns only once the flow completes, so a model flow that never finishes would
        // hang the test.
        val states = toList()
        assertEquals(listOf(DataState<BaseResponse>(isLoading = true)), states.take(1))
        // Exactly one result must follow the loading state.
        assertEquals(2, states.size)
        return states[1]
    }

    /**
     * These four keys are the ones assertSent compares against: project p1, user u1, locale de and
     * signature sig1.
     */
    private fun storeIds() {
        settings.putString("PROJECT_ID", "p1")
        settings.putString("USER_ID", "u1")
        settings.putString("LOCALE", "de")
        settings.putString("SIGNATURE", "sig1")
    }

    /**
     * Form actions and submits pass withLocale = false; FormActionRequest has no locale field.
     */
    private fun assertSent(action: String, withLocale: Boolean = true) {
        assertEquals("/mobile-sdk/v1/p1/$action", requests.last().url.encodedPath)
        val body = bodies.last()
        assertEquals(JsonPrimitive("u1"), body["contact_remote_id"])
        assertEquals(JsonPrimitive("sig1"), body["contact_remote_id_signature"])
        if (withLocale) assertEquals(JsonPrimitive("de"), body["locale"])
    }

    private fun identify(signature: String?) = IdentifyUserRequest(
        contactRemoteId = "u1", contactRemoteIdSignature = signature, mobilePlatform = "jvm",
        mobileOsVersion = "17", mobileSdkVersion = "1.0", statusBarHeight = 0
    )

    /**
     * plan "free" is set here so that assertSubmitMerges can see contextual data override it.
     */
    private fun submit(partial: Boolean) = SubmitFormRequest(
        contactAttributes = mapOf("rating" to 5, "plan" to "free"), isPartialSubmit = partial, formUuid = "f1",
        mobilePlatform = "jvm", mobileOsVersion = "17", mobileSdkVersion = "1.0", statusBarHeight = 0
    )

    @Test
    fun identifyUserStoresTokenAndSignature() = runTest {
        settings.putString("PROJECT_ID", "p1")
        reply = reply(token = "t1")
        val state = model.identifyUser(identify("sig1")).result()

        assertEquals("t1", state.data?.token)
        assertEquals("/mobile-sdk/v1/p1/identify-user", requests.last().url.encodedPath)
        // No token is stored yet, so the first call goes without Authorization.
        assertNull(requests.last().headers[HttpHeaders.Authorization])
        assertEquals("sig1", settings.getStringOrNull("SIGNATURE"))

        // The second reply has a null token, yet TOKEN stays "t1". A reply without a token does
        // not clear the stored one.
        reply = reply()
        model.identifyUser(identify(null)).result()
        assertEquals("Bearer t1", requests.last().headers[HttpHeaders.Authorization])
        assertEquals("t1", settings.getStringOrNull("TOKEN"))
        // Identifying with a null signature removes the stored SIGNATURE rather than leaving sig1.
        assertNull(settings.getStringOrNull("SIGNATURE"))
    }

    @Test
    fun trackEventSendsStoredIds() = runTest {
        storeIds()
        // The request's userId, locale and signature differ from the stored ones; assertSent
        // proves the stored values are sent instead.
        val request = TrackEventRequest(
            eventName = "purchase", userId = "other", locale = "en", signature = "forged",
            mobilePlatform = "jvm", mobileOsVersion = "17", mobileSdkVersion = "1.0", statusBarHeight = 0
        )
        assertEquals("ok", model.trackEvent(request).result().data?.message)
        assertSent("track-event")
        assertEquals(JsonPrimitive("purchase"), bodies.last()["event_name"])
    }

    @Test
    fun trackScreenSendsStoredIdsAndKeepsScreenName() = runTest {
        storeIds()
        model.trackScreen(TrackScreenRequest("home", userId = "other", locale = "en")).result()
        assertSent("track-screen")
        assertEquals("home", model.screenName)
    }

    @Test
    fun showFormSendsStoredIdsAndRebuildsComponentDataJson() = runTest {
        storeIds()
        // component_data arrives as an object. The model must turn it back into the same compact
        // JSON text.
        reply = reply(componentData = """{"form_uuid":"f1","questions":[1,2]}""")
        val state = model.showForm(ShowFormRequest("f1", userId = "other")).result()
        assertSent("show-form")
        assertEquals(JsonPrimitive("f1"), bodies.last()["form_uuid"])
        assertEquals("""{"form_uuid":"f1","questions":[1,2]}""", state.data?.componentDataJson)
    }

    @Test
    fun pingSendsStoredIdsAndKeepsScreenName() = runTest {
        storeIds()
        model.ping(PingRequest("settings", userId = "other")).result()
        assertSent("ping")
        assertEquals("settings", model.screenName)
    }

    @Test
    fun startSessionSendsStoredIdsAndKeepsScreenName() = runTest {
        storeIds()
        val request = StartSessionRequest(
            screenName = "launch", userId = "other", mobilePlatform = "jvm", mobileOsVersion = "17",
            mobileSdkVersion = "1.0", statusBarHeight = 0
        )
        model.startSession(request).result()
        assertSent("start-session")
        assertEquals("launch", model.screenName)
    }

    @Test
    fun markFormAsShownKeepsFormViewAndSendsTraitsOnlyAfterSetUser() = runTest {
        storeIds()
        settings.putString("USER_TRAITS", """{"plan":"pro"}""")
        reply = reply(formViewUuid = "fv1")
        // The request's "stale" view id is not sent. The state returns fv1 from the reply.
        val state = model.markFormAsShown(FormActionRequest("f1", formViewUuid = "stale")).result()
        assertEquals("fv1", state.data?.formViewUuid)
        assertSent("mark-form-as-shown", withLocale = false)
        assertNull(bodies.last()["form_view_uuid"])
        // USER_TRAITS is stored, but without SET_USER_CALLED it is not sent.
        assertNull(bodies.last()["updated_contact_attributes"])

        // Once the flag is true, the stored traits text is parsed and sent as
        // updated_contact_attributes.
        settings.putBoolean("SET_USER_CALLED", true)
        model.markFormAsShown(FormActionRequest("f1")).result()
        assertEquals(buildJsonObject { put("plan", "pro") }, bodies.last()["updated_contact_attributes"])
    }

    /**
     * markFormAsShown runs first so the model holds fv1 for the submit.
     */
    private suspend fun assertSubmitMerges(partial: Boolean, call: (SubmitFormRequest) -> Flow<DataState<BaseResponse>>) {
        storeIds()
        settings.putString("CONTEXTUAL_DATA", """{"plan":"pro","app":"demo"}""")
        reply = reply(formViewUuid = "fv1")
        model.markFormAsShown(FormActionRequest("f1")).result()

        assertEquals("ok", call(submit(partial)).result().data?.message)
        assertSent(if (partial) "partial-submit-form" else "submit-form", withLocale = false)
        val body = bodies.last()
        // Contextual data is merged over the request's attributes, and its value wins: {rating 5,
        // plan free} plus {plan pro, app demo} gives {rating 5, plan pro, app demo}. JsonObject
        // equality ignores key order.
        assertEquals(Json.parseToJsonElement("""{"rating":5,"plan":"pro","app":"demo"}"""), body["contact_attributes"])
        assertEquals(JsonPrimitive("fv1"), body["form_view_uuid"])
        assertEquals(JsonPrimitive(partial), body["is_partial_submit"])
    }

    @Test
    fun partialSubmitFormMergesContextualDataAndSendsFormView() = runTest {
        assertSubmitMerges(partial = true) { model.partialSubmitForm(it) }
    }

    @Test
    fun submitFormMergesContextualDataAndSendsFormView() = runTest {
        assertSubmitMerges(partial = false) { model.submitForm(it) }
    }

    @Test
    fun dismissFormSendsFormViewAndClearsAttributes() = runTest {
        storeIds()
        reply = reply(formViewUuid = "fv1")
        model.markFormAsShown(FormActionRequest("f1")).result()

        // Both the request's view id "other" and its attributes are ignored by dismissForm.
        val request = FormActionRequest("f1", formViewUuid = "other", updatedContactAttributes = buildJsonObject { put("a", 1) })
        model.dismissForm(request).result()
        assertSent("dismiss-form", withLocale = false)
        assertEquals(JsonPrimitive("fv1"), bodies.last()["form_view_uuid"])
        assertNull(bodies.last()["updated_contact_attributes"])
    }

    @Test
    fun missingStoredIdsGiveErrorsAndSendNothing() = runTest {
        settings.putString("PROJECT_ID", "p1")
        assertEquals(DataState<BaseResponse>(null, "UserId is required!"), model.ping(PingRequest()).result())

        settings.remove("PROJECT_ID")
        settings.putString("USER_ID", "u1")
        assertEquals(DataState<BaseResponse>(null, "ProjectId is required!"), model.ping(PingRequest()).result())
        // identifyUser still needs the stored project id even though it brings its own contact id.
        assertEquals(DataState<BaseResponse>(null, "ProjectId is required!"), model.identifyUser(identify(null)).result())
        // Every error here comes before any request reaches the engine.
        assertTrue(requests.isEmpty())
    }

    @Test
    fun failedOrUndecodableRepliesGiveErrorStates() = runTest {
        storeIds()
        // A 500 status with a non-JSON body and a 401 status with a valid body give the same error
        // state.
        status = HttpStatusCode.InternalServerError
        reply = "server error"
        assertEquals(DataState<BaseResponse>(null, "Unable to trackScreen!"), model.trackScreen(TrackScreenRequest("home")).result())
        status = HttpStatusCode.Unauthorized
        reply = reply()
        assertEquals(DataState<BaseResponse>(null, "Unable to trackScreen!"), model.trackScreen(TrackScreenRequest("home")).result())

        status = HttpStatusCode.OK
        // A 200 reply missing required keys fails decoding, and identifyUser reports it with its
        // own message.
        reply = """{"message":"missing keys"}"""
        assertEquals(DataState<BaseResponse>(null, "Unable to identify user"), model.identifyUser(identify(null)).result())
        // All three failing calls reached the mock, so these errors come from the replies and not
        // from checks made before sending.
        assertEquals(3, requests.size)
    }
}
