/*
 * The start: does the Android launcher's part under Robolectric, the app's host here. It resolves
 * the manifest's MAIN/LAUNCHER activity, opens it, lets the main looper run and prints what the
 * screen shows. The servers' stand-in (stubs/) serves stubs/sample meanwhile. Run it with the README's start command; it is not part of the test run.
 */
package tv.zenvilio.litriptv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LauncherHost {
    @Test
    fun start() {
        StubServer.start(File("stubs/sample"))
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${app.getString(R.string.app_name)}: ${cls.simpleName} ==")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        val state = if (v.isEnabled) "enabled" else "disabled"
        when {
            v is EditText -> println("field   hint=\"${v.hint ?: ""}\" text=\"${v.text}\"")
            v is Button || (v is TextView && v.isClickable) -> println("button  \"${(v as TextView).text}\" ($state)")
            v is TextView && v.text.isNotEmpty() -> println("text    \"${v.text}\"")
            v is ImageButton -> println("button  [${v.contentDescription ?: "image"}] ($state)")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}

fun main() {
    val result = JUnitCore.runClasses(LauncherHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
