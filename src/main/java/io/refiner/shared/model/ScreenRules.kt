package io.refiner.shared.model

import kotlinx.serialization.Serializable

/**
 * Allow / exclude rules for screens.
 */
@Serializable
data class ScreenRules(
    val allow: List<ScreenRule>? = null,
    val exclude: List<ScreenRule>? = null,
)
