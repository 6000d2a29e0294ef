package io.refiner.shared.model

/**
 * One state of a call: loading, its data, or an error message.
 */
data class DataState<T>(
    val data: T? = null,
    val error: String? = null,
    val isLoading: Boolean = false
)
