/*
 * Body of the ping call, with snake_case keys set by SerialName.
 */
package io.refiner.shared.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is optional. The tests show the ids and locale sent are the stored ones.
 */
@Serializable
data class PingRequest(
    @SerialName("screen_name")
    val screenName: String? = null,
    @SerialName("contact_remote_id")
    val userId: String? = null,
    @SerialName("locale")
    val locale: String? = null,
    @SerialName("contact_remote_id_signature")
    val signature: String? = null,
)
