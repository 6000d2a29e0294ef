package io.refiner.shared

import co.touchlab.kermit.Logger
import com.russhwolf.settings.Settings
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.refiner.shared.api.Environment
import io.refiner.shared.api.RefinerApi
import io.refiner.shared.api.RefinerApiImpl
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * Set by each initKoin call, the last one winning; resolving before any call throws
 * UninitializedPropertyAccessException.
 */
private lateinit var libKoinApplication: KoinApplication

/**
 * Starts the library's own Koin application, apart from any global one the caller has. The
 * caller keeps its values (PROJECT_ID, USER_ID, ...) in the settings it hands in.
 */
fun initKoin(
    settings: Settings,
    environment: Environment,
    engine: HttpClientEngine = OkHttp.create()
): KoinApplication = koinApplication {
    // koinApplication, unlike startKoin, leaves the global Koin context untouched.
    modules(module {
        single { settings }
        single<Logger> { Logger }
        single<RefinerApi> { RefinerApiImpl(get(), engine, environment) }
    })
}.also { libKoinApplication = it }

/**
 * A KoinComponent that resolves from the library's own Koin application.
 */
interface LibKoinComponent : KoinComponent {
    override fun getKoin(): Koin = libKoinApplication.koin
}

/**
 * Resolves on first use; anonymous classes give an empty tag.
 */
fun LibKoinComponent.injectLogger(owner: Any): Lazy<Logger> =
    lazy { get<Logger>().withTag(owner::class.simpleName.orEmpty()) }
