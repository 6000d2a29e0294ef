/*
 * Holds one server response describing a component to show, with snake_case JSON keys mapped by
 * kotlinx.serialization; componentData uses AnySerializer because its shape varies.
 */
package io.refiner.shared.model

import io.refiner.shared.ext.AnySerializer
import io.refiner.shared.ext.toJsonString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults apply only when a key is missing: backdropClose becomes true, and componentDataJson is
 * built from componentData via toJsonString, or is null without componentData; a key sent as null
 * stays null.
 */
@Serializable
data class BaseResponse(
    @SerialName("component")
    val component: String?,
    
    @SerialName("component_data")
    @Serializable(with = AnySerializer::class)
    val componentData: Any?,
    
    @SerialName("message")
    val message: String?,
    
    @SerialName("on_screen_delay")
    val onScreenDelay: Int?,
    
    @SerialName("styles")
    val styles: String?,
    
    @SerialName("backdrop_close")
    val backdropClose: Boolean? = true,
        
    @SerialName("token")
    val token: String?,
    
    @SerialName("form_view_uuid")
    val formViewUuid: String?,
    
    @SerialName("component_data_json")
    var componentDataJson: String? = componentData?.let { it.toJsonString() }
)
