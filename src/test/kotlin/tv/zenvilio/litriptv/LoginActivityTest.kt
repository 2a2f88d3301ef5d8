/*
 * Drives LoginActivity under Robolectric through the app's launch intent. A right login starts
 * IptvSelectActivity, finishes the login screen and is remembered in AuthPrefs, so the next launch
 * forwards at once. The eye button toggles password masking, and the legal text opens a dialog.
 * Enter and the IME Done action submit the form as the button does. A wrong password shows a
 * toast, keeps the user name and empties the password field. AuthPrefs outlives a launch, so a
 * test must clear it before it can reach the form again.
 */
package tv.zenvilio.litriptv

import android.content.Intent
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Builds the activity from the package's launch intent, not a direct intent, so the assertion
     * also checks that the launcher entry is LoginActivity; setup runs it through create, start
     * and resume.
     */
    private fun launch(): LoginActivity {
        val ctx = RuntimeEnvironment.getApplication()
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /**
     * Only fills both fields; each test submits in its own way, by click, Enter key or editor
     * action.
     */
    private fun type(a: LoginActivity, user: String, pass: String) {
        a.findViewById<EditText>(R.id.etUser).setText(user)
        a.findViewById<EditText>(R.id.etPass).setText(pass)
    }

    @Test
    fun rightCredentialsOpenTheListPicker() {
        val a = launch()
        type(a, "demo", "CHANGE_ME")
        // On a right login the next started activity is the list picker, the login screen is
        // finishing, and AuthPrefs.isOk becomes true.
        a.findViewById<TextView>(R.id.btnLogin).performClick()
        val next: Intent = shadowOf(a).nextStartedActivity
        assertEquals(IptvSelectActivity::class.java.name, next.component!!.className)
        assertTrue(a.isFinishing)
        assertTrue(AuthPrefs.isOk(a))

        // A second launch with AuthPrefs already set forwards straight to the list picker and
        // finishes, with no typing.
        val again = launch()
        assertEquals(IptvSelectActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun eyeLegalAndEnterOnThePassword() {
        val a = launch()
        val pass = a.findViewById<EditText>(R.id.etPass)
        // The first click shows the password (HideReturnsTransformationMethod) and the second
        // masks it again (PasswordTransformationMethod).
        a.findViewById<ImageButton>(R.id.btnEye).performClick()
        assertTrue(pass.transformationMethod is HideReturnsTransformationMethod)
        a.findViewById<ImageButton>(R.id.btnEye).performClick()
        assertTrue(pass.transformationMethod is PasswordTransformationMethod)

        a.findViewById<TextView>(R.id.tvLegal).performClick()
        // The legal dialog is checked by the start of its message text, then dismissed so later
        // steps act on the activity.
        val legal = ShadowDialog.getLatestDialog()
        assertTrue(legal.isShowing)
        assertTrue(legal.findViewById<TextView>(android.R.id.message).text.startsWith("Exención de responsabilidad."))
        legal.dismiss()

        type(a, "demo", "CHANGE_ME")
        // Both the down and the up event are sent; the assertNull below requires that the pair
        // starts the list picker once, because nextStartedActivity removes each intent it returns.
        pass.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        pass.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(IptvSelectActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertNull("one press logs in once", shadowOf(a).nextStartedActivity)

        // Without clearing AuthPrefs the new launch would forward at once, and the IME path would
        // never reach the form.
        AuthPrefs.setOk(a, false)
        val ime = launch()
        type(ime, "demo", "CHANGE_ME")
        ime.findViewById<EditText>(R.id.etPass).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(IptvSelectActivity::class.java.name, shadowOf(ime).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordKeepsTheUserAndClearsThePassword() {
        val a = launch()
        type(a, "demo", "nope")
        a.findViewById<TextView>(R.id.btnLogin).performClick()
        // Idles the main looper so the toast posted by the failed login exists before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast())
        assertEquals("demo", a.findViewById<EditText>(R.id.etUser).text.toString())
        assertEquals("", a.findViewById<EditText>(R.id.etPass).text.toString())
        assertTrue(!a.isFinishing)
    }
}
