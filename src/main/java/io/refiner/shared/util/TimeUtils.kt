/*
 * Provides the JVM version of the shared clock, in whole seconds since the Unix epoch.
 */
package io.refiner.shared.util

/**
 * Integer division drops the remainder, so 1999 ms becomes 1.
 */
internal actual fun currentTimeSeconds(): Long = System.currentTimeMillis() / 1000
