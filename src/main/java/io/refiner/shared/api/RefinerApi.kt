/*
 * Declares the survey service's ten calls. Each takes its request body, the project id and an
 * optional token, and suspends until the BaseResponse arrives. In the library's Koin wiring,
 * RefinerApiImpl implements these calls. The tests show it posting to
 * /mobile-sdk/v1/<projectId>/<action> and sending a non-null token as a "Bearer <token>"
 * Authorization header.
 */
package io.refiner.shared.api

import io.refiner.shared.model.BaseResponse
import io.refiner.shared.model.request.FormActionRequest
import io.refiner.shared.model.request.IdentifyUserRequest
import io.refiner.shared.model.request.PingRequest
import io.refiner.shared.model.request.ShowFormRequest
import io.refiner.shared.model.request.StartSessionRequest
import io.refiner.shared.model.request.SubmitFormRequest
import io.refiner.shared.model.request.TrackEventRequest
import io.refiner.shared.model.request.TrackScreenRequest

/**
 * The survey service's calls; a null token sends the request without authorization.
 */
interface RefinerApi {

    /**
     * The tests show its reply's token is saved and sent with every later call, and its path is
     * identify-user.
     */
    suspend fun identifyUser(identifyUserRequest: IdentifyUserRequest, projectId: String, token: String?): BaseResponse

    suspend fun trackEvent(trackEventRequest: TrackEventRequest, projectId: String, token: String?): BaseResponse

    suspend fun trackScreen(trackScreenRequest: TrackScreenRequest, projectId: String, token: String?): BaseResponse

    suspend fun showForm(showFormRequest: ShowFormRequest, projectId: String, token: String?): BaseResponse

    /**
     * Shares SubmitFormRequest with submitForm. The tests show the two differ in path
     * (partial-submit-form versus submit-form) and in the is_partial_submit flag.
     */
    suspend fun partialSubmitForm(submitFormRequest: SubmitFormRequest, projectId: String, token: String?): BaseResponse

    suspend fun submitForm(submitFormRequest: SubmitFormRequest, projectId: String, token: String?): BaseResponse

    suspend fun dismissForm(formActionRequest: FormActionRequest, projectId: String, token: String?): BaseResponse

    /**
     * The form_view_uuid in its reply is what the later submit and dismiss calls send.
     */
    suspend fun markFormAsShown(formActionRequest: FormActionRequest, projectId: String, token: String?): BaseResponse

    suspend fun ping(pingRequest: PingRequest, projectId: String, token: String?): BaseResponse

    suspend fun startSession(startSessionRequest: StartSessionRequest, projectId: String, token: String?): BaseResponse
}
