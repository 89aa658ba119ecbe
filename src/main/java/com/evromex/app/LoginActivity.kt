package com.evromex.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evromex.app.admin.ActivationStore
import com.evromex.app.admin.KeyServer
import com.evromex.app.utils.DeviceUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Licence key activation, shown by SplashActivity while the app is not activated. A key the
 * server accepts is stored through ActivationStore and the app moves on to MainActivity.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var keyInput: TextInputEditText
    private lateinit var activateButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        keyInput = findViewById(R.id.edit_ae_key)
        activateButton = findViewById(R.id.btn_activate_key)
        activateButton.setOnClickListener { activate() }
    }

    private fun activate() {
        val key = keyInput.text?.toString()?.trim().orEmpty()
        if (key.isEmpty()) {
            Toast.makeText(this, "Please enter your licence key", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while the request runs, so a second tap cannot send the key again.
        activateButton.isEnabled = false
        val deviceId = DeviceUtils.getDeviceId(this)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { KeyServer.verify(null, key, deviceId) }
            if (result.valid) {
                ActivationStore(this@LoginActivity).activate(result.expiresAtEpoch ?: 0L, key)
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } else {
                activateButton.isEnabled = true
                Toast.makeText(this@LoginActivity, result.reason, Toast.LENGTH_LONG).show()
            }
        }
    }
}
