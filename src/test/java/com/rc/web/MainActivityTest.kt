/*
 * The tests launch MainActivity through the Host helpers and finish a page load whose fragment,
 * such as #Record.7.3, asks for a recording. They then pass time and check the wave button, the
 * ring's sweep, the MediaPlayers created, the JavaScript sent to the page, logs and toasts. The
 * fragment's second field reaches RecordResult as its first argument, and the third as its second.
 * Each players list is filled by a create listener registered after launch, so it counts only
 * players made later.
 */
package com.rc.web

import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // onKeyDown is called directly with this event instead of dispatching a key through the
    // window.
    private val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

    @Test
    fun startShowsThePageWithTheWaveButtonHiddenAndDisabled() {
        val activity = launch()
        assertEquals("http://app.example/?v=20191129&dev=android", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.waveView.visibility)
        assertFalse(activity.waveView.isEnabled)
    }

    @Test
    fun permissionsAreAskedUnlessGrantedAndTheAnswerIsLogged() {
        val activity = launch()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(setOf(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE), asked.toSet())
        // A single denial in the grant results is enough for the failure message to be logged.
        activity.onRequestPermissionsResult(200, asked, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(200, asked, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf("权限申请成功", "权限申请失败"), ShadowLog.getLogsForTag("MainActivity").map { it.msg })

        // Once both permissions are granted, a fresh launch asks for nothing, so no request is
        // recorded.
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun progressBarFollowsThePageAndHidesAt100() {
        val activity = launch()
        val chrome = shadowOf(activity.webView).webChromeClient
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(40, activity.progressBar.progress)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun backAsksFirstOnlyWhenThePageCanGoBack() {
        val players = mutableListOf<ShadowMediaPlayer>()
        val activity = launch()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val web = shadowOf(activity.webView)
        // With no history, back is still consumed (true) but shows no dialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertNull(ShadowDialog.getLatestDialog())

        // Two history entries let the WebView go back, and the Record fragment starts a recording
        // whose timer the back press must end.
        web.pushEntryToHistory("http://app.example/")
        web.pushEntryToHistory("http://app.example/next")
        activity.finishPageLoad("http://app.example/next#Record.7.1")
        pass(400)
        // The negative button goes first, and each round checks goBack is still uncalled before
        // the click. So only the positive click may call goBack, leaving exactly one call.
        for (button in listOf(BUTTON_NEGATIVE, BUTTON_POSITIVE)) {
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("提示", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            assertEquals("您是否返回？", dialog.findViewById<TextView>(android.R.id.message)!!.text)
            assertEquals(0, web.goBackInvocations)
            dialog.getButton(button).performClick()
            pass(20)
            assertFalse(dialog.isShowing)
        }
        assertEquals(1, web.goBackInvocations)
        // Going back ended the recording: its timer plays no End.mp3 later.
        pass(1000)
        // Only one player exists after another second, so no later sound was started.
        assertEquals(1, players.size)
    }

    @Test
    fun recordRequestShowsTheButtonAfterBeginFillsTheRingAndATapStopsEarly() {
        val players = mutableListOf<ShadowMediaPlayer>()
        val activity = launch()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        activity.finishPageLoad("http://app.example/#Record.7.3")
        // The button stays hidden at 150 ms and is shown and enabled by 400 ms.
        pass(150)
        assertEquals(View.GONE, activity.waveView.visibility)
        pass(250)
        assertEquals(View.VISIBLE, activity.waveView.visibility)
        assertTrue(activity.waveView.isEnabled)
        pass(1500)
        // Compared as an exact float, so any change to when the ring starts or how fast it fills
        // moves this value.
        assertEquals(120f, Drawing(activity.waveView).sweep)

        // A tap stops the recording early: the button hides and disables at once, and a second
        // player is created and started.
        activity.waveView.performClick()
        pass(20)
        assertEquals(View.GONE, activity.waveView.visibility)
        assertFalse(activity.waveView.isEnabled)
        assertEquals(2, players.size)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[1].state)
        // Waits up to 3 s for encoding and for the result to reach the page.
        pass(3000) { shadowOf(activity.webView).lastEvaluatedJavascript != null }
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.startsWith("javascript:RecordResult(\"7\""))
    }

    @Test
    fun waveRisesWithTheVoice() {
        // A second of silence, then the tone; the microphone gives a quarter of a second a read.
        val activity = launch(Mic(ByteArray(32000) + tone(2000)))
        activity.finishPageLoad("http://app.example/#Record.7.3")
        pass(1100)
        // Taken during the first second of silence, as the baseline height.
        val silent = Drawing(activity.waveView).waveTop
        pass(1200)
        // By 2.3 s the tone has been playing, and a lower top means a higher wave.
        assertTrue(Drawing(activity.waveView).waveTop < silent)
        // Stops the recording and waits for its result so the recorder thread finishes inside this
        // test.
        activity.waveView.performClick()
        pass(3000) { shadowOf(activity.webView).lastEvaluatedJavascript != null }
    }

    @Test
    fun resultReachesThePageAsTheRecordedMp3() {
        val activity = launch(Mic(tone(3000)))
        activity.finishPageLoad("http://app.example/#Record.abc.1")
        pass(5000) { shadowOf(activity.webView).lastEvaluatedJavascript != null }
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        // The id comes in double quotes, the second field in single quotes, and the base64 MP3 in
        // double quotes.
        val base64 = Regex("""javascript:RecordResult\("abc",'1',"([^"]+)"\)""").matchEntire(js)!!.groupValues[1]
        // Escaped slashes "\/" are turned back into "/" before decoding.
        val mp3 = Base64.decode(base64.replace("\\/", "/"), Base64.DEFAULT)
        // The single MP3 in the cache must match the delivered bytes exactly.
        val file = activity.cacheDir.listFiles()!!.single { it.name.endsWith(".mp3") }
        assertArrayEquals(file.readBytes(), mp3)
        // Parsed as ((b0 and 0xFF) shl 4) or ((b1 and 0xE0) shr 4): bytes FF FB give 0xFF0 or 0xE
        // = 0xFFE, the 11-bit frame sync. So the data starts with an MPEG frame, not a tag.
        assertEquals(0xFFE, (mp3[0].toInt() and 0xFF shl 4) or (mp3[1].toInt() and 0xE0 shr 4))
        // 32 kbit/s: 4000 bytes a second
        assertTrue("${mp3.size} bytes", mp3.size in 3200..7200)
    }

    @Test
    fun resultWithoutRecordIdShowsAToastInstead() {
        val activity = launch()
        // The id between the dots is empty.
        activity.finishPageLoad("http://app.example/#Record..1")
        pass(5000) { ShadowToast.getLatestToast() != null }
        assertEquals("录音文件上传异常", ShadowToast.getTextOfLatestToast())
        // No JavaScript reaches the page at all.
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)
    }
}
