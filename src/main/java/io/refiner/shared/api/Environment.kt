package io.refiner.shared.api

/**
 * The service the library talks to; the caller chooses its base URL.
 */
data class Environment(val baseUrl: String)

/**
 * Returns the base URL exactly as given; no slash is added or removed.
 */
fun getUrl(environment: Environment): String = environment.baseUrl
