// Starts the program as a person would: the server stand-in, then MainActivity under Robolectric.
// It prints the texts each screen shows and writes a PNG of each window into target/screens/.
// Run it with the README's start command; the test run leaves it out (its name ends in Run).
package stubs.run

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixlano.www.FirstActivity
import com.ixlano.www.MainActivity
import com.ixlano.www.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramRun {
    @Test
    fun run() {
        // the port that the ixlano.server setting (pom.xml) names
        val server = StubServer.start(URI(System.getProperty("ixlano.server")).port, File("target/stub-data").apply { mkdirs() })
        println("server stand-in at " + server.baseUrl())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val firstStart = shadowOf(main).nextStartedActivityForResult
        if (firstStart != null) {
            val first = Robolectric.buildActivity(FirstActivity::class.java, firstStart.intent).setup().get()
            show("first", first)
            first.findViewById<View>(R.id.txt_title_button_ok).performClick()
            shadowOf(main).receiveResult(firstStart.intent, Activity.RESULT_OK, null)
        }
        val end = System.currentTimeMillis() + 30000
        while (main.maskImage.visibility != View.GONE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("home page: " + shadowOf(main.homeFragment.agentWeb.webCreator.webView).lastLoadedUrl)
        show("main", main)
        server.stop()
    }
}

/** Prints the texts a screen shows and writes a PNG of its window into target/screens/. */
fun show(name: String, activity: Activity) {
    val root = activity.window.decorView
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 720, 1280)
    println("== " + activity.javaClass.simpleName)
    texts(root)
    val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
    root.draw(android.graphics.Canvas(bitmap))
    val file = File("target/screens/$name.png")
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("picture: " + file.path)
}

private fun texts(view: View) {
    if (view.visibility != View.VISIBLE) return
    if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
    if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
}
