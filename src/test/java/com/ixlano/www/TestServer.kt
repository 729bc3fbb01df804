package com.ixlano.www

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.net.URI

/** The server stand-in, on the port that the ixlano.server setting (pom.xml) names, started once for all tests. */
object TestServer {
    val server: StubServer by lazy {
        StubServer.start(URI(System.getProperty("ixlano.server")).port, File("target/stub-data").apply { mkdirs() })
    }
}

/** Runs the main looper while background threads work, until the condition holds (20 s at most). */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Starts the activity that [intent] names, as Android does: a manifest alias (WeChat's `com.ixlano.www.wxapi.*`) reaches its target. */
fun startNamed(intent: Intent): Activity {
    val info = RuntimeEnvironment.getApplication().packageManager.getActivityInfo(intent.component!!, 0)
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(info.targetActivity ?: info.name) as Class<Activity>, intent).setup().get()
}
