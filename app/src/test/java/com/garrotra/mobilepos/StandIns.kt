/*
 * Runs the backend as a separate java process on two free local ports and points the app at it
 * through system properties. It also lets tests swap the shared Retrofit client and pump
 * Robolectric's main looper while they wait. start() must come before the app reads those
 * properties; it rewrites them on every call but launches the process only while backend is null,
 * which restartBackend() relies on. The ports are fixed when StandIns is first used, so a restart
 * binds the same ones. retrofitOnMainThread and answerEveryRequest both replace
 * RetrofitClientInstance.retrofit, which is why tests clear it afterwards.
 */
package com.garrotra.mobilepos

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import com.garrotra.mobilepos.data.dao.AppDatabase
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import woyou.aidlservice.jiuiv5.WoyouService
import okhttp3.OkHttpClient
import java.io.File
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL

/**
 * The stand-ins of stubs/ for the tests: the backend (REST, socket.io, Stripe) runs as its own
 * process on free ports of this machine, started once per test run with the example data, and the
 * app is pointed at it through its settings (system properties). The printers write to a file.
 */
object StandIns {
    /**
     * Both ports are chosen once, on first use of StandIns, and kept for every restart of the
     * backend.
     */
    val httpPort = freePort()
    val socketPort = freePort()
    val backendUrl = "http://127.0.0.1:$httpPort/"
    val printerOut: File = File.createTempFile("mobilepos-printer", ".txt")
    private var backend: Process? = null

    /** Starts the backend (once) and sets the app's settings; call before the app is created. */
    @Synchronized
    fun start() {
        System.setProperty("mobilepos.backend.url", backendUrl)
        System.setProperty("mobilepos.socket.url", "http://127.0.0.1:$socketPort/")
        System.setProperty("mobilepos.stripe.url", "${backendUrl}stripe/")
        System.setProperty("mobilepos.printer.out", printerOut.path)
        // A second call only refreshes the properties; restartBackend clears backend first to
        // force a new launch.
        if (backend != null) return
        // Relative to the test JVM's working directory, which must be the app module for ../stubs
        // and target/ to resolve.
        val jar = File("../stubs/backend/target/stub-backend-all.jar")
        backend = ProcessBuilder(
            "java", "-jar", jar.path, "--host=127.0.0.1",
            "--http-port=$httpPort", "--socket-port=$socketPort", "../stubs/backend/example-data.json"
        ).redirectErrorStream(true).redirectOutput(File("target/stub-backend.log")).start()
        // The hook reads backend when the JVM exits, so it kills whichever process is current;
        // each launch adds one more hook.
        Runtime.getRuntime().addShutdownHook(Thread { backend?.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        // Polls about every 200 ms for up to 30 s; any HTTP status counts as started, and only a
        // failed connection means try again.
        while (System.currentTimeMillis() < deadline) {
            try {
                (URL(backendUrl).openConnection() as HttpURLConnection).apply { connectTimeout = 500 }.responseCode
                return
            } catch (e: Exception) {
                Thread.sleep(200)
            }
        }
        error("the backend stand-in did not start: see target/stub-backend.log")
    }

    /**
     * Starts the backend again on the same ports, from the data file as given: for tests that change
     * what it holds. The app, already created, gets the answer to its start-up fetch of the site
     * settings first, so that the restart does not cut that request off.
     */
    @Synchronized
    fun restartBackend() {
        waitFor { MyApp.ourInstance.myPreferences.getStripeMode() == "test" }
        // waitFor blocks until the old process has exited, so its ports are free before start()
        // relaunches on them.
        backend?.let { it.destroy(); it.waitFor() }
        backend = null
        start()
    }

    /**
     * Retrofit answers on the main thread, as on a device (Retrofit's Android platform). On
     * Robolectric's JVM it takes its plain Java platform, which answers on OkHttp's threads.
     * Undo with RetrofitClientInstance.retrofit = null.
     */
    fun retrofitOnMainThread() {
        // Keeps the current client's base URL and settings and changes only the callback executor,
        // which posts each callback to the main looper, so callbacks run when a test idles that
        // looper, for example inside waitFor.
        RetrofitClientInstance.retrofit = RetrofitClientInstance.retrofitInstance!!.newBuilder()
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }.build()
    }

    /**
     * A server on this machine that answers every request with the given status and body, after
     * delayMs, with Retrofit pointed at it: for replies the backend stand-in never gives, such as a
     * gateway's error page. Undo with RetrofitClientInstance.retrofit = null and stop(0).
     */
    fun answerEveryRequest(code: Int, body: String, delayMs: Long = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            Thread.sleep(delayMs)
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // A cached pool gives each exchange its own thread, so one request's delay does not hold
        // up another.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        RetrofitClientInstance.retrofit = RetrofitClientInstance.retrofitInstance!!.newBuilder()
            .baseUrl("http://127.0.0.1:${server.address.port}/").build()
        return server
    }

    /** How many of the app's REST requests are out and not yet answered. */
    fun requestsInFlight() = (RetrofitClientInstance.retrofitInstance!!.callFactory() as OkHttpClient).dispatcher().runningCallsCount()

    /** The Sunmi print service stand-in, bound as the device would bind its own. */
    fun registerSunmiPrintService() {
        // Any bindService for that component then gets this binder directly, with no service
        // started.
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(
                ComponentName(WoyouService.PACKAGE, WoyouService::class.java.name), WoyouService().onBind(null)
            )
    }

    /** Lets the main looper run until the condition holds (network replies arrive on other threads). */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            if (condition()) return true
            Thread.sleep(50)
        }
        // Returns false on timeout instead of throwing, so callers assert when it must succeed;
        // with a condition of { false } it just pumps the looper for timeoutMs.
        return false
    }

    /** The backend's console: the one-time codes it "texts" appear here. */
    fun backendLog(): String = File("target/stub-backend.log").readText()

    /**
     * Binds port 0, reads the port the OS assigned, and closes the socket so the backend can bind
     * it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
}

/** How many rows of a table point at a parent row through the column (_order_id, _order_item_id, ...). */
fun AppDatabase.count(table: String, column: String, id: Int): Int =
    query("SELECT COUNT(*) FROM $table WHERE $column = ?", arrayOf<Any>(id)).use { it.moveToFirst(); it.getInt(0) }
