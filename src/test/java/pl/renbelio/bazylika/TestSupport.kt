package pl.renbelio.bazylika

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * What every test starts with, as Android would give it: the manifest's content providers
 * created, and InternetCheck's google.com answered (or refused) by this machine.
 */
abstract class AppTest {

    @Before
    fun startApp() {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        online(false)
    }

    private var server: MockWebServer? = null

    /**
     * Serves the given bodies by full URL (the app's own https URLs, reached through the JVM's proxy
     * settings, under a certificate that only the tests trust) from a local server; any other URL
     * gets 404.
     */
    fun serve(files: Map<String, ByteArray>): MockWebServer {
        val local = MockWebServer()
        local.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.method == "CONNECT") MockResponse()
                else files["https://${request.getHeader("Host")}${request.path}"]?.let { MockResponse().setBody(Buffer().write(it)) }
                    ?: MockResponse().setResponseCode(404)
        }
        local.useHttps(certificates.sslSocketFactory(), true)
        local.setProtocols(listOf(Protocol.HTTP_1_1))
        local.start()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", local.port.toString())
        server = local
        return local
    }

    @After
    fun stopServer() {
        server?.shutdown()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    fun zip(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return bytes.toByteArray()
    }

    /** Whether InternetCheck's request to google.com gets a 200; every other https URL goes out as usual. */
    fun online(on: Boolean) {
        System.setProperty(ONLINE, on.toString())
        synchronized(AppTest::class.java) {
            if (System.getProperty(FACTORY) == null) {
                val plain = URL("https://localhost/")
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Https(plain) else null }
                System.setProperty(FACTORY, "set")
            }
        }
    }

    private class Https(private val plain: URL) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host != "google.com") return URL(plain, url.toString()).openConnection()
            return object : HttpURLConnection(url) {
                override fun connect() {
                    if (System.getProperty(ONLINE) != "true") throw IOException("offline")
                }
                override fun getResponseCode() = 200.also { connect() }
                override fun disconnect() {}
                override fun usingProxy() = false
            }
        }
    }

    /** Runs the main looper until the condition holds: background work (AsyncTask, OkHttp) runs meanwhile. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The positive button of the dialog on top, as a person presses it. */
    fun yes() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** A second of the screen's frames, drawn as Android draws them: animations run to their end. */
    fun frames(activity: Activity) {
        val screen = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
        repeat(2) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            screen.draw(canvas)
        }
        ShadowLooper.idleMainLooper()
    }

    /** The texts a person sees: the activity's dialog on top if there is one, else its window. */
    fun screen(activity: Activity): List<String> {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && owner(it.context) === activity }
        return texts(dialog?.window?.decorView ?: activity.window.decorView)
    }

    private fun owner(context: Context): Context = if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text.ifEmpty { view.hint }?.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }

    companion object {
        private const val ONLINE = "bazylika.test.online"
        private const val FACTORY = "bazylika.test.https"

        /** The app's hosts under a test authority, which the JVM's default trust store is pointed at. */
        private val certificates: HandshakeCertificates by lazy {
            val authority = HeldCertificate.Builder().certificateAuthority(0).build()
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("test", authority.certificate()) }
            val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { trusted.store(it, "test".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "test")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val host = HeldCertificate.Builder().signedBy(authority)
                .addSubjectAlternativeName("media-host.example").addSubjectAlternativeName("guide.example").build()
            HandshakeCertificates.Builder().heldCertificate(host, authority.certificate()).build()
        }
    }
}
