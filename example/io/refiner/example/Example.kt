/*
 * Runs the library from the command line against the base URL given as the first argument. It
 * stores a project id and a user id in Java preferences, starts the library's Koin application
 * with them, then calls identifyUser, trackEvent, markFormAsShown and submitForm in that order,
 * printing every state each returned flow emits. The order matters: the tests show that
 * identifyUser saves the token used by later calls, and that markFormAsShown saves the form view
 * uuid that submitForm sends.
 */
package io.refiner.example

import com.russhwolf.settings.PreferencesSettings
import io.refiner.shared.api.Environment
import io.refiner.shared.businessmodel.RefinerModel
import io.refiner.shared.initKoin
import io.refiner.shared.model.request.FormActionRequest
import io.refiner.shared.model.request.IdentifyUserRequest
import io.refiner.shared.model.request.SubmitFormRequest
import io.refiner.shared.model.request.TrackEventRequest
import kotlinx.coroutines.runBlocking
import java.util.prefs.Preferences
import kotlin.system.exitProcess

/**
 * The library's caller: Example <base URL of the survey service>.
 */
fun main(args: Array<String>) {
    // With no argument, error() throws IllegalStateException carrying the usage text, so nothing
    // is stored or sent.
    val baseUrl = args.firstOrNull() ?: error("usage: Example <base URL>")
    // A user preferences node persists between JVM runs. The tests show that a missing PROJECT_ID
    // or USER_ID makes a call return an error state without sending a request.
    val settings = PreferencesSettings(Preferences.userRoot().node("io/refiner/example"))
    settings.putString("PROJECT_ID", "example-project")
    settings.putString("USER_ID", "example-user")
    // With no engine argument, initKoin uses OkHttp. Each call to initKoin replaces the library's
    // Koin application.
    initKoin(settings, Environment(baseUrl))

    val model = RefinerModel()
    val platform = System.getProperty("os.name")
    val osVersion = System.getProperty("os.version")
    // Each collect suspends until its flow completes, so the four calls run strictly one after
    // another.
    runBlocking {
        // The tests show each call's flow emits a loading state followed by one result state, so
        // every call prints two lines.
        model.identifyUser(
            IdentifyUserRequest(
                contactAttributes = mapOf("email" to "user@example.com"),
                contactRemoteId = "example-user",
                mobilePlatform = platform,
                mobileOsVersion = osVersion,
                mobileSdkVersion = "1.0.0",
                statusBarHeight = 0
            )
        ).collect { println("identifyUser: $it") }
        model.trackEvent(
            TrackEventRequest(
                eventName = "purchase",
                mobilePlatform = platform,
                mobileOsVersion = osVersion,
                mobileSdkVersion = "1.0.0",
                statusBarHeight = 0
            )
        ).collect { println("trackEvent: $it") }
        // The reply to this call holds the form_view_uuid that the following submitForm attaches
        // to its body.
        model.markFormAsShown(FormActionRequest(formUuid = "example-form"))
            .collect { println("markFormAsShown: $it") }
        model.submitForm(
            SubmitFormRequest(
                contactAttributes = mapOf("rating" to 5),
                isPartialSubmit = false,
                formUuid = "example-form",
                mobilePlatform = platform,
                mobileOsVersion = osVersion,
                mobileSdkVersion = "1.0.0",
                statusBarHeight = 0
            )
        ).collect { println("submitForm: $it") }
    }
    // The HTTP engine's threads would keep the JVM alive for a while after the last call.
    exitProcess(0)
}
