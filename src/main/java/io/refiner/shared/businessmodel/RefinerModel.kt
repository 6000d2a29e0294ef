/*
 * Wraps each RefinerApi call in a cold Flow that emits a loading DataState and then the outcome.
 * Each public method only builds the flow. Its private suspend counterpart fills the request with
 * the user id, locale and signature read from Settings, requires a project id, sends the request,
 * keeps any token the response returns, logs, and turns any exception into an error DataState.
 * Settings values such as token, signature and screen name persist across calls. formViewUuid
 * lives only in memory: markFormAsShown sets it, and submit, partial submit and dismiss send it,
 * so they carry a view id only after a successful markFormAsShown. Nothing runs until a flow is
 * collected.
 */
package io.refiner.shared.businessmodel

import co.touchlab.kermit.Logger
import co.touchlab.stately.ensureNeverFrozen
import com.russhwolf.settings.Settings
import io.refiner.shared.LibKoinComponent
import io.refiner.shared.api.RefinerApi
import io.refiner.shared.ext.addUpdateJsoObject
import io.refiner.shared.ext.toJsonElement
import io.refiner.shared.ext.toJsonString
import io.refiner.shared.injectLogger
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
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.koin.core.component.inject

/**
 * Koin resolves log, settings and refinerApi lazily through the delegates, so the first access to
 * each one does the lookup.
 */
class RefinerModel : LibKoinComponent {

    private val log: Logger by injectLogger(this)
    private val settings: Settings by inject()
    private val refinerApi: RefinerApi by inject()

    init {
        // Stately makes any later attempt to freeze this instance throw. This keeps the mutable
        // formViewUuid and the Settings writes usable under Kotlin/Native's freezing memory model.
        this.ensureNeverFrozen()
    }

    /**
     * This class reads PROJECT_ID, USER_ID, LOCALE, CONTEXTUAL_DATA, USER_TRAITS and
     * SET_USER_CALLED but never writes them. Each getter returns null when its key was never
     * stored.
     */
    private fun getProjectId() = settings.getStringOrNull("PROJECT_ID")

    private fun getUserId() = settings.getStringOrNull("USER_ID")

    private fun getLocale() = settings.getStringOrNull("LOCALE")

    private fun getContextualData() = settings.getStringOrNull("CONTEXTUAL_DATA")

    private fun getToken() = settings.getStringOrNull("TOKEN")

    /**
     * Overwrites the stored token. Every successful request that gets a token back calls this, so
     * the next request sends the newest token.
     */
    private fun setToken(token: String) {
        settings.putString("TOKEN", token)
    }

    private fun getSignature() = settings.getStringOrNull("SIGNATURE")

    /**
     * Null removes the key rather than keeping the old value. An identify request without a
     * signature therefore clears the signature from an earlier identify.
     */
    private fun setSignature(signature: String? = null) {
        if (signature != null) {
            settings.putString("SIGNATURE", signature)
        } else {
            settings.remove("SIGNATURE")
        }
    }

    private fun getUserTraits() = settings.getStringOrNull("USER_TRAITS")

    /**
     * Reads false when the key has never been written, so user traits are then left out of
     * markFormAsShown.
     */
    private fun getSetUserCalled() = settings.getBoolean("SET_USER_CALLED", false)

    /**
     * Persisted, not in memory. trackScreen, ping and startSession write it when their flow is
     * collected. Assigning null deletes the key.
     */
    var screenName: String?
        get() = settings.getStringOrNull("SCREEN_NAME")
        set(value) {
            if (value != null) {
                settings.putString("SCREEN_NAME", value)
            } else {
                settings.remove("SCREEN_NAME")
            }
        }

    /**
     * Starts null and is lost with this instance. Only a successful markFormAsShown replaces it.
     */
    private var formViewUuid: String? = null

