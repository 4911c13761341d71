package com.solvano.telecominglibrary.store.manager

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleObserver
import com.solvano.telecominglibrary.extensions.retrieveQueryParameter
import com.solvano.telecominglibrary.real_time.RealTimeManager
import com.solvano.telecominglibrary.store.models.InitialResponse
import com.solvano.telecominglibrary.store.models.InitialResponseDataDomains
import com.solvano.telecominglibrary.store.models.Purchase
import com.solvano.telecominglibrary.store.models.PurchaseModel
import com.solvano.telecominglibrary.store.models.SubscriptionResponse
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences
import com.solvano.telecominglibrary.store.purchases.GMSPurchases
import com.solvano.telecominglibrary.store.purchases.HMSPurchases
import com.solvano.telecominglibrary.store.purchases.PurchasesInterface
import com.solvano.telecominglibrary.store.repository.StoreClient
import com.solvano.telecominglibrary.store.repository.StoreMockClient
import com.solvano.telecominglibrary.store.repository.StoreRepository
import com.solvano.telecominglibrary.store.ui.PaymentActivity
import com.solvano.telecominglibrary.store.webview_cache.WebViewCache
import com.huawei.hms.api.HuaweiApiAvailability
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import java.util.Date
import java.util.Locale

/**
 * Es la clase principal de la librería, la que se encarga de orquestar todas las funcionalidades.
 *
 * Normalmente obtendremos una instancia con [StoreManager.getInstance]. Para poder inicializarla
 * usaremos el método [initialize].
 */
class StoreManager(private val context: Context): LifecycleObserver {

    /**
     * Tipos de versiones posibles.
     */
    enum class VersionState {
        /**
         * La versión es válida y no necesita ser actualizada.
         */
        NONE,

        /**
         * La versión no funcionará, hay que actualizarla sin posibilidad de cancelar.
         */
        FORCE,

        /**
         * La versión aparentemente funciona, pero se recomienda actualizar.
         */
        WEAK
    }

    /**
     * Posibles errores de la función [StoreManager] para 'Callback-rizar' los errores.
     */
    enum class Error(val description: String) {
        /**
         * Error por defecto.
         */
        DEFAULT("Se ha producido un error."),

        /**
         * Desconexión.
         */
        DISCONNECTED("Se ha desconectado."),

        /**
         * Ninguna suscripción activa.
         */
        NO_SUBSCRIPTION("No existe suscripción."),

        /**
         * Operación cancelada.
         */
        CANCELED("La operación ha sido cancelada."),

        /**
         * Sin identificador.
         */
        NO_AF_IDENTIFIER("No existe identificador de APPSFlyer.");

        fun exception() = Exception(description)
    }

    companion object {
        // Web view extras.
        const val WEB_VIEW_URL_EXTRA = "webview_url_extra"
        const val VIDEO_URL_EXTRA = "video_url_extra"
        const val JS_DATA_EXTRA = "js_data_extra"

        // Obligatory flag.
        const val MANDATORY = "mandatory"

        // Deep link identifier.
        const val DEEP_LINK_IDENTIFIER = "deeplink"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: StoreManager? = null

        /**
         * Double-checked locking: the volatile read avoids locking once set, and the second check
         * inside synchronized stops two threads from creating separate instances. The first
         * context passed is the one kept.
         */
        fun getInstance(context: Context): StoreManager {
            return instance ?: synchronized(StoreManager::class.java) {
                instance ?: StoreManager(context).also { instance = it }
            }
        }
    }

    // Dependencies.
    private val repository: StoreRepository by lazy {
        // Lazy, so the mock flag set in initialize decides the client. Touching repository earlier
        // would fix the choice to the real client.
        if (mock) StoreMockClient(context) else StoreClient(context)
    }
    // 0 means Huawei Mobile Services are available.
    private val huaweiAvailable = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0

    // General data.
    private var website = ""
    private var applicationIdentifier = ""
    private var afIdentifier = ""
    private var productIds = emptyList<String>()
    private var purchasesInterface: PurchasesInterface? = null
    private var purchases = emptyList<Purchase>()
    private var realTimeManager: RealTimeManager? = null
    private var campaign: Map<String, String>? = null
    private var completionCallback: ((Boolean) -> Unit)? = null

