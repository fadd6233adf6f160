/*
 * Test harness that plays the phone's and the system's part for the Robolectric tests. reset gives
 * each test a freshly initialised app, finish ends it as a process death would, and
 * deliverServices runs the services the app started or stopped. The services map is state shared
 * by deliverServices, service and finish, holding one controller per running service class.
 * mainShell and captureSession chain the lower helpers in a user's order: device identity,
 * signed-in verified account, entitlement, wizard, then capture start. reset must run before a
 * test's first launch, and finish after its last step.
 */
package com.example.choferpro

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import choferpro.backend.BackendStandIn
import choferpro.capture.ScreenStandIn
import choferpro.device.MediaStoreStandIn
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The phone's part in the tests: a fresh backend, the manifest's providers, taps and reads. */
internal object Phone {
    /**
     * One controller per service class. It is created on the first start intent and removed when
     * the service is stopped or stops itself.
     */
    private val services = HashMap<Class<*>, ServiceController<out Service>>()

    /**
     * BackendStandIn, the Firebase session and ShadowLog are cleared first, so lastCode only finds
     * codes logged in this test.
     */
    fun reset() {
        BackendStandIn.reset()
        FirebaseAuth.getInstance().signOut()
        ShadowLog.clear()
        // The phone is online: its default network reaches the Internet and is validated.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Each test is a new app process: WorkManager and androidx.startup start over, from the
        // manifest's InitializationProvider, on this test's application.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")) {
            // The fields are static, so they are reached by reflection and set with a null
            // receiver.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        // A new process starts with an idle black box; this JVM keeps the object between tests.
        CajaNegraDiagnostica.cerrarSesionDeterminista(app)
        // Each test's app has its own files folder; a new process would resolve FileProvider's roots anew.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // GET_META_DATA includes the provider's meta-data, which FileProvider reads for its paths
        // when it is created with this info.
        val files = app.packageManager.resolveContentProvider("date.choferpro.nextlab.lab.diagnostico.provider", PackageManager.GET_META_DATA)
        Robolectric.buildContentProvider(FileProvider::class.java).create(files)
        // Registered under MediaStore's authority, so the app's content resolver calls for media
        // reach MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Ends a test as Android ends the app's process: its services stop, WorkManager's work in
     * flight settles and its database closes, so no thread of this test's app still uses SQLite
     * while Robolectric clears the test's files.
     */
    fun finish() {
        // Services are destroyed first, as a dying process stops them.
        services.values.forEach { it.destroy() }
        services.clear()
        // Null when this test never started WorkManager; then there is nothing to settle or close.
        val workManager = WorkManagerImpl.getInstance() ?: return
        // The loop gives up after 40 seconds of real time and closes the database anyway.
        val end = System.currentTimeMillis() + 40_000
        while (true) {
            idle()
            val settled = CountDownLatch(1)
            // The latch counts down once WorkManager's task thread reaches this task; the await
            // waits up to 10 seconds for it.
            workManager.workTaskExecutor.executeOnTaskThread { settled.countDown() }
            settled.await(10, TimeUnit.SECONDS)
            // Stops when the processor has no work left; otherwise sleeps 20 ms and idles the main
            // looper again.
            if (!workManager.processor.hasWork() || System.currentTimeMillis() > end) break
            Thread.sleep(20)
        }
        workManager.workDatabase.close()
    }

    /** The phone's identity that DeviceKeyProvider reads: ANDROID_ID and the package's signer. */
    fun device(androidId: String) {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("0102030405060708")))
        // The signer is set on the package info the shadow package manager keeps for this app, so
        // signature queries see it.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo
    }

    /** A verified user already signed in on this phone, as the Auth SDK keeps a session. */
    fun signedIn(email: String = "chofer@example.com"): String {
        // The account is created and marked verified in BackendStandIn before signing in; the
        // returned uid is what grantActive takes.
        val uid = verifiedAccount(email)
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secreto1")
        return uid
    }

    /**
     * setup runs create, start, post-create and resume and makes the activity visible; idle then
     * runs what those steps posted.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    fun start(): MainActivity = launch().get()

    /**
     * The system's part for services: each intent the app handed to startService or stopService
     * reaches the service, created once and destroyed when it stops.
     */
    @Suppress("UNCHECKED_CAST")
    fun deliverServices() {
        // Each round takes the next started intent first and only then a stopped one, ending when
        // neither is left.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val started = app.nextStartedService
            val intent = started ?: app.nextStoppedService ?: break
            val type = Class.forName(intent.component!!.className)
            // A stop intent destroys the service if the map holds it; a stop for a service that is
            // not held does nothing.
            if (started == null) {
                services.remove(type)?.destroy()
            } else {
                // getOrPut creates each service once. A later start intent reuses it and only runs
                // onStartCommand again, with flags 0 and start id 1.
                val controller = services.getOrPut(type) { Robolectric.buildService(type as Class<Service>, intent).create() }
                controller.withIntent(intent).startCommand(0, 1)
                // A service that called stopSelf inside onStartCommand is destroyed at once.
                if (shadowOf(controller.get()).isStoppedBySelf) services.remove(type)?.destroy()
            }
            idle()
        }
        // Catches services that stopped themselves while the looper ran after their start.
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { services.remove(it)?.destroy() }
        // Android lists the services that run; the app asks ActivityManager whether its own does.
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        // Only services still held in the map are reported as running.
        shadowOf(activityManager).setServices(services.keys.map { type ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(RuntimeEnvironment.getApplication(), type) }
        })
    }

    /**
     * Null when the service is not currently held by this harness.
     */
    fun <T : Service> service(type: Class<T>): T? = services[type]?.get() as T?

    /** Lets the app run, fake time in small steps and real time for the OCR, until it holds. */
    fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
        // With the default 30 seconds, the deadline is now plus 30,000 ms. Each round moves looper
        // time 10 ms and sleeps 20 ms of real time so OCR threads can run.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            // On timeout, the failure message carries the last 3,000 characters of the black box.
            check(System.currentTimeMillis() < end) { "timed out; black box:\n" + blackBox().takeLast(3000) }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(20)
        }
    }

    /** A view that the app added to the phone's window manager, found by its id. */
    fun overlay(id: Int): View? =
        Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java))
            .views.firstOrNull { it.id == id }

    /** What the black box wrote to its private files so far. */
    fun blackBox(): String =
        CajaNegraDiagnostica.obtenerLogsExistentes(RuntimeEnvironment.getApplication()).joinToString("") { it.readText() }

    fun idle() {
        // Idles the main looper three times in a row. Delayed tasks are not yet due and still need
        // waitFor or idleFor to advance time.
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }

    fun MainActivity.tap(id: Int) {
        // Clicks and idles, so the caller asserts on the state after the click's posted work.
        findViewById<Button>(id).performClick()
        idle()
    }

    fun MainActivity.type(id: Int, text: String) {
        // Unlike tap, typing does not idle the looper.
        findViewById<EditText>(id).setText(text)
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun MainActivity.visible(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * A signed-in user with an active entitlement, past the wizard (overlay granted, battery
     * warning accepted) and on the main shell, as a user gets there from MainActivity's start.
     */
    fun mainShell(): ActivityController<MainActivity> {
        // A fixed ANDROID_ID and signer are set first, so the device identity is in place before
        // the activity starts.
        device("a1b2c3d4e5f60718")
        grantActive(signedIn())
        ShadowSettings.setCanDrawOverlays(true)
        val controller = launch()
        controller.get().apply {
            // Five steps in this order: main button, privacy box ticked, main button, continue,
            // main button. Each tap idles, so the next control exists when it is clicked.
            tap(R.id.btnWizardPrincipal)
            findViewById<CheckBox>(R.id.cbWizardPrivacidad).isChecked = true
            tap(R.id.btnWizardPrincipal)
            tap(R.id.btnWizardContinuar)
            tap(R.id.btnWizardPrincipal)
        }
        return controller
    }

    /**
     * The user starts the capture from the operation tab: INICIAR, the notification permission
     * granted, and the screen-capture consent given (or refused).
     */
    fun startCapture(controller: ActivityController<MainActivity>, consent: Boolean = true) {
        val activity = controller.get()
        // The system button starts the flow; a permission request, if one was made, is granted
        // below.
        activity.tap(R.id.btnSistema)
        shadowOf(activity).lastRequestedPermission?.let { request ->
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
            // An IntArray of zeros reports every permission as PERMISSION_GRANTED, whose value is
            // 0.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        val consentRequest = shadowOf(activity).nextStartedActivityForResult
        // The result goes back for the pending screen-capture request; a refusal is
        // RESULT_CANCELED with an empty Intent.
        shadowOf(activity).receiveResult(consentRequest.intent, if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        idle()
        // deliverServices lets the service the app started on consent actually run.
        deliverServices()
    }

    /** A capture session on the selected platform, with the driver's fares saved as the tab saves them. */
    fun captureSession(platform: String, vararg fares: Pair<String, String>) {
        val controller = mainShell()
        // commit writes synchronously, so the fares are stored before capture starts reading them.
        controller.get().getSharedPreferences("ChoferProPrefs", 0).edit().apply {
            putString(DriverPlatformSelection.PREF_KEY, platform)
            fares.forEach { (key, value) -> putString(key, value) }
        }.commit()
        // Capture starts with no screen file set; tests choose one afterwards with
        // ScreenStandIn.show.
        ScreenStandIn.show(null)
        startCapture(controller)
    }

    /** Every view of a window, depth first (dialogs have no ids to look up). */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The last verification code the backend "e-mailed" to this address (it logs the e-mail). */
    fun lastCode(email: String): String =
        ShadowLog.getLogsForTag(BackendStandIn.TAG).map { it.msg }
            .last { it.startsWith("Código de verificación para $email:") }.substringAfterLast(' ')

    /** An account whose e-mail is already verified, as after the code flow. */
    fun verifiedAccount(email: String, password: String = "secreto1"): String {
        // The account's result is asserted non-null, and its e-mail is then marked verified
        // directly.
        val cuenta = BackendStandIn.crearCuenta(email, password)!!
        cuenta.emailVerificado = true
        return cuenta.uid
    }

    fun grantActive(uid: String, validForMillis: Long? = 30L * 24 * 3600 * 1000) {
        // The entitlement starts one minute before now. The default length of 2,592,000,000 ms is
        // thirty days, and null passes no end time.
        val now = System.currentTimeMillis()
        BackendStandIn.otorgarEntitlement(uid, "ACTIVE", Timestamp(Date(now - 60_000)), validForMillis?.let { Timestamp(Date(now + it)) })
    }
}
