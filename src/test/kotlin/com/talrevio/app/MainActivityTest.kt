/*
 * Drives MainActivity under Robolectric and checks its three method channels, the lock-screen
 * window state it sets, and how it silences a ringing call. Each test builds the activity through
 * launch, which can preset the window state so that a false result shows the activity cleared it.
 * Calls go through the engine's binary messenger as the Dart side would send them, and replies
 * come back unencoded. The ringing and assertSilenced helpers fake a ringing call on the
 * application's notification and audio services and check that it was undone.
 */
package com.talrevio.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger.NOT_IMPLEMENTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/**
 * These names must match the channels MainActivity registers; a name with no handler makes the
 * messenger answer NOT_IMPLEMENTED.
 */
private const val DEEP_LINK = "messenger/deep_link"
private const val AUDIO = "messenger/call_audio"
private const val PERMISSIONS = "messenger/call_permissions"
/**
 * These go in as the intent action, not as an extra.
 */
private const val ACCEPT = "ACCEPT_CALL_NOTIFICATION"
private const val DECLINE = "DECLINE_CALL_NOTIFICATION"
/**
 * Counts as a call payload through its event field, and its call_id 7 matches the notification id
 * that ringing(7) posts.
 */
private const val CALL = """{"call_id":"7","event":"incoming_call"}"""

/** Lets a test choose what NotificationManager.canUseFullScreenIntent answers. */
@Implements(NotificationManager::class)
class FullScreenIntentShadow : ShadowNotificationManager() {
    @Implementation
    fun canUseFullScreenIntent(): Boolean = allowed

    companion object {
        /**
         * Static and false by default, so a test that relies on it sets it before each call it
         * checks.
         */
        var allowed = false
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * A null payload leaves no "payload" extra at all, which is the case getLaunchCallAction
     * reports with an empty string.
     */
    private fun intent(action: String = Intent.ACTION_MAIN, payload: String? = null) =
        Intent(context, MainActivity::class.java).setAction(action).apply {
            payload?.let { putExtra("payload", it) }
        }

    /** Builds MainActivity, optionally with the call window state set before it is created. */
    private fun launch(intent: Intent = intent(), windowBefore: Boolean = false): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // The state is set before setup runs onCreate, so a later assertCallWindow(false) proves
        // the activity cleared it rather than never set it.
        if (windowBefore) {
            controller.get().setShowWhenLocked(true)
            controller.get().setTurnScreenOn(true)
            controller.get().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        return controller.setup()
    }

    /**
     * Returns the handler's success value, which may be null, or NOT_IMPLEMENTED. The arguments
     * map reaches MethodCall.argument as given, so call_id 8 arrives as an Int.
     */
    private fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any>? = null): Any? =
        flutterEngine.dartExecutor.binaryMessenger
            .invokeMethod(channel, method, arguments)

    private fun assertCallWindow(activity: Activity, expected: Boolean) {
        assertEquals(expected, shadowOf(activity).showWhenLocked)
        assertEquals(expected, shadowOf(activity).turnScreenOn)
        // flags is a bit field, so the mask keeps only the keep-screen-on bit before comparing
        // with zero.
        val keepOn = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        assertEquals(expected, keepOn != 0)
    }

