// The start harness (README: start the app): runs the app under Robolectric, its Android host here.
// It launches the manifest's launcher activity as Android would, ends the intro video as its
// completion would, follows the screens the app opens, then prints the screen reached with its
// visible texts and saves a picture of it to target/start-screen.png. The licence and YouTube
// servers are the stand-ins beside this file.
package standins

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import org.robolectric.RuntimeEnvironment
import com.evromex.app.R
import com.evromex.app.admin.KeyServer
import com.evromex.app.youtube.YouTubeApi
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        KeyStoreStandIn.install()
        LicenceServerStandIn().use { licence ->
            YouTubeApiStandIn().use { youtube ->
                KeyServer.baseUrl = licence.url
                YouTubeApi.baseUrl = youtube.url
                val screen = launch(RuntimeEnvironment.getApplication())
                println("Screen reached: ${screen.javaClass.simpleName}")
                visibleTexts(screen.window.decorView).forEach { println("  | $it") }
                val file = File("target/start-screen.png")
                save(screen.window.decorView, file)
                println("Picture: ${file.absolutePath}")
            }
        }
    }

    companion object {
        /**
         * Starts the launcher activity and follows each app activity it opens (not system screens
         * such as a permission request); returns the last.
         */
        fun launch(context: Context): Activity {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            var activity: Activity = Robolectric.buildActivity(
                Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
            ).setup().get()
            activity.findViewById<VideoView>(R.id.video_splash)?.let { shadowOf(it).onCompletionListener.onCompletion(null) }
            while (true) {
                settle()
                if (shadowOf(activity).peekNextStartedActivity()?.component == null) return activity
                val next = shadowOf(activity).nextStartedActivity
                activity = Robolectric.buildActivity(
                    Class.forName(next.component!!.className).asSubclass(Activity::class.java), next
                ).setup().get()
            }
        }

        /** Runs the main looper until background work that posts back to it has finished. */
        fun settle(rounds: Int = 20) {
            repeat(rounds) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun visibleTexts(view: View): List<String> {
            if (view.visibility != View.VISIBLE) return emptyList()
            val own = (view as? TextView)?.let { t ->
                listOfNotNull(t.text?.toString()?.takeIf { it.isNotBlank() }, t.hint?.let { "[$it]" })
            }.orEmpty()
            val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visibleTexts(g.getChildAt(it)) } }
            return own + children.orEmpty()
        }

        fun save(view: View, file: File) {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