    // Pre-caches.
    private var preloadedWebViews: MutableMap<String, Boolean> = mutableMapOf()

    // Flags and states.
    private var sandbox = false
    private var refreshing = false
    private var onboardingShown = false
    private var campaignPending = true
    private var mock = false

    // User data.
    private var user: Pair<String, String> = Pair("", "")

    /**
     * afIdentifier and website are read when the lambda runs, not when it is created, so values
     * set by initialize are used.
     */
    private val purchaseSubscriptionFunction: suspend (String, PurchaseModel) -> SubscriptionResponse? =
        { dsnID, purchaseModel ->
            checkSubscription(dsnID, purchaseModel, afIdentifier, website)
        }

    /**
     * Lets coroutine failures be delivered through the same Result callback as successes.
     */
    private fun <T>createExceptionHandler(callback: (Result<T>) -> Unit): CoroutineExceptionHandler {
        return object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                callback(Result.failure(exception))
            }
        }
    }

    // Web view precache.
    private fun preloadWebViews(purchases: List<Purchase>, completion: (() -> Unit)? = null) {
        // On first open with some onboarding present, only the first onboarding URL is cached.
        // Otherwise every non-empty campaign, url and onboarding URL is cached, with duplicates
        // removed by the set.
        val urls = if (StoreSharedPreferences.getFirstOpen(context) && purchases.any { it.onboarding.isNotEmpty() }) {
            setOf(purchases.first { it.onboarding.isNotEmpty() }.onboarding)
        } else {
            purchases.flatMap {
                listOf(
                    it.campaign,
                    it.url,
                    it.onboarding
                )
            }.filter { url -> url.isNotEmpty() }.toMutableSet()
        }

        // Prepare precache.
        for (url in urls) {
            // Known URLs keep their state, so a page that already finished loading is not loaded
            // again.
            if (!preloadedWebViews.containsKey(url)) {
                preloadedWebViews[url] = false
            }
        }

        // Get non preloaded webviews.
        val toPreload = preloadedWebViews.filter { !it.value }

        GlobalScope.launch(Dispatchers.Main) {
            for (info in toPreload) {
                WebViewCache(info.key, context) {
                    preloadedWebViews[info.key] = true
                    // Completion fires only once every tracked URL, from this call and earlier
                    // ones, has reported loaded.
                    if (preloadedWebViews.values.all { it }) { completion?.invoke() }
                }
            }
        }
    }

    // Deep link finder.
    private fun findCampaignIntent(): Pair<Intent, String>? {
        // Only searched once after a campaign has been set.
        if (!campaignPending) {
            campaignPending = true
            for (purchase in purchases) {
                // If it doesn't have campaign then continue.
                if (purchase.campaign.isEmpty()) { continue }

                for (action in (purchase.actions + purchase.scenes)) {
                    // If it's not a deep link scene or actions, then continue.
                    if (action.identifier != DEEP_LINK_IDENTIFIER) { continue }
                    // If it has already subscribed then continue.
                    if (StoreSharedPreferences.isSubscriptionActive(context)) { continue }

                    // A card is mandatory when the action's mandatory field equals 1. The card
                    // identifier comes from the dsn_id query parameter of the campaign URL.
                    return Pair(buildPaymentIntent(purchase, campaign = true, onboarding = false, action.mandatory == 1), retrieveQueryParameter(purchase.campaign , "dsn_id"))
                }
            }
        }
        return null
    }

    // Onboarding finder.
    private fun findOnboardingIntent(sceneIdentifier: String): Pair<Intent, String>? {
        // If first open and no shown yet, then show.
        if (!StoreSharedPreferences.getFirstOpen(context)) { return null }
        // The flag is set before searching. Onboarding is attempted only once per instance, even
        // when no purchase matches.
        if (onboardingShown) { return null }
        onboardingShown = true

        for (purchase in purchases) {
            // If it doesn't have onboarding then continue.
            if (purchase.onboarding.isEmpty()) { continue }

            for (action in (purchase.actions + purchase.scenes)) {
                // If it's not the onboarding scene or actions, then continue.
                if (action.identifier != sceneIdentifier) { continue }
                // If it has already subscribed then continue.
                if (StoreSharedPreferences.isSubscriptionActive(context)) { continue }

                return Pair(buildPaymentIntent(purchase, campaign = false, onboarding = true, action.mandatory == 1), retrieveQueryParameter(purchase.onboarding, "dsn_id"))
            }
        }
        return null
    }

    // Scene finder.
    private fun findSceneIntent(sceneIdentifier: String, purchases: List<Purchase>): Pair<Intent, String>? {
        for (purchase in purchases) {
            for (action in (purchase.actions + purchase.scenes)) {
                // If it's not the action or scene, then continue.
                if (action.identifier != sceneIdentifier) { continue }
                // If it has already subscribed then continue.
                if (StoreSharedPreferences.isSubscriptionActive(context)) { continue }

                return Pair(buildPaymentIntent(purchase, campaign = false, onboarding = false, action.mandatory == 1), retrieveQueryParameter(purchase.url , "dsn_id"))
            }
        }
        return null
    }

    // Real time notification.
    private fun notifyRealTime(actionIdentifier: String, sceneIdentifier: String, cardIdentifier: String) {
        // A non-empty action identifier is reported as an action. Otherwise the visit is reported
        // as a scene.
        if (actionIdentifier.isNotEmpty()) {
            realTimeManager?.action(actionIdentifier, sceneIdentifier, cardIdentifier)
        } else {
            realTimeManager?.scene(sceneIdentifier, cardIdentifier)
        }
    }

    private fun buildPaymentIntent(purchase: Purchase, campaign: Boolean, onboarding: Boolean, mandatory: Boolean): Intent {
        val intent = Intent(context, PaymentActivity::class.java)
        // Onboarding takes precedence over campaign. The campaign page gets no video extra, while
        // onboarding and regular pages do.
        if (onboarding) {
            intent.putExtra(WEB_VIEW_URL_EXTRA, purchase.onboarding)
            intent.putExtra(VIDEO_URL_EXTRA, purchase.video_onboarding)
        } else if (campaign) {
            intent.putExtra(WEB_VIEW_URL_EXTRA, purchase.campaign)
        } else {
            intent.putExtra(WEB_VIEW_URL_EXTRA, purchase.url)
            intent.putExtra(VIDEO_URL_EXTRA, purchase.video)
        }
        // The JS data lists the purchase's product ids. This needs purchasesInterface to be set.
        intent.putExtra(JS_DATA_EXTRA, purchasesInterface!!.retrieveJSONToSend(purchase.product_id.toList()))
        intent.putExtra(MANDATORY, mandatory)
        // NEW_TASK is required because the context may not be an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }

    /**
     * Devolvemos el completion definido por el usuario para poder llamarlo en los cambios de tarjeta.
     *
     * @return Completion de callback ([setCompletion]) para indicar cuándo se puede cambiar de tarjeta.
     */
    fun getCompletion() = completionCallback

    /**
     * Usuario generado al completar una compra o suscripción.
     *
     * @return Par (usuario, contraseña).
     */
    fun getUser() = user

    /**
     * Controlador de estado de comprobación de suscripción. Almacena el estado de suscripción
     * y también el nuevo timeout en el que se volverá a comprobar el estado de suscripción.
     *
     * @param subscriptionActive True si tiene una suscripción activa valida.
     * @param nextCheckMillis Milisegundos del siguiente timeout de comprobación.
     */
    private fun updateSubscriptionCheck(subscriptionActive: Boolean, nextCheckMillis: Long) {
        // An active subscription whose next check is already in the past would be rechecked at
        // once. Instead it is pushed 5 * 1000 * 60 = 300000 ms, five minutes, from now.
        if (subscriptionActive && nextCheckMillis < Date().time) {
            // Active subscription with an expired next check, check again in five minutes.
            StoreSharedPreferences.saveSubscription(context, "", Date().time + 5 * 1000 * 60)
        } else {
            StoreSharedPreferences.saveSubscription(context, "", nextCheckMillis)
        }
    }

    /**
     * Pedimos la cancelación de una operación de red.
     *
     * @param tag Tag de operación de red.
     */
    fun cancelRequest(tag: StoreRepository.TAG) = repository.cancelRequest(tag)

    /**
     * Comprobamos una suscripción mediante código.
     *
     * @param dsnID Identificador de venta del usuario.
     * @param code Código a verificar.
     * @param callback Respuesta de petición de red.
     */
    fun checkSubscriptionCode(dsnID: String, code: String, callback: (Result<String>) -> Unit) {
        GlobalScope.launch(createExceptionHandler(callback)) {
            checkCode(code, applicationIdentifier)
            callback(Result.success(checkSubscriptionCode(dsnID, code, afIdentifier, website)))
        }
    }

    private suspend fun checkCode(code: String, applicationIdentifier: String) = suspendCoroutine<Unit> { cont ->
        repository.checkCode(code, applicationIdentifier) { result ->
            result.onSuccess { response ->
                if (response.success == 1 && response.data == "true") {
                    cont.resume(Unit)
                } else {
                    cont.resumeWithException(Exception("Code invalid."))
                }
            }
            result.onFailure {
                cont.resumeWithException(it)
            }
        }
    }

    private suspend fun checkInit(campaign: Map<String, String>?): InitialResponse = suspendCoroutine { cont ->
        repository.checkInit(campaign, context, afIdentifier) { result ->
            result.onSuccess {
                cont.resume(it)
            }
            result.onFailure {
                cont.resumeWithException(it)
            }
        }
    }

    // Comprobar la suscripción de una compra por dsn_id.
    private suspend fun checkSubscription(dsnID: String, purchaseModel: PurchaseModel, afIdentifier: String, website: String) : SubscriptionResponse? = suspendCoroutine { cont ->
        repository.checkSub(
            dsnID,
            purchaseModel.identifier,
            purchaseModel.subscriptionIdentifier,
            purchaseModel.purchaseToken,
            purchaseModel.price,
            purchaseModel.currencyCode,
            afIdentifier,
            website
        ) { result ->
            result.onSuccess { response ->
                if (response.success == 1) {
                    // Missing website credentials become empty strings, so user is never null.
                    val login = response.data.website?.login ?: ""
                    val pass = response.data.website?.pass ?: ""
                    user = Pair(login, pass)

                    // Store user code.
                    StoreSharedPreferences.saveCode(context, response.data.code ?: "")
                    // Store next check.
                    StoreSharedPreferences.saveSubscription(context, purchaseModel.identifier, response.data.next_check.toLong())
                    // Store premium subscription.
                    StoreSharedPreferences.savePremiumActive(context, response.data.premium_active)

                    cont.resume(response)
                } else {
                    // Both an unsuccessful response and a network failure resume with null. This
                    // function never throws.
                    cont.resume(null)
                }
            }
            result.onFailure { cont.resume(null) }
        }
    }

    private suspend fun selectPurchasesInterface(): PurchasesInterface {
        val hms = HMSPurchases(context, purchaseSubscriptionFunction)
        // HMS is chosen only when the device reports Huawei services and HMSPurchases itself
        // accepts them. Otherwise Google Play purchases are used.
        return if (huaweiAvailable && hms.canUseHMS()) {
            StoreSharedPreferences.setHMS(context, true)
            hms
        } else {
            GMSPurchases(context, purchaseSubscriptionFunction)
        }
    }

    /**
     * Inicializamos el SDK.
     *
     * Se responderá con un callback si todo se ha inicializado correctamente.
     *
     * @param afIdentifier Identificador de AppsFlyer.
     * @param isMock True si usaremos el cliente mockeado, nunca se usará en producción.
     * @param website Sitio web asociado.
     * @param callback Respuesta con el estado de versión y los dominios, en caso de éxito.
     */
    fun initialize(afIdentifier: String, isMock: Boolean, website: String, callback: (Result<Pair<VersionState, InitialResponseDataDomains?>>) -> Unit) {
        this.mock = isMock
        this.website = website
        this.afIdentifier = afIdentifier
        if (afIdentifier.isEmpty()) {
            callback(Result.failure(Error.NO_AF_IDENTIFIER.exception()))
            return
        }
        // Uncaught exceptions in this coroutine reach the callback through createExceptionHandler
        // as Result.failure.
        GlobalScope.launch(createExceptionHandler(callback)) {
            // Set.
            purchasesInterface = selectPurchasesInterface()

            // Check init.
            val initializeResponse = checkInit(campaign)
            // The campaign is sent only with the first init request after setCampaign, then
            // cleared.
            campaign = null

            // Gather items.
            productIds = initializeResponse.data.product_ids

            // Store sandbox flag.
            setSandbox(initializeResponse.data.uenv == 2)

            // Store purchases.
            purchases = initializeResponse.data.to_purchase

            // Pre cache WebViews.
            preloadWebViews(initializeResponse.data.to_purchase)

            // Start connection.
            purchasesInterface!!.startConnection()
            purchasesInterface!!.setReady(true)

            // Refresh subscriptions.
            purchasesInterface!!.restoreSubscriptionDetails(productIds)

            // Check if we are already subscribed.
            val subscriptionCode = StoreSharedPreferences.getCode(context)
            // update_state must match a VersionState name after uppercasing, for example "weak"
            // becomes WEAK. Any other value throws, and the exception handler reports it as a
            // failure.
            val versionState = VersionState.valueOf(initializeResponse.data.update_state.uppercase(Locale.getDefault()))
            val domains = initializeResponse.data.domains
            // A stored code is validated with the server. Without one, the store's possibly active
            // purchase is checked instead.
            if (subscriptionCode.isEmpty()) {
                // No code, try with the possible purchase active.
                purchasesInterface!!.checkPurchase("", purchasesInterface!!.retrieveIdentifierOfPossiblePurchaseActive())
            } else {
                // Code, check if still active.
                checkSubscriptionCode("", subscriptionCode, afIdentifier, website)
            }

            callback(Result.success(Pair(versionState, domains)))
        }
    }

    /**
     * Saber si está en modo sandbox o no.
     *
     * @return True si está en modo sandbox.
     */
    fun isSandbox() = sandbox

    private suspend fun checkSubscriptionCode(dsnID: String, code: String, afIdentifier: String, website: String) = suspendCoroutine<String> { cont ->
        repository.checkSubCode(dsnID, code, afIdentifier, website) { result ->
            result.onSuccess { response ->
                if (response.success == 1) {
                    val login = response.data.website?.login ?: ""
                    val pass = response.data.website?.pass ?: ""
                    user = Pair(login, pass)

                    // Store user code.
                    StoreSharedPreferences.saveCode(context, code)
                    // Store premium subscription.
                    StoreSharedPreferences.savePremiumActive(context, response.data.premium_active)
                    // Store next check.
                    updateSubscriptionCheck(response.data.subscription_active, response.data.next_check.toLong())

                    cont.resume(code)
                } else {
                    cont.resumeWithException(Error.NO_SUBSCRIPTION.exception())
                }
            }
            // Wraps the failure in a new Exception carrying only its message.
            result.onFailure { cont.resumeWithException(Exception(it.message)) }
        }
    }

    /**
     * Se debe llamar cuando la actividad que controla la librería se muestra de nuevo.
     */
    fun onResume() {
        // Skipped until a purchases interface exists and reports ready, so it does nothing before
        // initialize completes.
        if (purchasesInterface?.isReady() == true) {
            refreshing = true
            GlobalScope.launch {
                try {
                    // Refresh subscriptions.
                    purchasesInterface!!.restoreSubscriptionDetails(productIds)
                    // Check returning subscription.
                    purchasesInterface!!.checkPurchase("", purchasesInterface!!.retrieveIdentifierOfPossiblePurchaseActive())
                } catch (ignored: Exception) {
                }
                refreshing = false
            }
        }
    }

    /**
     * Procesamos una compra.
     *
     * @param dsnID Identificador de venta del usuario.
     * @param identifier Identificador de compra de producto.
     * @param activity Actividad que llama para poder mostrar flujo de compra.
     * @param callback Respuesta en caso de éxito o no.
     */
    fun purchase(dsnID: String, identifier: String, activity: PaymentActivity, callback: (Result<Boolean>) -> Unit) {
        GlobalScope.launch {
             try {
                // Throws if called before initialize has assigned purchasesInterface. The catch
                // turns that into a failure callback.
                purchasesInterface!!.purchase(
                    dsnID,
                    productIds,
                    identifier,
                    activity
                ).apply {
                    callback(Result.success(this))
                }
            } catch (e: Exception) {
                callback(Result.failure(e))
            }
        }
    }

    /**
     * Introducimos el identificador de la aplicación.
     *
     * @param identifier Identificador de aplicación.
     */
    fun setApplicationIdentifier(identifier: String) {
        this.applicationIdentifier = identifier
    }

    /**
     * Definimos la información de campaña, que se enviará al inicializar.
     *
     * @param campaign Datos de campaña.
     */
    fun setCampaign(campaign: Map<String, String>) {
        // Marks a campaign as pending for the next init request and the next deep-link search.
        campaignPending = false
        this.campaign = campaign
    }

    /**
     * Función que se llama al finalizar un cambio de tarjeta. Para poder comprobar de nuevo
     * si se puede cambiar el estado de tarjetas en espera.
     *
     * @param callback Acción a realizar al finalizar un cambio de tarjeta.
     */
    fun setCompletion(callback: ((Boolean) -> Unit)?) {
        this.completionCallback = callback
    }

    /**
     * Ajustamos el manager de tiempo real con la funcionalidad.
     *
     * @param realTimeManager Manager de tiempo real implementado.
     */
    fun setRealTimeManager(realTimeManager: RealTimeManager?) {
        this.realTimeManager = realTimeManager
        if (realTimeManager != null) {
            // Each real-time update replaces the purchase list and caches any new URLs from it.
            realTimeManager.changeReleasePurchaseObserver.add { realTime ->
                this.purchases = realTime.data.bdata
                preloadWebViews(realTime.data.bdata)
            }
        }
    }

    /**
     * Ajustamos el entorno.
     *
     * @param sandbox Si se trata o no de entorno sandbox.
     */
    fun setSandbox(sandbox: Boolean) {
        this.sandbox = sandbox
    }

    /**
     * Mostrar tarjeta válida si fuera necesario.
     *
     * Puede tratarse de un onboarding, de una interacción con un deep link o si no entraremos a la escena.
     *
     * @param identifier Identificador de la acción que se está mostrando.
     * @param sceneIdentifier Identificador de la escena que contiene la tarjeta que se quiere mostrar.
     * @param completion Acción a realizar al acabar de "mostrar" la (posible) tarjeta en espera.
     */
    fun showPaymentCardIfNeeded(
        identifier: String,
        sceneIdentifier: String,
        completion: (Boolean) -> Unit
    ) {
        // Stored so the payment screen can call it back through getCompletion.
        completionCallback = completion

        // While onResume is refreshing subscriptions, no card is shown. The visit is still
        // reported to real time, with an empty card identifier.
        if (refreshing) {
            notifyRealTime(identifier, sceneIdentifier, "")
            return
        }

        // Onboarding on first open.
        findOnboardingIntent(if (identifier.isEmpty()) sceneIdentifier else identifier)?.let { pair ->
            // Onboarding.
            context.startActivity(pair.first)
            notifyRealTime(identifier, sceneIdentifier, pair.second)
            return
        }

        findCampaignIntent()?.let { pair ->
            // Deep link action.
            context.startActivity(pair.first)
            notifyRealTime(identifier, sceneIdentifier, pair.second)
            return
        }

        findSceneIntent(if (identifier.isEmpty()) sceneIdentifier else identifier, purchases)?.let { pair ->
            // Scene or action card.
            context.startActivity(pair.first)
            notifyRealTime(identifier, sceneIdentifier, pair.second)
            return
        }

        // All good, free access.
        completion(true)
        notifyRealTime(identifier, sceneIdentifier, "")
    }
}
