/*
 * Body of the dismiss-form and mark-form-as-shown calls, with snake_case keys set by SerialName.
 */
package io.refiner.shared.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only formUuid is required. The tests show the model replaces the ids and form view uuid with
 * stored values.
 */
@Serializable
data class FormActionRequest(
    @SerialName("form_uuid")
    val formUuid: String,
    @SerialName("contact_remote_id")
    val userId: String? = null,
    @SerialName("contact_remote_id_signature")
    val signature: String? = null,
    @SerialName("form_view_uuid")
    val formViewUuid: String? = null,
    @SerialName("updated_contact_attributes")
    val updatedContactAttributes: JsonObject? = null,
)
