/*
 * Turns SDK analytics events into flat records made of a name and parameters, and sends them to
 * registered services in the background. Services arrive through addServices into a shared state
 * flow. Each log call launches a coroutine that waits for that set to become non-empty. It then
 * asks the general-params provider for common fields, builds the event-specific fields, merges the
 * two and hands the result to the chosen services after trimming long strings. Typed events go
 * only to services that implement InternalEventTracker with tracking enabled, while name-based
 * events go to every registered service. If no service is registered within the wait, the event is
 * dropped without an error.
 */
package com.appodeal.ads.analytics.impl

import com.appodeal.ads.analytics.SdkAnalytics
import com.appodeal.ads.analytics.models.AdImpressionEvent
import com.appodeal.ads.analytics.models.AdUnitsEvent
import com.appodeal.ads.analytics.models.AppEvent
import com.appodeal.ads.analytics.models.Event
import com.appodeal.ads.analytics.models.GeneralParams
import com.appodeal.ads.analytics.models.MediationEvent
import com.appodeal.ads.analytics.models.PublicApiEvent
import com.appodeal.ads.analytics.models.SdkInternalEvent
import com.appodeal.ads.analytics.models.WaterfallResult
import com.appodeal.ads.modules.common.internal.service.InternalEventTracker
import com.appodeal.ads.modules.common.internal.service.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The scope defaults to a new scope on the Default dispatcher, so every log call runs off the
 * caller's thread and returns at once. Passing a different scope lets callers control where and
 * when dispatch runs.
 */
