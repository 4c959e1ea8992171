/*
 * Registers the device with a provisioning server and reacts to push messages that may trigger a
 * full data wipe. Construction subscribes to the push bundle stream and, when no activation code
 * is required, starts registration right away on devices below API 23. Registration chooses one of
 * two flows by the DeviceRegNeedsActivationCode setting. Both flows POST an XML body through
 * triggerRequest, read the response text and parse it with a SAX handler picked by the same
 * setting. They then store the returned credentials in settings and report true or false to
 * observers. Each flow reads its response from the shared urlConnection right after triggerRequest
 * sets it, so those two steps must stay together on one chain.
 */
package com.lanvino.common.controller.onboarding

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.push_old.PushMessageHelper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.LogUtils
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Utils
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.http.v2.CpcHttpConnection
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.helpers.DefaultHandler

class OnboardingModule(private val mContext: Context, private val mSettingsCtrl: Settings, private val pushMessageDispatcherObservable: Observable<Bundle>, private val device: Device) {

    /**
     * Holds the connection opened by the latest triggerRequest call; callers read the response
     * body from it in the next step.
     */
    private var urlConnection: CpcHttpConnection? = null
    /**
     * Assigned in startInit, which init runs, so destroy can dispose it without a null check.
     */
    private lateinit var disposablePushMessageContent: Disposable

    /**
     * These disposables stay null until their flow starts; destroy skips any that are still null.
     */
    private var disposableRegisterAiratelDevice: Disposable? = null
    private var disposableRegisterOnboardigDevice: Disposable? = null
    private var disposableWipe: Disposable? = null
    /**
     * Observers receive onRegisterDeviceResult from fireRegisterDeviceResult.
     */
    private val mObservers = SyncObservableDelegate<IObserver>()

    init {
        startInit()
    }

    /**
     * Becomes true when a flow reports success, including the credentials-already-present shortcut
     * in registerAiratelDevice.
     */
    fun isRegisterDeviceComplete(): Boolean {
        return mSettingsCtrl.getBool(ESetting.RegisterOnboardingComplete)
    }

    /**
     * Only registerAiratelDevice sets this to true, and fireRegisterDeviceResult clears it.
     */
    fun isRegisterDeviceInProgress(): Boolean {
        return mSettingsCtrl.getBool(ESetting.OnboardingInProgress)
    }

    fun getObservable(): IObservable<IObserver> {
        return mObservers
    }

