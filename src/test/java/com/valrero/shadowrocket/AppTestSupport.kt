package com.valrero.shadowrocket

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.vending.billing.InAppBillingServiceStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.net.URL
import java.net.URLStreamHandler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The host's part, for the start and the tests: the billing stand-in bound, android.util.Log lines in the
 * logcat stand-in's buffer, and every https address served from this machine.
 */
object AppTestSupport {
    /**
     * The folder that https://HOST/PATH is answered from, as HOST/PATH: the "web" system property, or a new
     * one for the tests. Nothing reaches outside this machine.
     */
    val web = File(System.getProperty("web") ?: Files.createTempDirectory("web").toString().also { System.setProperty("web", it) })

    init {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = File(System.getProperty("web"), exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) =
                    URL("http://127.0.0.1:${server.address.port}/${u.host}${u.file}").openConnection()
            }
        }
    }

    /**
     * Serves [body] at https://[path], or nothing there when it is null.
     */
    fun serve(path: String, body: String?) {
        File(web, path).apply {
            parentFile.mkdirs()
            if (body == null) delete() else writeText(body)
        }
    }

    /**
     * Binds the billing stand-in, sends the log to the logcat buffer and starts the launcher activity
     * that the manifest names.
     */
    fun launch(): ActivityController<Activity> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
            InAppBillingServiceStandIn()
        )
        ShadowLog.stream = PrintStream(FileOutputStream(System.getenv("LOGCAT_BUFFER") ?: "/tmp/logcat.txt", true), true)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup()
    }

    /**
     * Starts the screen that [from] asked for last.
     */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * Runs the main looper until [done] holds, for up to [seconds] of background work.
     */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Starts the launcher, then the screen that its menu item [menuId] opens.
     */
    fun open(menuId: Int): Activity {
        val main = launch().get()
        shadowOf(main).clickMenuItem(menuId)
        return next(main)
    }

    /**
     * Whether a toast showed [text], as plain text or in its own view.
     */
    fun toasted(text: String) = ShadowToast.showedToast(text) ||
        shadowOf(RuntimeEnvironment.getApplication()).shownToasts.any { toast -> toast.view?.let { text in texts(it) } == true }

    /**
     * Lays [list] out as a screen would, so that its rows are bound.
     */
    fun laidOut(list: RecyclerView) = list.apply {
        shadowOf(Looper.getMainLooper()).idle()
        measure(0, 0)
        layout(0, 0, 1000, 2000)
    }

    fun texts(view: View): List<String> = if (view.visibility != View.VISIBLE) listOf() else when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
