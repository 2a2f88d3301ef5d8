/*
 * Gates entry to IptvSelectActivity behind a fixed user name and password check. onCreate first
 * asks AuthPrefs whether a login already succeeded and, if so, forwards at once; otherwise it
 * builds the form and wires the eye toggle, the legal popup and three ways to submit (button,
 * keyboard action, hardware Enter/D-pad centre). All submit paths go through doLogin, which on
 * success records the result in AuthPrefs and replaces this screen, and on failure clears only the
 * password field.
 */
package tv.zenvilio.litriptv

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.security.MessageDigest

class LoginActivity : AppCompatActivity() {

    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var btnLogin: TextView
    private lateinit var btnEye: ImageButton
    private lateinit var tvLegal: TextView

    /**
     * False while the password is masked; togglePassword flips it and picks the matching
     * transformation method and accessibility label from it.
     */
    private var showingPass = false

    /**
     * The text lines start at column zero, so trimIndent removes little besides the blank first
     * and last lines around the raw string.
     */
    private val LEGAL_TEXT = """
Exención de responsabilidad.

Esta aplicación es privada, gratuita y de uso personal, creada con fines educativos y de entretenimiento. No está anunciada, publicitada ni difundida en ningún sitio público. Si has accedido por error, cierra la aplicación y no la compartas.

El acceso y uso de esta aplicación son totalmente gratuitos. No se cobra ni se paga por su uso en ninguna forma, ni por los contenidos ni por los servicios ofrecidos. El propietario no recibe ninguna compensación económica, directa o indirecta, por el acceso o uso de la aplicación.

El propietario no se hace responsable de daños directos o indirectos, pérdidas o perjuicios derivados del uso o acceso a los contenidos, incluidos enlaces o fuentes externas. No se garantiza la exactitud, fiabilidad ni actualidad de los enlaces o información proporcionada.

Esta aplicación no aloja contenido propio. Las listas, enlaces o fuentes de streaming son proporcionadas por terceros (o por el propio usuario mediante URLs externas) y el propietario no tiene control sobre su contenido. El uso es bajo el riesgo y responsabilidad del usuario.

El propietario no se responsabiliza de los contenidos, productos o servicios de terceros a los que se pueda acceder mediante enlaces. Se recomienda tomar precauciones antes de acceder a cualquier servicio externo y respetar las leyes y normativas locales.

En caso de duda, consulta con un profesional o busca asesoría legal antes de utilizar cualquier contenido o servicio accesible desde esta aplicación.
""".trimIndent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Si ya está logeado, saltar directo
        if (AuthPrefs.isOk(this)) {
            startActivity(Intent(this, IptvSelectActivity::class.java))
            finish()
            return
        }

        // The form is inflated only after the AuthPrefs check has fallen through, so on the
        // early-return path none of the lateinit view fields below are ever set or used.
        setContentView(R.layout.activity_login)

        etUser = findViewById(R.id.etUser)
        etPass = findViewById(R.id.etPass)
        btnLogin = findViewById(R.id.btnLogin)
        btnEye = findViewById(R.id.btnEye)
        tvLegal = findViewById(R.id.tvLegal)

        // Color del ojo
        btnEye.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, R.color.iptv_accent)
        )

        // Evitar que entre rellenado
        etUser.setText("")
        etPass.setText("")

        etUser.requestFocus()

        btnEye.setOnClickListener { togglePassword() }

        btnLogin.setOnClickListener { doLogin() }

        tvLegal.setOnClickListener { showLegalPopup() }

        // Enter con OK / ENTER
        etPass.setOnEditorActionListener { _, _, event ->
            // Any action from the on-screen keyboard submits, whatever its id. A hardware Enter
            // also arrives here, with its key event, and is left to the key listener below.
            if (event == null) doLogin()
            event == null
        }
        etPass.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        doLogin()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
    }

    private fun togglePassword() {
        showingPass = !showingPass

        etPass.transformationMethod =
            if (showingPass) HideReturnsTransformationMethod.getInstance()
            else PasswordTransformationMethod.getInstance()

        // Cursor al final
        etPass.setSelection(etPass.text?.length ?: 0)

        btnEye.contentDescription = if (showingPass) "Ocultar contraseña" else "Mostrar contraseña"

        // Limpia el estado selected/pressed del botón
        btnEye.isSelected = false
        btnEye.isPressed = false
    }

    private fun doLogin() {
        // The user name is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        val u = etUser.text?.toString()?.trim().orEmpty()
        val p = etPass.text?.toString().orEmpty()

        // The password's UTF-8 bytes are hashed and each digest byte becomes two lower-case hex
        // digits, giving a 64-character string in the same form as PASS_SHA256.
        val pSha256 = MessageDigest.getInstance("SHA-256").digest(p.toByteArray()).joinToString("") { "%02x".format(it) }
        // MessageDigest.isEqual compares the two hex strings as byte arrays, so any difference in
        // length or in any character, including upper-case hex, fails the match.
        if (u == USER && MessageDigest.isEqual(pSha256.toByteArray(), PASS_SHA256.toByteArray())) {
            // Saves the success in AuthPrefs, the same store onCreate checks before showing the
            // form.
            AuthPrefs.setOk(this, true)
            startActivity(Intent(this, IptvSelectActivity::class.java))
            finish()
        } else {
            Toast.makeText(this, "Usuario o contraseña incorrectos", Toast.LENGTH_SHORT).show()
            // Only the password is cleared on failure; the user name stays in place for the next
            // attempt.
            etPass.text?.clear()
            etPass.requestFocus()
        }
    }

    private fun showLegalPopup() {
        AlertDialog.Builder(this)
            .setTitle("Condiciones de uso / Legal")
            .setMessage(LEGAL_TEXT)
            .setPositiveButton("Aceptar", null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back cierra la app
        finish()
    }

    companion object {
        /**
         * Compared exactly and case-sensitively with the entered values. Only the password's
         * SHA-256 (lower-case hex) is kept, so the app does not carry the password itself.
         */
        private const val USER = "demo"
        private const val PASS_SHA256 = "442cbf3fdf0f24777036e660c32d6e4b5f7621231bff2754673c5a188a2f614a"
    }
}
