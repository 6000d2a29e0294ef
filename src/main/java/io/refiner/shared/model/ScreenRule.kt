/*
 * Serializable value-and-operator pair; ScreenRules holds lists of these as its allow and exclude
 * entries.
 */
package io.refiner.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ScreenRule(
    val value: String,
    val operator: String,
)