    private fun assertStartedSettings(activity: Activity, action: String) {
        // Takes the next started intent off the shadow, so consecutive checks see consecutive
        // starts.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(action, started.action)
        // The settings screen must be opened for this app's own package URI.
        assertEquals("package:com.talrevio.app", started.dataString)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /**
     * The id doubles as the notification id and as the call_id a later silence must match.
     */
    private fun ringing(id: Int) {
        @Suppress("DEPRECATION")
        notifications.notify(id, Notification())
        audio.mode = AudioManager.MODE_RINGTONE
        @Suppress("DEPRECATION")
        audio.isBluetoothScoOn = true
    }

    private fun assertSilenced(id: Int) {
        assertNull(shadowOf(notifications).getNotification(id))
        // Silencing resets the mode to normal rather than to any earlier mode.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        @Suppress("DEPRECATION")
        assertFalse(audio.isBluetoothScoOn)
    }

    @Test
    fun plainLaunchAnswersAllChannelsAndClearsCallWindow() {
        // The window state is preset, so a plain launch must actively clear it.
        val activity = launch(windowBefore = true).get()
        assertCallWindow(activity, false)
        assertEquals(true, activity.call(DEEP_LINK, "clearInitialLink"))
        assertEquals(true, activity.call(AUDIO, "deactivateCallAudio"))
        // False here because no battery-optimization exemption is set for the package in this
        // test.
        assertEquals(false, activity.call(PERMISSIONS, "isIgnoringBatteryOptimizations"))
    }

    @Test
    fun acceptLaunchShowsCallWindowAndSilencesRinging() {
        ringing(7)
        assertCallWindow(launch(intent(ACCEPT, CALL)).get(), true)
        assertSilenced(7)

        // Second half: the activity is already running, so ACCEPT arrives through newIntent
        // instead of at creation.
        val controller = launch()
        ringing(8)
        val accept = intent(ACCEPT, """{"call_id":"8","room":"r"}""")
        controller.newIntent(accept)
        assertCallWindow(controller.get(), true)
        assertSilenced(8)
        // getLaunchCallAction reflects the intent from newIntent, not the launcher intent the
        // activity started with.
        assertEquals(
            mapOf("action" to ACCEPT, "payload" to """{"call_id":"8","room":"r"}"""),
            controller.get().call(PERMISSIONS, "getLaunchCallAction"),
        )
    }

    @Test
    fun declineSilencesRingingAndClearsCallWindow() {
        ringing(7)
        val controller = launch(intent(DECLINE, CALL))
        assertCallWindow(controller.get(), false)
        assertSilenced(7)
        // An accept followed by a decline leaves the window cleared, so the latest call intent
        // decides.
        controller.newIntent(intent(ACCEPT, CALL))
        controller.newIntent(intent(DECLINE, CALL))
        assertCallWindow(controller.get(), false)
    }

    @Test
    fun onlyCallPayloadsShowTheCallWindow() {
        // Event and notification_type match after trimming, whatever the case. Otherwise a call_id
        // only counts together with a room or a video or audio flag.
        val calls = listOf(
            """{"event":" Incoming_Call "}""",
            """{"notification_type":" CALL "}""",
            """{"call_id":"1","room":"r"}""",
            """{"call_id":"1","is_video_call":true}""",
            """{"call_id":"1","is_audio_call":true}""",
        )
        for (payload in calls) assertCallWindow(launch(intent(ACCEPT, payload)).get(), true)
        val others = listOf("not json", """{"call_id":"1"}""", """{"room":"r"}""", """{"event":"message"}""", null)
        // A bad payload, a lone call_id, a lone room, another event and no payload all clear the
        // preset window.
        for (payload in others) assertCallWindow(launch(intent(ACCEPT, payload), windowBefore = true).get(), false)
    }

    @Test
    fun clearInitialLinkLeavesPlainLauncherStart() {
        val link = intent(Intent.ACTION_VIEW, CALL).setData(Uri.parse("talrevio://chat/1"))
        val activity = launch(link).get()
        // Replaces the whole intent with a plain launcher start: MAIN action, LAUNCHER category,
        // no data and no extras, where null extras count as empty.
        assertEquals(true, activity.call(DEEP_LINK, "clearInitialLink"))
        assertEquals(Intent.ACTION_MAIN, activity.intent.action)
        assertTrue(activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertNull(activity.intent.data)
        assertTrue(activity.intent.extras?.isEmpty ?: true)
    }

    @Test
    fun callAudioSwitchesAndRestoresStateFromBeforeTheCall() {
        @Suppress("DEPRECATION")
        fun assertAudio(mode: Int, speaker: Boolean) {
            assertEquals(mode, audio.mode)
            assertEquals(speaker, audio.isSpeakerphoneOn)
        }
        val activity = launch().get()
        // This is the state from before the call, which deactivateCallAudio must bring back.
        audio.mode = AudioManager.MODE_RINGTONE
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = true
        audio.isMicrophoneMute = true
        @Suppress("DEPRECATION")
        audio.isBluetoothScoOn = true

        // Activation sets communication mode, applies speakerOn, unmutes the microphone and turns
        // Bluetooth SCO off.
        assertEquals(true, activity.call(AUDIO, "activateCallAudio", mapOf("speakerOn" to false)))
        assertAudio(AudioManager.MODE_IN_COMMUNICATION, false)
        assertFalse(audio.isMicrophoneMute)
        @Suppress("DEPRECATION")
        assertFalse(audio.isBluetoothScoOn)
        assertEquals(true, activity.call(AUDIO, "setSpeakerphone", mapOf("speakerOn" to true)))
        assertAudio(AudioManager.MODE_IN_COMMUNICATION, true)

        assertEquals(true, activity.call(AUDIO, "deactivateCallAudio"))
        // The mode and speaker from before activation come back, not the speaker value set during
        // the call.
        assertAudio(AudioManager.MODE_RINGTONE, true)
        // Nothing is saved any more, so a second deactivate falls back to normal, speaker off.
        activity.call(AUDIO, "deactivateCallAudio")
        assertAudio(AudioManager.MODE_NORMAL, false)
    }

    @Test
    @Config(shadows = [FullScreenIntentShadow::class])
    fun fullScreenIntentAnswerAndSettings() {
        val activity = launch().get()
        // Changed after launch, so the answer is read on each call rather than at creation.
        FullScreenIntentShadow.allowed = true
        assertEquals(true, activity.call(PERMISSIONS, "canUseFullScreenIntent"))
        FullScreenIntentShadow.allowed = false
        assertEquals(false, activity.call(PERMISSIONS, "canUseFullScreenIntent"))

        // Robolectric starts the intent without resolving it here, so the first settings action is
        // used.
        assertEquals(true, activity.call(PERMISSIONS, "openFullScreenIntentSettings"))
        assertStartedSettings(activity, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
    }

    @Test
    fun batteryOptimizationAnswerAndSettings() {
        val activity = launch().get()
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations("com.talrevio.app", true)
        assertEquals(true, activity.call(PERMISSIONS, "isIgnoringBatteryOptimizations"))

        assertEquals(true, activity.call(PERMISSIONS, "openBatteryOptimizationSettings"))
        assertStartedSettings(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    }

    @Test
    fun settingsThatCannotStartAreSkippedInOrder() {
        val activity = launch().get()
        // From here an intent that resolves to no activity fails to start, so with nothing
        // registered both openers report false.
        shadowOf(context).checkActivities(true)
        assertEquals(false, activity.call(PERMISSIONS, "openFullScreenIntentSettings"))
        assertEquals(false, activity.call(PERMISSIONS, "openBatteryOptimizationSettings"))

        fun register(action: String, withPackage: Boolean) {
            val settings = ComponentName("com.android.settings", action)
            shadowOf(context.packageManager).addActivityIfNotPresent(settings)
            shadowOf(context.packageManager).addIntentFilterForActivity(
                settings,
                IntentFilter(action).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    // The package scheme lets the filter match intents carrying the package: URI.
                    // Without it, the filter matches only intents that have no data.
                    if (withPackage) addDataScheme("package")
                },
            )
        }
        register(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, withPackage = true)
        // With just app details registered, the battery opener falls back to that screen.
        assertEquals(true, activity.call(PERMISSIONS, "openBatteryOptimizationSettings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        register(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, withPackage = false)
        // Once the list screen is registered it is chosen over app details, so it comes earlier in
        // the fallback order. It is opened without a package URI.
        assertEquals(true, activity.call(PERMISSIONS, "openBatteryOptimizationSettings"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun launchCallActionIsReadAndClearedAlone() {
        val launch = intent(DECLINE, CALL).setData(Uri.parse("talrevio://chat/1")).putExtra("other", "kept")
        val activity = launch(launch).get()
        assertEquals(mapOf("action" to DECLINE, "payload" to CALL), activity.call(PERMISSIONS, "getLaunchCallAction"))

        // Unlike clearInitialLink, this resets only the action and drops the payload, keeping the
        // data and other extras.
        assertEquals(true, activity.call(PERMISSIONS, "clearLaunchCallAction"))
        assertNull(activity.call(PERMISSIONS, "getLaunchCallAction"))
        assertEquals(Intent.ACTION_MAIN, activity.intent.action)
        assertEquals("talrevio://chat/1", activity.intent.dataString)
        assertEquals("kept", activity.intent.getStringExtra("other"))
        assertFalse(activity.intent.hasExtra("payload"))
    }

    @Test
    fun launchCallActionSendsEmptyPayloadAndNullForOtherLaunches() {
        assertEquals(
            mapOf("action" to ACCEPT, "payload" to ""),
            launch(intent(ACCEPT)).get().call(PERMISSIONS, "getLaunchCallAction"),
        )
        // A VIEW action gives null even with a call payload, since only the accept and decline
        // actions count.
        assertNull(launch(intent(Intent.ACTION_VIEW, CALL)).get().call(PERMISSIONS, "getLaunchCallAction"))
    }

    @Test
    fun silenceCallRingingByIdCancelsTheCallNotification() {
        val activity = launch().get()
        ringing(8)
        assertEquals(true, activity.call(PERMISSIONS, "silenceCallRinging", mapOf("call_id" to 8)))
        assertSilenced(8)
    }

    @Test
    fun ringingIsSilencedOnlyForAnIdAboveZeroAndOnlyFromRingtoneMode() {
        val activity = launch().get()
        ringing(1)
        // An id of 0 and a missing id both leave the notification and the ringtone mode untouched.
        activity.call(PERMISSIONS, "silenceCallRinging", mapOf("call_id" to 0))
        activity.call(PERMISSIONS, "silenceCallRinging")
        assertNotNull(shadowOf(notifications).getNotification(1))
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)

        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        // Outside ringtone mode the notification is still cancelled, but the mode is left as it
        // was.
        activity.call(PERMISSIONS, "silenceCallRinging", mapOf("call_id" to 1))
        assertNull(shadowOf(notifications).getNotification(1))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        val activity = launch().get()
        for (channel in listOf(DEEP_LINK, AUDIO, PERMISSIONS)) {
            // Unknown methods reach the handler and come back through notImplemented on every
            // channel.
            assertEquals(NOT_IMPLEMENTED, activity.call(channel, "nope"))
        }
    }
}