    /**
     * Unlike the other calls, this one needs no stored user id and sends the request unchanged.
     * The `?: return` inside the argument list leaves the function before any network call when no
     * project id is stored. The token argument may be null.
     */
    private suspend fun identifyUserViaNetwork(request: IdentifyUserRequest): DataState<BaseResponse> {
        return try {
            val response =
                refinerApi.identifyUser(request, getProjectId() ?: return DataState(
                    null,
                    PROJECT_ID_REQUIRED
                ), getToken())
            // Only a non-null token replaces the stored one. A response without a token keeps the
            // previous value.
            response.token?.let {
                setToken(it)
            }

            log.i { "*************" }
            log.i { "IdentifyUser request sent" }
            log.i { "userId: ${request.contactRemoteId}" }
            request.contactAttributes?.let { attributes ->
                log.i { "userTraits: ${toJsonString(attributes)}" }
            }
            request.locale?.let { locale ->
                log.i { "locale: $locale" }
            }
            request.contactRemoteIdSignature?.let { signature ->
                log.i { "signature: $signature" }
            }
            // Reached only after the API call returns, so a failed identify leaves the stored
            // signature as it was.
            setSignature(request.contactRemoteIdSignature)

            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to identify user!" }
            DataState(null, "Unable to identify user")
        }
    }

    fun identifyUser(request: IdentifyUserRequest): Flow<DataState<BaseResponse>> {
        // Each collection sends a new request and emits exactly two values: loading, then the
        // result or error state.
        return flow {
            emit(DataState(isLoading = true))
            emit(identifyUserViaNetwork(request))
        }
    }

    private suspend fun trackEventViaNetwork(request: TrackEventRequest): DataState<BaseResponse> {
        return try {
            // copy replaces any userId, locale or signature the caller set with the stored values.
            // The user id is checked before the project id, so with both missing the error is
            // USER_ID_REQUIRED and no request is sent.
            val newRequest = request.copy(
                userId = getUserId() ?: return DataState(null, USER_ID_REQUIRED),
                locale = getLocale(),
                signature = getSignature(),
            )

            val response =
                refinerApi.trackEvent(newRequest, getProjectId() ?: return DataState(
                    null,
                    PROJECT_ID_REQUIRED
                ), getToken())
            response.token?.let {
                setToken(it)
            }

            log.i { "*************" }
            log.i { "TrackEvent request sent for eventName: ${request.eventName}" }
            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to trackEvent!" }
            DataState(null, "Unable to trackEvent")
        }
    }

    fun trackEvent(request: TrackEventRequest): Flow<DataState<BaseResponse>> {
        return flow {
            emit(DataState(isLoading = true))
            emit(trackEventViaNetwork(request))
        }
    }

    private suspend fun trackScreenViaNetwork(request: TrackScreenRequest): DataState<BaseResponse> {
        return try {
            val newRequest = request.copy(
                userId = getUserId() ?: return DataState(null, USER_ID_REQUIRED),
                locale = getLocale(),
                signature = getSignature(),
            )

            val response =
                refinerApi.trackScreen(
                    newRequest, getProjectId() ?: return DataState(
                        null,
                        PROJECT_ID_REQUIRED
                    ), getToken()
                )
            response.token?.let {
                setToken(it)
            }

            log.i { "*************" }
            log.i { "TrackScreen request sent for eventName: ${request.screenName}" }
            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to trackScreen!" }
            DataState(null, "Unable to trackScreen!")
        }
    }

    fun trackScreen(request: TrackScreenRequest): Flow<DataState<BaseResponse>> {
        return flow {
            // Stored as soon as the flow is collected, before the request. It stays even if the
            // user id is missing or the call fails.
            screenName = request.screenName
            emit(DataState(isLoading = true))
            emit(trackScreenViaNetwork(request))
        }
    }

    private suspend fun showFormViaNetwork(request: ShowFormRequest): DataState<BaseResponse> {
        return try {
            val newRequest = request.copy(
                userId = getUserId() ?: return DataState(null, USER_ID_REQUIRED),
                locale = getLocale(),
                signature = getSignature(),
            )

            val response =
                refinerApi.showForm(newRequest, getProjectId() ?: return DataState(
                    null,
                    PROJECT_ID_REQUIRED
                ), getToken())
            response.token?.let {
                setToken(it)
            }

            log.i { "*************" }
            log.i { "ShowForm request sent for formId: ${request.formUuid}" }
            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to send showForm!" }
            DataState(null, "Unable to send showForm!")
        }
    }

    fun showForm(request: ShowFormRequest): Flow<DataState<BaseResponse>> {
        return flow {
            emit(DataState(isLoading = true))
            emit(showFormViaNetwork(request))
        }
    }

