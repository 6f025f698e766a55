package com.talrevio.app

import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts MainActivity under Robolectric from the launcher intent, as Android does, and plays the
 * Dart side: `mvn test -Dtest=LaunchApp` with the properties `action`, `payload`, `data` and
 * `calls` (see README.md). Each reply is printed on a line of its own.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty("action")?.let { intent.action = it }
        System.getProperty("data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("payload")?.let { intent.putExtra("payload", it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger

        for (entry in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val parts = entry.split(Regex("\\s+"), limit = 3)
            if (parts[0] == "newIntent") {
                val newIntent = Intent(context, MainActivity::class.java).setAction(parts[1])
                parts.getOrNull(2)?.let { newIntent.putExtra("payload", it) }
                controller.newIntent(newIntent)
                println("$entry -> delivered")
                continue
            }
            val arguments = parts.getOrNull(2)?.let { json ->
                val obj = JSONObject(json)
                obj.keys().asSequence().associateWith { obj.get(it) }
            }
            println("$entry -> ${messenger.invokeMethod(parts[0], parts[1], arguments)}")
        }
    }
}
