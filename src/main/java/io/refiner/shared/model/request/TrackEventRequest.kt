/*
 * Carries an event-tracking payload whose fields are written under the snake_case JSON keys named
 * in each SerialName, alongside user, locale, signature and mobile device details.
 */
package io.refiner.shared.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be omitted by callers; under kotlinx.serialization's default settings,
 * values equal to their defaults are not encoded.
 */
@Serializable
data class TrackEventRequest(
    @SerialName("event_name")
    val eventName: String,
    @SerialName("contact_remote_id")
    val userId: String? = null,
    @SerialName("is_mobile_sdk")
    val isMobileSdk: Boolean = true,
    @SerialName("locale")
    val locale: String? = null,
    @SerialName("contact_remote_id_signature")
    val signature: String? = null,
    @SerialName("mobile_platform")
    val mobilePlatform: String,
    @SerialName("mobile_os_version")
    val mobileOsVersion: String,
    @SerialName("mobile_sdk_version")
    val mobileSdkVersion: String,
    @SerialName("mobile_statusbar_height")
    val statusBarHeight: Int,
)