    private suspend fun partialSubmitFormViaNetwork(request: SubmitFormRequest): DataState<BaseResponse> {
        return try {
            val userId = getUserId() ?: return DataState(null, USER_ID_REQUIRED)
            val contextualData = getContextualData()
            // Stored contextual data is merged into the contact attributes when both are present
            val contactAttributes = if (contextualData != null) {
                val requestJson = request.contactAttributes?.toJsonElement()?.jsonObject
                if (requestJson != null) {
                    requestJson.addUpdateJsoObject(
                        Json.parseToJsonElement(
                            contextualData
                        ) as JsonObject
                    )
                } else {
                    request.contactAttributes
                }
            } else {
                request.contactAttributes
            }

            // No locale is set here, unlike in the tracking calls. formViewUuid is whatever the
            // last successful markFormAsShown returned, or null if none has run.
            val newRequest = request.copy(
                userId = userId,
                signature = getSignature(),
                formViewUuid = formViewUuid,
                contactAttributes = contactAttributes,
            )
            // The project id is checked only after the merge, so a bad CONTEXTUAL_DATA value gives
            // the generic error even when no project id is stored.
            val response =
                refinerApi.partialSubmitForm(
                    newRequest, getProjectId() ?: return DataState(
                        null,
                        PROJECT_ID_REQUIRED
                    ), getToken()
                )
            response.token?.let {
                setToken(it)
            }

            log.i { "*************" }
            log.i { "PartialSubmitForm request sent for formId: ${request.formUuid}" }
            // Logs the merged attributes that were sent, not the caller's original ones.
            contactAttributes?.let { log.i { toJsonString(it) } }
            request.accountAttributes?.let { log.i { toJsonString(it) } }
            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to send partialSubmitForm!" }
            DataState(null, "Unable to send partialSubmitForm!")
        }
    }

    fun partialSubmitForm(request: SubmitFormRequest): Flow<DataState<BaseResponse>> {
        return flow {
            emit(DataState(isLoading = true))
            emit(partialSubmitFormViaNetwork(request))
        }
    }

    /**
     * Repeats partialSubmitFormViaNetwork step for step, differing only in endpoint and messages.
     * A change to the merge or the request fields must be made in both.
     */
    private suspend fun submitFormViaNetwork(request: SubmitFormRequest): DataState<BaseResponse> {
        return try {
            val userId = getUserId() ?: return DataState(null, USER_ID_REQUIRED)
            val contextualData = getContextualData()
            // Stored contextual data is merged into the contact attributes when both are present
            val contactAttributes = if (contextualData != null) {
                val requestJson = request.contactAttributes?.toJsonElement()?.jsonObject
                if (requestJson != null) {
                    requestJson.addUpdateJsoObject(
                        Json.parseToJsonElement(
                            contextualData
                        ) as JsonObject
                    )
                } else {
                    request.contactAttributes
                }
            } else {
                request.contactAttributes
            }

            val newRequest = request.copy(
                userId = userId,
                signature = getSignature(),
                formViewUuid = formViewUuid,
                contactAttributes = contactAttributes,
            )
            val response =
                refinerApi.submitForm(
                    newRequest, getProjectId() ?: return DataState(
                        null,
                        PROJECT_ID_REQUIRED
                    ), getToken()
                )
            response.token?.let {
                setToken(it)
            }

            log.i { "*************" }
            log.i { "SubmitForm request sent for formId: ${request.formUuid}" }
            contactAttributes?.let { log.i { toJsonString(it) } }
            request.accountAttributes?.let { log.i { toJsonString(it) } }
            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to send submitForm!" }
            DataState(null, "Unable to submitForm!")
        }
    }

    fun submitForm(request: SubmitFormRequest): Flow<DataState<BaseResponse>> {
        return flow {
            emit(DataState(isLoading = true))
            emit(submitFormViaNetwork(request))
        }
    }

    private suspend fun dismissFormViaNetwork(request: FormActionRequest): DataState<BaseResponse> {
        return try {
            // updatedContactAttributes is always sent as null and no locale is added, whatever the
            // caller passed.
            val newRequest = request.copy(
                userId = getUserId() ?: return DataState(null, USER_ID_REQUIRED),
                signature = getSignature(),
                formViewUuid = formViewUuid,
                updatedContactAttributes = null,
            )

            val response =
                refinerApi.dismissForm(
                    newRequest, getProjectId() ?: return DataState(
                        null,
                        PROJECT_ID_REQUIRED
                    ), getToken()
                )
            response.token?.let {
                setToken(it)
            }

            log.i { "*************" }
            log.i { "DismissForm request sent for formId: ${request.formUuid}" }
            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to send dismissForm!" }
            DataState(null, "Unable to dismissForm!")
        }
    }

