/*
 * Defines a kotlinx.serialization model that encodes form submission data as an object with
 * snake_case keys, the two attribute fields being untyped values encoded through AnySerializer.
 */
package io.refiner.shared.model.request

import io.refiner.shared.ext.AnySerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Several property names differ from their keys, for example userId is written as
 * contact_remote_id and signature as contact_remote_id_signature; only isPartialSubmit, formUuid,
 * the three mobile string fields and statusBarHeight lack defaults, so callers must supply them.
 */
@Serializable
data class SubmitFormRequest(
    @SerialName("contact_attributes")
    @Serializable(with = AnySerializer::class)
    val contactAttributes: Any? = null,

    @SerialName("account_attributes")
    @Serializable(with = AnySerializer::class)
    val accountAttributes: Any? = null,

    @SerialName("is_partial_submit")
    val isPartialSubmit: Boolean,

    @SerialName("form_uuid")
    val formUuid: String,

    @SerialName("contact_remote_id")
    val userId: String? = null,

    @SerialName("is_mobile_sdk")
    val isMobileSdk: Boolean = true,

    @SerialName("contact_remote_id_signature")
    val signature: String? = null,

    @SerialName("screen_name")
    val screenName: String? = null,

    @SerialName("mobile_platform")
    val mobilePlatform: String,

    @SerialName("mobile_os_version")
    val mobileOsVersion: String,

    @SerialName("mobile_sdk_version")
    val mobileSdkVersion: String,

    @SerialName("form_view_uuid")
    val formViewUuid: String? = null,

    @SerialName("mobile_statusbar_height")
    val statusBarHeight: Int,
)
