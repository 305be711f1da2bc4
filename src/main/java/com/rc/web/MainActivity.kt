/*
 * Hosts a web page in a WebView and records audio when the page asks for it. A finished page URL
 * containing "#Record" carries a record id and a length in seconds. initRecord plays a start tone,
 * then starts recording, the wave animation and a stop timer. stopRecord runs when the timer fires
 * or the wave view is tapped, and plays an end tone. When the recorder delivers its file, the file
 * is Base64-encoded on a background task and handed to the page's RecordResult function with the
 * stored recordId. helper, handler, runnable and recordId are shared by all these paths.
 */
package com.rc.web

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.rc.web.view.WaveHelper
import com.zlw.main.recorderlib.RecordManager

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the sound-size listener is registered; stopRecord, initRecord
     * and the back dialog all use it.
     */
    private lateinit var helper: WaveHelper
    private val TAG = javaClass.simpleName
    /**
     * A no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread for an activity, so the timed stop runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * A single shared instance lets removeCallbacks cancel a pending timed stop whichever path
     * ends the recording.
     */
    private val runnable = Runnable { stopRecord() }
    private fun stopRecord() {

        // Cancels the pending timer first, so a tap-triggered stop is not followed by a second
        // stop when the timer would have fired.
        handler.removeCallbacks(runnable)
        RecordManager.getInstance().stop()
        Log.d("录音", "录音结束")
        waveView.cancel()
        helper.cancel()
        //播放结束音乐
        val player = MediaPlayer()
        // The asset is opened as a descriptor into the package, so its offset and length must be
        // passed along with the file descriptor.
        val mAssetFileDescriptor = assets.openFd("End.mp3")
        player.setDataSource(
            mAssetFileDescriptor.fileDescriptor,
            mAssetFileDescriptor.startOffset,
            mAssetFileDescriptor.length
        )
        // setDataSource has already taken what it needs from the descriptor, so it is closed
        // before prepare.
        mAssetFileDescriptor.close()
        player.prepare()
        player.start()
        Log.d("音乐", "结束音乐播放")
        player.setOnCompletionListener {
            Log.d("音乐", "结束音乐结束")
            player.release()
        }
    }

    /**
     * Set by initRecord from the page URL. It stays empty until the first recording, and the
     * result listener will not call the page while it is empty.
     */
    var recordId = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initWebView()
        initPermission()
        webView.loadUrl("http://app.example/?v=20191129&dev=android")
        helper = WaveHelper(waveView)
        RecordManager.getInstance().setRecordSoundSizeListener {
            // The reported sound size is scaled by 1/100, so a value of 50 becomes wave level 0.5.
            helper.setLevel(it / 100f)
        }

        waveView.setWaveColor(Color.parseColor("#2886D8D2"), Color.parseColor("#3c86D8D2"))
        RecordManager.getInstance().setRecordResultListener {
            Log.d("录音", "录音文件生成")
            // Reading and encoding the whole file happens in doInBackground. The Base64 string is
            // then delivered to onSuccess.
            ThreadUtils.executeByIo(object : ThreadUtils.SimpleTask<String>() {
                override fun doInBackground(): String {
                    return Utils.file2Base64(it.path)
                }

                override fun onSuccess(result: String?) {
                    Log.d("录音文件", result)
                    Log.d("录音文件", "javascript:RecordResult('$recordId','1','$result')")
                    if (!TextUtils.isEmpty(recordId)) {
                        // JSONObject.quote wraps each value in double quotes and escapes it, so
                        // both become valid JavaScript string literals. A null result is sent as
                        // an empty string.
                        webView.evaluateJavascript("javascript:RecordResult(${JSONObject.quote(recordId)},'1',${JSONObject.quote(result ?: "")})"
                        ) {
                            Log.d("上传成功", it)
                        }
                    } else {
                        Toast.makeText(this@MainActivity, "录音文件上传异常", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
        }
        // Starts disabled, so taps do not fire the click listener until the start tone finishes
        // and initRecord enables the view.
        waveView.apply {
            isEnabled = false
        }.setOnClickListener {
            // A zero delay still routes the stop through the shared runnable on the next handler
            // turn.
            handler.postDelayed(runnable, 0)
        }

    }

    private fun initWebView() {
        webView.settings.apply {
            this.cacheMode = WebSettings.LOAD_DEFAULT
            this.setDatabaseEnabled(true)
            this.setDomStorageEnabled(true)
            this.setAppCacheEnabled(true)
            this.setAppCachePath(cacheDir.path)
            this.javaScriptCanOpenWindowsAutomatically = true
            this.useWideViewPort = true
            this.blockNetworkLoads = false
            this.loadsImagesAutomatically = true
            this.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            this.setDisplayZoomControls(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            this.javaScriptEnabled = true
            this.allowFileAccess = true
            this.loadWithOverviewMode = true
            defaultTextEncodingName = "utf-8"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, this replaces the SINGLE_COLUMN layout set above. Older versions
                // keep SINGLE_COLUMN and use the largest text size instead.
                this.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            } else {
                @Suppress("DEPRECATION")
                textSize = WebSettings.TextSize.LARGEST
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Shows load progress and hides the bar at 100. Nothing here shows it again for
                // later loads.
                progressBar.progress = newProgress
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                }
                super.onProgressChanged(view, newProgress)
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String) {

                super.onPageFinished(view, url)
                if (url.contains("#Record")) {
                    // For a URL ending "#Record.abc.30", the text after the first '#' splits into
                    // ["Record", "abc", "30"]. That gives record id "abc" and a length of 30.
                    val param = url.substring(url.indexOf("#") + 1).split(".")

                    initRecord(param[1], param[2].toInt())
                }
            }
        }
    }

    /**
     * Stores the id for the result callback. Recording does not begin until the start tone has
     * finished playing.
     */
    private fun initRecord(recordId: String, length: Int) {
        this.recordId = recordId
        //播放开始音乐
        val player = MediaPlayer()
        val mAssetFileDescriptor = assets.openFd("Begin.mp3")
        player.setDataSource(
                mAssetFileDescriptor.fileDescriptor,
                mAssetFileDescriptor.startOffset,
                mAssetFileDescriptor.length
        )
        mAssetFileDescriptor.close()
        player.prepare()
        player.start()
        Log.d("音乐", "开始音乐")
        player.setOnCompletionListener {
            // Only now does the wave view become visible and tappable, so a stop cannot be
            // requested during the tone.
            waveView.visibility=View.VISIBLE
            waveView.isEnabled=true
            it.release()
            Log.d("音乐", "开始音乐结束")
            //开始录音

            RecordManager.getInstance().start()
            Log.d("录音", "开始录音")
            // The length is in seconds, so 30 schedules the stop after 30000 ms.
            handler.postDelayed(runnable, 1000L * length)
            helper.start()
            // The progress maximum uses the same length that the timer uses.
            waveView.setProgressMax(length)
            waveView.setBorder(2, Color.RED)
            waveView.startProgress()
        }
    }
    /**
     * When the WebView has history, back asks for confirmation instead of leaving.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        //goBack()表示返回WebView的上一页面
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("提示")
            builder.setMessage("您是否返回？")
            builder.setPositiveButton("确定") { dialog, _ ->
                webView.goBack()
                // Stops the recording directly rather than through stopRecord, so no end tone
                // plays on this path.
                handler.removeCallbacks(runnable)
                waveView.cancel()
                RecordManager.getInstance().stop()
                helper.cancel()
                dialog?.dismiss()
            }

            builder.setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
            // Returning true consumes the key, so the activity is not closed while the dialog is
            // open.
            return true
        }
        return super.onKeyDown(keyCode, event)

    }

    /**
     * Requests storage and audio permissions together, with request code 200, if either one is
     * missing.
     */
    private fun initPermission() {
        if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
            ActivityCompat.requestPermissions(this, permissions, 200)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //检查是否获取到录音和写内存的权限
        if (requestCode == 200 && grantResults.size >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "权限申请成功")
        } else {
            Log.e(TAG, "权限申请失败")
        }
    }
}