    fun dismissForm(request: FormActionRequest): Flow<DataState<BaseResponse>> {
        return flow {
            emit(DataState(isLoading = true))
            emit(dismissFormViaNetwork(request))
        }
    }

    private suspend fun markFormAsShownViaNetwork(request: FormActionRequest): DataState<BaseResponse> {
        return try {
            // formViewUuid is cleared in the outgoing request, so the id from an earlier view is
            // never sent here.
            val updatedRequest = request.copy(
                userId = getUserId() ?: return DataState(null, USER_ID_REQUIRED),
                signature = getSignature(),
                formViewUuid = null
            ).let {
                // When SET_USER_CALLED is true, the stored traits replace
                // updatedContactAttributes. A missing USER_TRAITS key then sends null. Text that
                // does not decode to a JsonObject throws and lands in the catch. When the flag is
                // false, the caller's value is kept.
                if (getSetUserCalled()) {
                    val userTraits: JsonObject? = getUserTraits()?.let { userTraits ->
                        Json.decodeFromString(userTraits)
                    }

                    it.copy(
                        updatedContactAttributes = userTraits
                    )
                } else {
                    it
                }
            }

            val response =
                refinerApi.markFormAsShown(
                    updatedRequest, getProjectId() ?: return DataState(
                        null,
                        PROJECT_ID_REQUIRED
                    ), getToken()
                )
            response.token?.let {
                setToken(it)
            }
            // Overwritten even when the response carries none, so a null here clears the id used
            // by later submit and dismiss calls. A failed call never reaches this line and keeps
            // the old id.
            formViewUuid = response.formViewUuid

            log.i { "*************" }
            log.i { "MarkFormAsShown request sent for formId: ${request.formUuid}" }
            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to send markFormAsShown!" }
            DataState(null, "Unable to send markFormAsShown!")
        }
    }

    fun markFormAsShown(request: FormActionRequest): Flow<DataState<BaseResponse>> {
        return flow {
            emit(DataState(isLoading = true))
            emit(markFormAsShownViaNetwork(request))
        }
    }

    private suspend fun pingViaNetwork(request: PingRequest): DataState<BaseResponse> {
        return try {
            val newRequest = request.copy(
                userId = getUserId() ?: return DataState(null, USER_ID_REQUIRED),
                locale = getLocale(),
                signature = getSignature(),
            )

            val response =
                refinerApi.ping(newRequest, getProjectId() ?: return DataState(
                    null,
                    PROJECT_ID_REQUIRED
                ), getToken())
            response.token?.let {
                setToken(it)
            }

            log.i { "*************" }
            log.i { "Ping request sent" }
            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to ping!" }
            DataState(null, "Unable to ping!")
        }
    }

    fun ping(request: PingRequest): Flow<DataState<BaseResponse>> {
        return flow {
            // Like trackScreen, this stores the screen name when collected, whether or not the
            // ping succeeds.
            screenName = request.screenName
            emit(DataState(isLoading = true))
            emit(pingViaNetwork(request))
        }
    }

    private suspend fun startSessionViaNetwork(request: StartSessionRequest): DataState<BaseResponse> {
        return try {
            val newRequest = request.copy(
                userId = getUserId() ?: return DataState(null, USER_ID_REQUIRED),
                locale = getLocale(),
                signature = getSignature(),
            )

            val response =
                refinerApi.startSession(newRequest, getProjectId() ?: return DataState(
                    null,
                    PROJECT_ID_REQUIRED
                ), getToken())
            response.token?.let {
                setToken(it)
            }

            log.i { "*************" }
            log.i { "StartSession request sent" }
            log.i { "*************" }
            DataState(response)
        } catch (e: Exception) {
            log.e(e) { "Unable to startSession!" }
            DataState(null, "Unable to startSession!")
        }
    }

    fun startSession(request: StartSessionRequest): Flow<DataState<BaseResponse>> {
        return flow {
            // Stored before the request, like ping and trackScreen, so a failed session start
            // still updates SCREEN_NAME.
            screenName = request.screenName
            emit(DataState(isLoading = true))
            emit(startSessionViaNetwork(request))
        }
    }

    companion object {
        /**
         * Returned as the message of the error DataState when Settings lacks these values. No
         * exception is thrown.
         */
        private const val PROJECT_ID_REQUIRED = "ProjectId is required!"
        private const val USER_ID_REQUIRED = "UserId is required!"
    }
}