    @SuppressLint("RxSubscribeOnError")
    fun startInit() {
        // observeOn(io) moves push handling, including the wipe request, off the dispatching
        // thread; bundles without a non-empty "cpc" string are ignored.
        disposablePushMessageContent = pushMessageDispatcherObservable.observeOn(Schedulers.io()).subscribe { bundle: Bundle ->
            val cpc = bundle.getString("cpc")
            if (!TextUtils.isEmpty(cpc)) {
                handlePushMessage(cpc!!)
            }
        }

        // When an activation code is required, registration waits for a caller to call
        // registerDevice once a code is available.
        if (waitForActivationCode()) return


        // On API 23 and above, nothing is registered here; registerDevice has to be called from
        // elsewhere.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            registerDevice()
        }
    }

    private fun handlePushMessage(cpc: String) {
        // Only this exact payload, compared without regard to case, triggers the wipe check; any
        // other content is ignored.
        if (cpc.equals("{\"event\":\"contentsAvailable\"}", ignoreCase = true)) {
            wipe()
        }
    }

    /**
     * Observers are notified before the settings change, so during the callback
     * isRegisterDeviceInProgress still reads its old value; a false result leaves
     * RegisterOnboardingComplete unchanged.
     */
    private fun fireRegisterDeviceResult(result: Boolean) {
        Log.i(TAG, "Finished register devices")
        notifyObserver(INotificationAction { observer -> observer.onRegisterDeviceResult(result) })
        mSettingsCtrl.set(ESetting.OnboardingInProgress, false)
        if (result) mSettingsCtrl.set(ESetting.RegisterOnboardingComplete, true)
    }

    @SuppressLint("MissingPermission")
    fun registerDevice() {
        val isGoogleServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext)
        // Returns without notifying observers, so anyone waiting for a result gets none when Play
        // services are missing.
        if (isGoogleServiceAvailable != ConnectionResult.SUCCESS) return

        if (waitForActivationCode()) registerOnboardingDevice()
        else registerAiratelDevice()

    }

    @SuppressLint("MissingPermission")
    private fun registerOnboardingDevice() {
        Log.i(TAG, "Start register onboarding device: ")
        updateUserNameSetting()

        disposableRegisterOnboardigDevice = Observable.fromCallable {
            val triggerRequest = triggerRequest(RegisterType.REGISTER)
            // The non-null assertion depends on triggerRequest having just assigned urlConnection.
            if (triggerRequest == HttpURLConnection.HTTP_OK) return@fromCallable urlConnection!!.inputStream
            else {
                throw Exception("Error performing HTTP post request for register devices" + triggerRequest)
            }
        }.subscribeOn(Schedulers.io())
                .flatMap { inputStream: InputStream ->
                    return@flatMap Observable.fromCallable { parsedInputStreamRequest(inputStream) }
                }
                .subscribeOn(Schedulers.io())
                .flatMap { stringResult ->
                    return@flatMap Observable.fromCallable(ParseResultCallable(this, stringResult))
                }
                .subscribeOn(Schedulers.io())
                .subscribe({ result: OnboardingData? ->
                    Log.i(TAG, "Result from request register devices is successful")
                    // In RxJava 2, fromCallable turns a null parse result into an error, so a
                    // parse failure goes to the error callback rather than reaching here.
                    val resultUpdate = updateDataSettingsFromResponse(result!!)
                    fireRegisterDeviceResult(resultUpdate)
                }, { error: Throwable? ->
                    fireRegisterDeviceResult(false)
                    Log.i(TAG, "error", error)
                })
    }

    @SuppressLint("MissingPermission")
    private fun registerAiratelDevice() {

        // Both features must be on; otherwise the method returns without marking progress or
        // notifying observers.
        if (!mSettingsCtrl.getBool(ESetting.FeaturePush)) return
        if (!mSettingsCtrl.getBool(ESetting.FeatureDeviceRegistration)) return
        mSettingsCtrl.set(ESetting.OnboardingInProgress, true)
        val username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername)
        val password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword)

        // Stored credentials count as success with no network call, which also clears the
        // in-progress flag.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            fireRegisterDeviceResult(true)
            return
        }
        Log.i(TAG, "Start register Airatel device: ")
        updateUserNameSetting()

        // The fetched token is saved first. triggerRequest reads the push token from the
        // GcmRegistrationId setting, not from this lambda.
        disposableRegisterAiratelDevice = PushMessageHelper.fetchPushToken(mContext).toObservable()
                .subscribeOn(Schedulers.io())
                .map { token: String ->
                    Log.i(TAG, "Token from register devices received")
                    PushMessageHelper.savePushToken(mContext, token)
                    val triggerRequest = triggerRequest(RegisterType.REGISTER)
                    if (triggerRequest == HttpURLConnection.HTTP_OK) return@map urlConnection!!.inputStream
                    else {
                        throw Exception("Error performing HTTP post request for register devices" + triggerRequest)
                    }
                }
                .map { inputStream: InputStream ->
                    Log.i(TAG, "Found input stream= $inputStream")
                    return@map parsedInputStreamRequest(inputStream)

                }
                .map { stringResult: String ->
                    Log.i(TAG, "Server response result= $stringResult")
                    // A null return from the parser becomes an error in RxJava 2 and ends up in
                    // the error callback with a false result.
                    return@map parseResultToOnboardingData(stringResult)
                }

                .subscribe({ result: OnboardingData? ->
                    Log.i(TAG, "Result from request register devices is successful")

                    val resultUpdate = updateDataSettingsFromResponse(result!!)
                    fireRegisterDeviceResult(resultUpdate)

                }, { error: Throwable? ->
                    fireRegisterDeviceResult(false)
                    Log.i(TAG, "error", error)
                })
    }

    
    /**
     * Sends an UPDATE request with the stored credentials and wipes only when the parsed response
     * sets isWipe. Errors are only logged and observers are not notified.
     */
    private fun wipe() {

        disposableWipe = Observable.fromCallable {
            val triggerRequest = triggerRequest(RegisterType.UPDATE)
            if (triggerRequest == HttpURLConnection.HTTP_OK) return@fromCallable urlConnection!!.inputStream
            else {
                throw Exception("Error performing HTTP post request for register devices" + triggerRequest)
            }

        }.subscribeOn(Schedulers.io())
                .flatMap { inputStream: InputStream ->
                    return@flatMap Observable.fromCallable { parsedInputStreamRequest(inputStream) }
                }
                .subscribeOn(Schedulers.io())
                .flatMap { stringResult ->
                    return@flatMap Observable.fromCallable(ParseResultCallable(this, stringResult))
                }.subscribe({ result: OnboardingData? ->
                    if (result!!.isWipe) handleWipeData()
                }, { error: Throwable? ->
                    Log.i(TAG, "error", error)
                })
    }


    /**
     * Reads the whole body as UTF-8 text, Kotlin's default for bufferedReader, and closes the
     * stream afterwards.
     */
    internal fun parsedInputStreamRequest(result: InputStream) = result.bufferedReader().use { it.readText() }

    /**
     * Opens and configures the connection, writes the XML body and returns the HTTP status code.
     * The body is left for the caller to read through urlConnection.
     */
    private fun triggerRequest(type: RegisterType): Int {
        val username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername)
        val password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword)
        val pushToken = mSettingsCtrl.getStr(ESetting.GcmRegistrationId)
        var configKey = ESetting.ProvisioningRefreshUrl
        // REGISTER posts to DeviceRegistrationUrl and UPDATE posts to ProvisioningRefreshUrl.
        if (type == RegisterType.REGISTER) configKey = ESetting.DeviceRegistrationUrl
        val registerUrl = mSettingsCtrl.getStr(configKey)

        val requestXm = generateXmlForRequest(username, pushToken, password, type)
        // An empty or malformed URL setting throws here, and the throw reaches the caller's error
        // callback.
        val url = URL(registerUrl)

        urlConnection = Factories.getHttpClientFactory().newHttpConnection(url)
        val isIgnoreTlsCert = mSettingsCtrl.getBool(ESetting.ProvisioningIgnoreTlsCertVerify)
        urlConnection!!.setCustomCpcCertValidation(isIgnoreTlsCert || ClientConfig.get().shouldForceSslIgnore())
        // Redirects are not followed, so a 3xx status is not 200 and the caller treats it as an
        // error.
        urlConnection!!.instanceFollowRedirects = false
        urlConnection!!.setRequestProperty("User-Agent", LocalString.getBrandedString(mContext, mSettingsCtrl.getStr(ESetting.HttpUserAgent)))
        urlConnection!!.requestMethod = "POST"
        // Connect and read each time out after 60,000 ms.
        urlConnection!!.connectTimeout = ONBOARDING_REQUEST_TIME_OUT
        urlConnection!!.readTimeout = ONBOARDING_REQUEST_TIME_OUT
        urlConnection!!.doOutput = true
        urlConnection!!.setRequestProperty("Content-Type", "text/xml")

        // The length comes from the same UTF-8 bytes written below, so the declared fixed length
        // matches the body exactly.
        urlConnection!!.setFixedLengthStreamingMode(requestXm.toByteArray().size)

        val outputStream = urlConnection!!.outputStream

        val bufferedOutputStream = BufferedOutputStream(outputStream)

        bufferedOutputStream.write(requestXm.toByteArray())
        bufferedOutputStream.flush()
        bufferedOutputStream.close()

        return urlConnection!!.responseCode
    }

    @SuppressLint("MissingPermission")
    private fun generateXmlForRequest(username: String, pushtoken: String, password: String, registerType: RegisterType): String {
        val spid = mSettingsCtrl.getStr(ESetting.ProvisioningSPID)
        val deviceClass = if (Utils.Build.isTabletBuild(mContext)) "android.tablet" else "android.phone"
        val locale = AndroidUtils.getCurrentLocale(mContext)
        val lang = locale.language
        val lc = locale.toString()

        val sb = StringBuilder(200)

        if (registerType == RegisterType.REGISTER) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            sb.append("<cpc_mobile version=\"1.0\">\n")
            sb.append(" <register\n")
            // The activation code attribute is included only in the activation-code flow.
            if (waitForActivationCode()) {
                val pairingActivationCode = mSettingsCtrl.getStr(ESetting.ActivationCode)
                sb.append("   activationCode=\"")
                sb.append(TextUtils.htmlEncode(pairingActivationCode))
                sb.append("\"\n")
            }
            // The push attributes are sent only when FeatureDeviceRegistration is on.
            if (mSettingsCtrl.getBool(ESetting.FeatureDeviceRegistration)) {
                sb.append("   pushToken=\"")
                sb.append(TextUtils.htmlEncode(pushtoken))
                sb.append("\"\n")
                sb.append("   pushEnvironment=\"production\"\n")
                sb.append("   pushServerType=\"GCM\"\n")
            }
        }

        if (registerType == RegisterType.UPDATE) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            sb.append("<cpc_mobile version=\"1.0\">\n")
            sb.append(" <login\n")
            sb.append("   user=\"")
            sb.append(TextUtils.htmlEncode(username))
            sb.append("\"\n")

            sb.append("   password=\"")
            sb.append(TextUtils.htmlEncode(password))
            sb.append("\"\n")
        }
        // uuid carries the provisioning username, which is the hashed device id once
        // updateUserNameSetting has run.
        sb.append("   uuid=\"").append(TextUtils.htmlEncode(username)).append("\"\n")
                .append("   man=\"Android\"\n")
                .append("   device=\"").append(TextUtils.htmlEncode(Build.MODEL)).append("\"\n")
                .append("   os=\"").append(TextUtils.htmlEncode(device.firmwareVersion)).append("\"\n")
                .append("   loc=\"").append(lc).append("\"\n")
                .append("   lang=\"").append(lang).append("\"\n")
                .append("   spid=\"").append(TextUtils.htmlEncode(spid)).append("\"\n")
                .append("   build=\"").append(TextUtils.htmlEncode(Utils.Build.getFullVersion(mContext))).append("\"\n")
                .append("   type=\"").append(TextUtils.htmlEncode(deviceClass)).append("\"\n")
                .append(" />\n")
                .append("</cpc_mobile>\n")

        return sb.toString()
    }


    /**
     * Fills a fresh OnboardingData through the chosen handler and returns it. Any parser or
     * handler exception is logged and yields null.
     */
    internal fun parseResultToOnboardingData(xml: String): OnboardingData? {
        try {
            val data = OnboardingData()
            val factory = SAXParserFactory.newInstance()
            val parser = factory.newSAXParser()
            val reader = parser.xmlReader
            val handler: DefaultHandler = if (waitForActivationCode()) {
                IpcoOnboardingHandler(data)
            } else {
                AiratelOnboardingHandler(data)
            }
            reader.contentHandler = handler

            // The text is encoded as UTF-8 to match the encoding declared in the request's XML
            // header.
            parser.parse(ByteArrayInputStream(xml.toByteArray(Charset.forName("UTF-8"))), handler)
            return data

        } catch (e: Exception) {
            Log.i(TAG, "Onboarding data is null ")
            e.printStackTrace()
        }
        return null
    }

    /**
     * The activation flow needs both a username and a password in the response. The other flow
     * stores only phoneId as the password and keeps the hashed-id username set before the request.
     */
    private fun updateDataSettingsFromResponse(data: OnboardingData): Boolean {
        if (waitForActivationCode()) {
            val username = data.provisioningUserName
            val passord = data.provisioningPassword
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(passord)) {
                val transaction = mSettingsCtrl.startTransaction()
                transaction[ESetting.ProvisioningUsername] = username
                transaction[ESetting.ProvisioningPassword] = passord
                transaction.commitUpdates()
                return true
            } else {
                return false
            }
        } else {
            val phoneId = data.phoneId
            if (TextUtils.isEmpty(phoneId)) {
                return false
            } else {
                val transaction = mSettingsCtrl.startTransaction()
                transaction[ESetting.ProvisioningPassword] = phoneId
                transaction.commitUpdates()
                LogUtils.debug(TAG, "Provisioning password updated")
                return true
            }
        }
    }

    private fun handleWipeData() {
        Log.i(TAG, "Handle wipe data ")
        MdmUtils.wipeAllDataWithPackageManager(mContext)
    }

    @SuppressLint("MissingPermission")
    private fun updateUserNameSetting() {
        // The hashed device id becomes the provisioning username and is sent as uuid.
        val deviceID = Utils.System.getHashedDeviceId(mContext)
        val transaction = mSettingsCtrl.startTransaction()
        transaction[ESetting.ProvisioningUsername] = deviceID
        transaction.commitUpdates()
    }

    /**
     * Does nothing unless FeatureOnboarding is on. With both values empty, registerAiratelDevice
     * no longer takes its credentials-present shortcut and sends the request again.
     */
    fun handleClearUsernameAndPassword() {
        if (!mSettingsCtrl.getBool(ESetting.FeatureOnboarding)) return
        Log.i(TAG, "Handle clear provisioning username and password ")
        val transaction = mSettingsCtrl.startTransaction()
        transaction[ESetting.ProvisioningUsername] = ""
        transaction[ESetting.ProvisioningPassword] = ""
        transaction.commitUpdates()
    }

    /**
     * This setting selects the flow, the XML attributes, the SAX handler and how the response is
     * stored.
     */
    private fun waitForActivationCode(): Boolean {
        return mSettingsCtrl.getBool(ESetting.DeviceRegNeedsActivationCode)
    }

    /**
     * Whether the login screen should be shown once onboarding has completed.
     */
    fun forceLoginScreenOnCompletedOnboarding(): Boolean {
        return mSettingsCtrl.getBool(ESetting.ForceLoginScreenOnCompletedOnboarding)
    }

    /**
     * The check and the dispose run under the instance lock, so calls from different threads are
     * serialized.
     */
    @Synchronized
    private fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    fun destroy() {
        dispose(disposablePushMessageContent)
        dispose(disposableRegisterAiratelDevice)
        dispose(disposableRegisterOnboardigDevice)
        dispose(disposableWipe)
    }

    private fun notifyObserver(notification: INotificationAction<IObserver>) {
        mObservers.notifyObservers(notification)
    }



    /**
     * Selects the target URL setting and whether the XML opens a register or a login element.
     */
    private enum class RegisterType {
        REGISTER,
        UPDATE
    }



    /**
     * Receives true only when a flow stored usable credentials.
     */
    interface IObserver {
        fun onRegisterDeviceResult(result: Boolean)
    }


    companion object {

        val USERNAME_QUERY_KEY = "username"
        val PASSWORD_QUERY_KEY = "password"
        val ACTIVATION_CODE_QUERY_KEY = "activationCode"
        /**
         * 60 * 1000 = 60,000 milliseconds, used for both the connect and read timeouts.
         */
        val ONBOARDING_REQUEST_TIME_OUT = 60 * 1000

        val DEVICE_ACTIVATION_LIMIT = "Device Activation Limit Reached"

        internal var TAG = OnboardingModule::class.java.simpleName
    }
}
