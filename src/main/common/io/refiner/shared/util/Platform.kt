package io.refiner.shared.util

/**
 * Common declarations of the platform functions; the JVM's actual ones stand beside the JVM sources.
 */
internal expect fun currentTimeSeconds(): Long

/**
 * Like currentTimeSeconds, every target needs an actual or the build fails.
 */
internal expect fun generateUuid(): String
