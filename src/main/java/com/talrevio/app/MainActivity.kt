/*
 * Hosts the Flutter UI and connects it to Android call handling through three method channels:
 * deep-link clearing, call audio routing, and call permissions with launch actions. Each launch or
 * new intent goes through two checks. A JSON "payload" extra that describes a call turns on the
 * lock-screen and wake flags, and an accept or decline notification action silences ringing for
 * the payload's call_id. Call audio keeps state between calls: the first activate or speakerphone
 * call records the device's audio mode and speaker setting, and deactivateCallAudio restores them
 * and forgets them. Dart reads the launching call action with getLaunchCallAction and then clears
 * it, after which the same intent returns null.
 */
package com.talrevio.app

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Audio mode from before call audio was first changed. Null means nothing is recorded yet, so
     * repeated activate or speakerphone calls keep the earliest value until deactivateCallAudio
     * resets it.
     */
    private var savedAudioMode: Int? = null
    /**
     * Speakerphone state from before call audio was first changed, kept and reset under the same
     * rule as savedAudioMode.
     */
    private var savedSpeakerphoneState: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A cold start can come from a call notification, so the window flags and ringing are
        // handled here as well as in onNewIntent.
        applyIncomingCallWindowFlagsIfNeeded(intent)
        handleCallNotificationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent, by getLaunchCallAction and the
        // clear methods, see this intent instead of the one that started the activity.
        setIntent(intent)
        applyIncomingCallWindowFlagsIfNeeded(intent)
        handleCallNotificationIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Handles only clearInitialLink, which resets the stored intent and replies true.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DEEP_LINK_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                CLEAR_INITIAL_LINK_METHOD -> {
                    clearInitialLinkIntent()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // A missing "speakerOn" argument is treated as false, and every known method replies true
        // without reporting audio errors.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CALL_AUDIO_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                ACTIVATE_CALL_AUDIO_METHOD -> {
                    activateCallAudio(speakerOn = call.argument<Boolean>("speakerOn") ?: false)
                    result.success(true)
                }
                SET_SPEAKERPHONE_METHOD -> {
                    setSpeakerphone(speakerOn = call.argument<Boolean>("speakerOn") ?: false)
                    result.success(true)
                }
                DEACTIVATE_CALL_AUDIO_METHOD -> {
                    deactivateCallAudio()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CALLS_PERMISSION_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                CAN_USE_FULL_SCREEN_INTENT_METHOD -> {
                    result.success(canUseFullScreenIntent())
                }
                OPEN_FULL_SCREEN_INTENT_SETTINGS_METHOD -> {
                    result.success(openFullScreenIntentSettings())
                }
                IS_IGNORE_BATTERY_OPTIMIZATIONS_METHOD -> {
                    result.success(isIgnoringBatteryOptimizations())
                }
                OPEN_BATTERY_OPTIMIZATION_SETTINGS_METHOD -> {
                    result.success(openBatteryOptimizationSettings())
                }
                GET_LAUNCH_CALL_ACTION_METHOD -> {
                    result.success(getLaunchCallAction())
                }
                CLEAR_LAUNCH_CALL_ACTION_METHOD -> {
                    clearLaunchCallAction()
                    result.success(true)
                }
                SILENCE_CALL_RINGING_METHOD -> {
                    // A missing call_id becomes 0, which silenceCallRinging ignores.
                    silenceCallRinging(call.argument<Int>("call_id") ?: 0)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Copies the current intent, which keeps its component and flags, and turns the copy into a
     * plain launcher intent with MAIN action, no data URI and an empty extras bundle, so later
     * reads of intent no longer see the link or a call payload.
     */
    private fun clearInitialLinkIntent() {
        val currentIntent = intent ?: return
        val sanitizedIntent = Intent(currentIntent).apply {
            action = Intent.ACTION_MAIN
            data = null
            replaceExtras(Bundle())
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        setIntent(sanitizedIntent)
    }

    /**
     * Only accept and decline actions silence ringing; the raw payload string goes to the parsing
     * overload.
     */
    private fun handleCallNotificationIntent(currentIntent: Intent?) {
        val action = currentIntent?.action ?: return
        if (
            action != ACCEPT_CALL_NOTIFICATION &&
            action != DECLINE_CALL_NOTIFICATION
        ) {
            return
        }

        silenceCallRinging(currentIntent.getStringExtra(EXTRA_PAYLOAD))
    }

    private fun applyIncomingCallWindowFlagsIfNeeded(currentIntent: Intent?) {
        // A launch that is not a call clears the flags, so an ordinary reopen after a call does
        // not stay above the lock screen or keep the screen on.
        if (!isIncomingCallLaunchIntent(currentIntent)) {
            clearIncomingCallWindowFlags()
            return
        }

        // A decline should not wake the screen or show over the lock screen, so the flags from an
        // earlier call launch are cleared.
        if (currentIntent?.action == DECLINE_CALL_NOTIFICATION) {
            clearIncomingCallWindowFlags()
            return
        }

        // API 27 and later have activity-level methods. Older versions use window flags, and only
        // that branch also adds FLAG_DISMISS_KEYGUARD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }

        // Added on every API level and removed only by clearIncomingCallWindowFlags.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // On API 26 and later, a locked keyguard gets a dismiss request with no callback, so its
        // outcome is not observed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE)
                as KeyguardManager
            if (keyguardManager.isKeyguardLocked) {
                keyguardManager.requestDismissKeyguard(this, null)
            }
        }
    }

    private fun clearIncomingCallWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Checks the payload JSON in this order: event equal to "incoming_call", then
     * notification_type equal to "call" (both trimmed and lowercased), then call_id together with
     * room, is_video_call or is_audio_call. For example, {"call_id":7,"room":"a"} is true and
     * {"call_id":7} is false. A payload that is not JSON throws and gives false.
     */
    private fun isIncomingCallLaunchIntent(currentIntent: Intent?): Boolean {
        val payload = currentIntent?.getStringExtra(EXTRA_PAYLOAD) ?: return false

        return try {
            val data = JSONObject(payload)
            val event = data.optString("event").trim().lowercase()
            if (event == "incoming_call") {
                return true
            }

            val notificationType =
                data.optString("notification_type").trim().lowercase()
            if (notificationType == "call") {
                return true
            }

            data.has("call_id") &&
                (
                    data.has("room") ||
                        data.has("is_video_call") ||
                        data.has("is_audio_call")
                    )
        } catch (_: Exception) {
            false
        }
    }

    /**
     * optString turns a numeric 42 and a string "42" alike into "42", which gives 42. A missing
     * key or a non-numeric value gives 0, and a null payload parses an empty string, which throws
     * and also gives 0.
     */
    private fun silenceCallRinging(payload: String?) {
        val callId = try {
            JSONObject(payload ?: "").optString("call_id").toIntOrNull() ?: 0
        } catch (_: Exception) {
            0
        }
        silenceCallRinging(callId)
    }

    private fun silenceCallRinging(callId: Int) {
        // Zero and negative ids are ignored, so a payload without a usable id changes neither
        // notifications nor audio.
        if (callId <= 0) {
            return
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        // The call id is used as the notification id, so this removes that call's notification.
        notificationManager.cancel(callId)

        val audioManager = audioManager()
        audioManager.stopBluetoothSco()
        @Suppress("DEPRECATION")
        audioManager.isBluetoothScoOn = false

        // The mode is reset only while ringing, so an in-communication mode set by
        // activateCallAudio is left alone.
        if (audioManager.mode == AudioManager.MODE_RINGTONE) {
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

    private fun audioManager(): AudioManager {
        return getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Records values only while the fields are null. The first call after a deactivate captures
     * the state from before the call, and later calls never overwrite it with call settings.
     */
    private fun rememberAudioStateIfNeeded(audioManager: AudioManager) {
        if (savedAudioMode == null) {
            savedAudioMode = audioManager.mode
        }
        if (savedSpeakerphoneState == null) {
            @Suppress("DEPRECATION")
            savedSpeakerphoneState = audioManager.isSpeakerphoneOn
        }
    }

    private fun activateCallAudio(speakerOn: Boolean) {
        val audioManager = audioManager()
        // Runs before the mode change so the recorded mode is the one from before the call.
        rememberAudioStateIfNeeded(audioManager)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false
        audioManager.stopBluetoothSco()
        @Suppress("DEPRECATION")
        audioManager.isBluetoothScoOn = false
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = speakerOn
    }

    /**
     * Works like activateCallAudio except that the microphone mute state is left unchanged.
     */
    private fun setSpeakerphone(speakerOn: Boolean) {
        val audioManager = audioManager()
        rememberAudioStateIfNeeded(audioManager)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.stopBluetoothSco()
        @Suppress("DEPRECATION")
        audioManager.isBluetoothScoOn = false
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = speakerOn
    }

    /**
     * Restores the recorded mode and speaker state, or MODE_NORMAL and speaker off if nothing was
     * recorded, then clears both fields so the next call records again. Calling it without an
     * earlier activate still forces those defaults.
     */
    private fun deactivateCallAudio() {
        val audioManager = audioManager()
        audioManager.stopBluetoothSco()
        @Suppress("DEPRECATION")
        audioManager.isBluetoothScoOn = false
        audioManager.mode = savedAudioMode ?: AudioManager.MODE_NORMAL
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = savedSpeakerphoneState ?: false
        savedAudioMode = null
        savedSpeakerphoneState = null
    }

    private fun canUseFullScreenIntent(): Boolean {
        // Before Android 14 there is no per-app full-screen intent permission, so this reports
        // true, and the settings opener also returns true without opening anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        return notificationManager.canUseFullScreenIntent()
    }

    private fun openFullScreenIntentSettings(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true
        }

        val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
            // The package URI opens the settings page for this app only, and NEW_TASK is added to
            // the launch flags.
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val powerManager =
            getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Tries three screens in order: the direct exemption request for this package, the general
     * battery optimization list, then this app's details page. A failed start moves on to the next
     * screen, and the result is false only when all three fail.
     */
    private fun openBatteryOptimizationSettings(): Boolean {
        val requestIntent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"),
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val ignoreSettingsIntent = Intent(
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val appDetailsIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName"),
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return try {
            startActivity(requestIntent)
            true
        } catch (_: Exception) {
            try {
                startActivity(ignoreSettingsIntent)
                true
            } catch (_: Exception) {
                try {
                    startActivity(appDetailsIntent)
                    true
                } catch (_: Exception) {
                    false
                }
            }
        }
    }

    /**
     * For accept and decline launches this returns the action with the payload, or an empty string
     * if there is no payload. Other intents, and intents already cleared, give null.
     */
    private fun getLaunchCallAction(): Map<String, String>? {
        val currentIntent = intent ?: return null
        val action = currentIntent.action ?: return null
        if (
            action != ACCEPT_CALL_NOTIFICATION &&
            action != DECLINE_CALL_NOTIFICATION
        ) {
            return null
        }

        return mapOf(
            "action" to action,
            "payload" to (currentIntent.getStringExtra(EXTRA_PAYLOAD) ?: ""),
        )
    }

    /**
     * Does nothing unless the intent carries a call action. Unlike clearInitialLinkIntent, it
     * keeps the data URI and other extras and removes only the payload and the action.
     */
    private fun clearLaunchCallAction() {
        val currentIntent = intent ?: return
        if (
            currentIntent.action != ACCEPT_CALL_NOTIFICATION &&
            currentIntent.action != DECLINE_CALL_NOTIFICATION
        ) {
            return
        }

        val sanitizedIntent = Intent(currentIntent).apply {
            action = Intent.ACTION_MAIN
            removeExtra(EXTRA_PAYLOAD)
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        setIntent(sanitizedIntent)
    }

    /**
     * The channel and method strings must match the names used on the Dart side of each
     * MethodChannel, and the two notification action strings are compared with incoming intent
     * actions.
     */
    companion object {
        private const val ACCEPT_CALL_NOTIFICATION = "ACCEPT_CALL_NOTIFICATION"
        private const val ACTIVATE_CALL_AUDIO_METHOD = "activateCallAudio"
        private const val DECLINE_CALL_NOTIFICATION = "DECLINE_CALL_NOTIFICATION"
        private const val CALLS_PERMISSION_CHANNEL =
            "messenger/call_permissions"
        private const val CALL_AUDIO_CHANNEL = "messenger/call_audio"
        private const val DEACTIVATE_CALL_AUDIO_METHOD = "deactivateCallAudio"
        private const val DEEP_LINK_CHANNEL = "messenger/deep_link"
        private const val CLEAR_INITIAL_LINK_METHOD = "clearInitialLink"
        private const val CAN_USE_FULL_SCREEN_INTENT_METHOD =
            "canUseFullScreenIntent"
        private const val EXTRA_PAYLOAD = "payload"
        private const val GET_LAUNCH_CALL_ACTION_METHOD = "getLaunchCallAction"
        private const val IS_IGNORE_BATTERY_OPTIMIZATIONS_METHOD =
            "isIgnoringBatteryOptimizations"
        private const val CLEAR_LAUNCH_CALL_ACTION_METHOD =
            "clearLaunchCallAction"
        private const val OPEN_BATTERY_OPTIMIZATION_SETTINGS_METHOD =
            "openBatteryOptimizationSettings"
        private const val SILENCE_CALL_RINGING_METHOD =
            "silenceCallRinging"
        private const val OPEN_FULL_SCREEN_INTENT_SETTINGS_METHOD =
            "openFullScreenIntentSettings"
        private const val SET_SPEAKERPHONE_METHOD = "setSpeakerphone"
    }
}
