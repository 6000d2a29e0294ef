/*
 * Provides the JVM version of the shared identifier generator, using random version-4 UUIDs.
 */
package io.refiner.shared.util

import java.util.UUID

/**
 * toString gives the 36-character hyphenated form.
 */
internal actual fun generateUuid(): String = UUID.randomUUID().toString()