internal class AnalyticsDispatcher(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : SdkAnalytics {

    /**
     * Held in a state flow so that log coroutines suspended on first() resume as soon as a service
     * is added.
     */
    private val services = MutableStateFlow<Set<Service<*>>>(emptySet())
    /**
     * Replaced by setGeneralParamsProvider. The default yields null, which becomes an empty
     * common-parameter map.
     */
    private var paramsProvider: (() -> GeneralParams?) = { null }

    /**
     * Merges the given services into the set in one atomic step; update retries if another thread
     * changed the set in the meantime. A service already present by equality is not added twice.
     * Returns the same instance for chaining.
     */
    override fun addServices(vararg service: Service<*>): SdkAnalytics {
        services.update { registered -> registered + service }
        return this
    }

    /**
     * Each call launches its own coroutine, so no delivery order between separate calls is
     * enforced here.
     */
    override fun log(event: Event) {
        scope.launch {
            // Waits up to 20 seconds for at least one service to be registered
            withTimeoutOrNull(20_000L) {
                // Suspends until the set is non-empty, then keeps only enabled internal-event
                // trackers. If none qualify, the resulting set is empty and nothing is sent. When
                // the timeout expires, withTimeoutOrNull returns null and the event is dropped.
                val services = services.first { it.isNotEmpty() }
                    .filterIsInstance<InternalEventTracker>()
                    .filter { it.isInternalEventTrackingEnabled }
                    .map { it as Service<*> }
                    .toSet()
                // The event's name is sent unchanged; only parameter values are altered later.
                val eventName = event.name
                // The provider is called at send time, not at log time, so the common fields
                // reflect state when the coroutine runs.
                val generalParams = paramsProvider()?.toAnalyticsParams() ?: emptyMap()
                // Builds the per-event fields. Branches that yield null (AppEvent and
                // SdkApiInitialized) fall through to the trailing ?: emptyMap(), so those events
                // carry only the common fields.
                val params: Map<String, Any?> = when (event) {
                    is AppEvent -> null
                    is MediationEvent -> when (event) {
                        is MediationEvent.WaterfallStart -> buildMap<String, Any?> {
                            put("ad_type", event.adType.toAnalyticsCode())
                            put("impid", event.impressionId)
                            put("main_id", event.mainId)
                        }
                        is MediationEvent.WaterfallFinish -> buildMap<String, Any?> {
                            put("ad_type", event.adType.toAnalyticsCode())
                            put("impid", event.impressionId)
                            put("main_id", event.mainId)
                            // Loaded adds result TRUE together with its ecpm, and NoFill adds only
                            // result FALSE. Any other result adds neither key.
                            when (val result = event.result) {
                                is WaterfallResult.Loaded -> {
                                    put("result", "TRUE")
                                    put("ecpm", result.ecpm)
                                }
                                WaterfallResult.NoFill -> put("result", "FALSE")
                                else -> {}
                            }
                        }
                        is MediationEvent.WaterfallCancel -> buildMap<String, Any?> {
                            put("ad_type", event.adType.toAnalyticsCode())
                            put("impid", event.impressionId)
                            put("main_id", event.mainId)
                            when (val result = event.result) {
                                is WaterfallResult.Loaded -> {
                                    put("result", "TRUE")
                                    put("ecpm", result.ecpm)
                                }
                                WaterfallResult.NoFill -> put("result", "FALSE")
                                else -> {}
                            }
                        }
                        is MediationEvent.WaterfallRoundStart -> buildMap<String, Any?> {
                            // Round events add the waterfall type code on top of the keys shared
                            // with the other waterfall events.
                            put("waterfall_type", event.waterfallType.code)
                            put("ad_type", event.adType.toAnalyticsCode())
                            put("impid", event.impressionId)
                            put("main_id", event.mainId)
                        }
                        is MediationEvent.WaterfallRoundFinish -> buildMap<String, Any?> {
                            put("waterfall_type", event.waterfallType.code)
                            put("ad_type", event.adType.toAnalyticsCode())
                            put("impid", event.impressionId)
                            put("main_id", event.mainId)
                            when (val result = event.result) {
                                is WaterfallResult.Loaded -> {
                                    put("result", "TRUE")
                                    put("ecpm", result.ecpm)
                                }
                                WaterfallResult.NoFill -> put("result", "FALSE")
                                else -> {}
                            }
                        }
                    }
                    is AdUnitsEvent -> {
                        val params = event.adUnitParams
                        // Starts from the ad-unit fields shared by every AdUnitsEvent and then
                        // adds keys specific to the subtype. Start and Expired add nothing.
                        mutableMapOf<String, Any?>(
                            "waterfall_type" to params.waterfallType.code,
                            "ad_type" to params.adType.toAnalyticsCode(),
                            "impid" to params.impressionId,
                            "main_id" to params.mainId,
                            "adunit_id" to params.adUnitId,
                            "adunit_name" to params.adUnitName,
                            "ecpm" to params.ecpm,
                            "network" to params.adNetwork,
                        ).apply {
                            when (event) {
                                is AdUnitsEvent.AdUnitStart, is AdUnitsEvent.AdUnitExpired -> {}
                                is AdUnitsEvent.AdUnitFinish -> put("result", event.result.code)
                                is AdUnitsEvent.AdUnitRevenue -> {
                                    put("revenue", event.revenue)
                                    // A null precision still writes the key, with a null value.
                                    put("precision", event.precision?.code)
                                    put("currency", event.currency)
                                    put("demand_source", event.demandSource)
                                }
                            }
                        }
                    }
                    is AdImpressionEvent -> {
                        val params = event.adImpressionParams
                        mutableMapOf<String, Any?>(
                            "ad_type" to params.adType.toAnalyticsCode(),
                            "impid" to params.impressionId,
                            "main_id" to params.mainId,
                            "placement_id" to params.placementId,
                            "network" to params.adNetwork,
                            "adunit_id" to params.adUnitId,
                            "adunit_name" to params.adUnitName,
                            "ecpm" to params.ecpm,
                        ).apply {
                            // Only a show failure adds the two error fields; other impression
                            // events keep the eight base keys.
                            if (event is AdImpressionEvent.AdShowFailed) {
                                put("network_error", event.networkError)
                                put("appodeal_sdk_error", event.appodealSdkError)
                            }
                        }
                    }
                    is PublicApiEvent -> when (event) {
                        // Initialization carries no event fields, so only the common parameters
                        // are sent.
                        PublicApiEvent.SdkApiInitialized -> null
                        is PublicApiEvent.SdkApiCache -> mutableMapOf<String, Any?>().apply {
                            put("ad_type", event.adType.toAnalyticsCode())
                        }
                        is PublicApiEvent.SdkApiCanShow -> mutableMapOf<String, Any?>().apply {
                            put("ad_type", event.adType.toAnalyticsCode())
                            put("result", event.result.code)
                        }
                        is PublicApiEvent.SdkApiHide -> mutableMapOf<String, Any?>().apply {
                            put("ad_type", event.adType.toAnalyticsCode())
                        }
                        is PublicApiEvent.SdkApiShow -> mutableMapOf<String, Any?>().apply {
                            put("ad_type", event.adType.toAnalyticsCode())
                            put("result", event.result.code)
                        }
                        is PublicApiEvent.SdkApiIsLoaded -> mutableMapOf<String, Any?>().apply {
                            put("ad_type", event.adType.toAnalyticsCode())
                            // The boolean is sent as the string TRUE or FALSE, the same format
                            // used for waterfall outcomes.
                            put("result", if (event.isLoaded) "TRUE" else "FALSE")
                        }
                    }
                    is SdkInternalEvent -> when (event) {
                        is SdkInternalEvent.SdkInternalCmp -> mutableMapOf<String, Any?>(
                            "timestamp_start" to event.timestampStartMs,
                            "timestamp_finish" to event.timestampFinishMs,
                        )
                        is SdkInternalEvent.SdkInternalConfig -> mutableMapOf<String, Any?>(
                            "timestamp_start" to event.timestampStartMs,
                            "timestamp_finish" to event.timestampFinishMs,
                            "result" to if (event.isRequestSuccessful) "TRUE" else "FALSE",
                        )
                        is SdkInternalEvent.SdkInternalInit -> mutableMapOf<String, Any?>(
                            "timestamp_start" to event.timestampStartMs,
                            "timestamp_finish" to event.timestampFinishMs,
                            "result" to if (event.isRequestSuccessful) "TRUE" else "FALSE",
                        )
                        is SdkInternalEvent.SdkInternalGet -> mutableMapOf<String, Any?>(
                            "ad_type" to event.adType.toAnalyticsCode(),
                            "timestamp_start" to event.timestampStartMs,
                            "timestamp_finish" to event.timestampFinishMs,
                            "result" to if (event.isRequestSuccessful) "TRUE" else "FALSE",
                        )
                        is SdkInternalEvent.SdkInternalPostBid -> mutableMapOf<String, Any?>(
                            "ad_type" to event.adType.toAnalyticsCode(),
                            "timestamp_start" to event.timestampStartMs,
                            "timestamp_finish" to event.timestampFinishMs,
                            "result" to if (event.isRequestSuccessful) "TRUE" else "FALSE",
                        )
                    }
                } ?: emptyMap()
                // In generalParams + params the event fields win on a duplicate key. For example,
                // a common ad_type would be replaced by the event's own ad_type.
                dispatchToServices(services, eventName, generalParams + params)
            }
        }
    }

    /**
     * Sends an event with a caller-chosen name and caller-built params, using the same 20-second
     * wait and merge with common fields as the typed overload.
     */
    override fun log(eventName: String, params: Map<String, Any?>) {
        scope.launch {
            // Waits up to 20 seconds for at least one service to be registered
            withTimeoutOrNull(20_000L) {
                // Unlike the typed overload, this sends to every registered service, with no
                // InternalEventTracker filter.
                val services = services.first { it.isNotEmpty() }
                val generalParams = paramsProvider()?.toAnalyticsParams() ?: emptyMap()
                // Caller params override common fields that share a key.
                dispatchToServices(services, eventName, generalParams + params)
            }
        }
    }

    /**
     * Stores the lambda for later use; it is invoked once per dispatched event inside the
     * background coroutine. Returns this for chaining.
     */
    override fun setGeneralParamsProvider(params: () -> GeneralParams?): SdkAnalytics {
        paramsProvider = params
        return this
    }

    /**
     * Final step shared by both log overloads. It normalizes the values once and sends the same
     * map to each service in the set's iteration order.
     */
    private fun dispatchToServices(
        services: Set<Service<*>>,
        eventName: String,
        params: Map<String, Any?>
    ) {
        // String values are truncated to 100 characters
        val params = params
            .mapValues {
                // Only String values are cut. A 150-character string keeps its first 100
                // characters, while numbers, nulls and other types pass through unchanged.
                if (it.value is String) {
                    return@mapValues (it.value as String).take(100)
                }
                it.value
            }
        // Every service receives the same event name and the same already-truncated map.
        services.forEach { service ->
            service.logEvent(eventName, params)
        }
    }
}
