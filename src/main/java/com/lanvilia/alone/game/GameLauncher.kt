/*
 * Starts the game engine inside a host activity and connects the engine's script bridge to the
 * anti-addiction login, the ad SDK and the report service. start() sets the orientation from the
 * requested size and points Engine's paths at the OBB directory. On an IO coroutine it creates
 * those directories and makes "_en" copies of save files, then switches to the main thread to
 * build the GameView. When the view reports init, the bridge handlers are registered and main.js
 * runs, followed by startRun. Script requests come in through sendMessage, and replies go out
 * through JsonCallback objects kept in fields that later SDK callbacks reuse.
 */
package com.lanvilia.alone.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.opengl.GLSurfaceView
import android.text.TextUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.b.bridge.SalBridge
import com.b.bridge.WebBridge
import com.game.engine.core.Engine
import com.game.engine.core.JsonCallback
import com.b.a.geometry.ResourceStore
import com.b.a.geometry.XorCipher
import com.engine.render.GameInitListener
import com.engine.render.GameView
import com.lanvilia.alone.MainActivity
import com.lanvilia.alone.analytics.UmengAnalytics
import com.lanvilia.alone.bean.AntiAddictionConfigWrapper
import com.lanvilia.alone.report.ReportData
import com.lanvilia.alone.util.FileUtil
import com.lanvilia.alone.util.JsonUtil
import com.lanvilia.alone.util.LogUtil
import com.lanvilia.alone.util.ObbPathUtil
import com.lanvilia.alone.web.WebActivity
import com.velnelia.cgad.CgAdSdk
import com.velnelia.cgad.ad.listener.CgAdWatchListener
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.Func0
import com.velnelia.opalyer.antiaddictionkit.util.Func1
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The context is cast to AppCompatActivity in start() and to MainActivity on the exit paths, so it
 * must be an activity. gameWidth and gameHeight choose the orientation and become Engine's screen
 * size.
 */
class GameLauncher(
    private val context: Context,
    private val gameLayout: FrameLayout?,
    private val gameWidth: Int,
    private val gameHeight: Int
) {
    
    private var gameView: GameView? = null
    /**
     * Each of these holds only the most recent callback. showAdVideo sets adPageCallback and the
     * ad listener reads it. Every sendMessage overwrites jsCallback. The two login branches set
     * loginCallback, and continuePlay reads it. If two requests of the same kind overlap, only the
     * later caller gets the reply.
     */
    private var adPageCallback: JsonCallback? = null
    private var jsCallback: JsonCallback? = null
    private var loginCallback: JsonCallback? = null
    
    /**
     * Both scopes share this one Job, so cancelling it stops work queued on either dispatcher.
     */
    private var job: Job = Job()
    private val scope = CoroutineScope(job + Dispatchers.Main)
    private val ioScope = CoroutineScope(job + Dispatchers.IO)
    
    /**
     * The anti-addiction callback is installed first, so continuePlay can answer whichever
     * loginCallback is current when it fires. If none has been stored, the status reply is
     * dropped, but the analytics event is still sent.
     */
    fun start() {
        CgAntiAddiction.getInstance().setCallback(object : AntiAddictionCheckCallback {
            override fun continuePlay() {
                val json = JSONObject()
                json.put("status", "1")
                loginCallback?.onComplete(json)
                
                UmengAnalytics.onEvent(
                    context, 
                    "game_progress_event", 
                    hashMapOf("type" to "2", "progress_name" to "start_game_event")
                )
            }

            override fun exit() {
                // The exit request only takes effect when the context is a MainActivity; otherwise
                // it does nothing.
                val activity = context as? MainActivity
                activity?.exitApp()
            }
        })
        
        (context as AppCompatActivity).requestedOrientation = if (gameWidth > gameHeight) {
            // A size wider than tall, such as 1280x720, picks sensor landscape. A square or taller
            // size, such as 720x720 or 720x1280, picks sensor portrait.
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // Every path ends with "/" because later code appends file names by plain concatenation.
        // For example, reportError builds Engine.rootPath plus the log name.
        val basePath = this.context.obbDir.absolutePath
        Engine.rootPath = "$basePath/"
        Engine.cachePath = "$basePath/Common/"
        Engine.docPath = "$basePath/res/SaveLoad_1/"
        Engine.soundEnabled = true
        Engine.screenWidth = gameWidth
        Engine.screenHeight = gameHeight
        // All these static engine settings are made before the GameView is created further down.
        Engine.paused = true
        
        ioScope.launch {
            FileUtil.createDirs(Engine.rootPath)
            FileUtil.createDirs(Engine.cachePath)
            FileUtil.createDirs(Engine.docPath)

            // For each file in this directory, names starting with "save_" or "auto_save_" get an
            // "_en" copy beside them. For example, "save_3" produces "save_3_en". Files already
            // ending in "_en", and other names such as "config", are skipped.
            val obbResPath = "${ObbPathUtil.getObbResPath(context)}/SaveLoad_1/"
            val path = File(obbResPath)
            if (path.exists()) {
                val fList = path.list()
                for (fileName in fList) {
                    val filePath = "${obbResPath}$fileName"
                    if ((fileName.startsWith("save_") || fileName.startsWith("auto_save_")) && (!fileName.endsWith("_en"))) { //加密
                        FileUtil.encryptCopy(filePath, "${filePath}_en")
                    }
                }
            }

            // Nesting this Main launch inside the IO block means the view is built only after the
            // directories and copies exist. The view is built on the main thread.
            scope.launch {
                try {
                    // onInit is the hook that reloads the resource store and then starts the
                    // script. Nothing script-related runs before the view reports it is ready.
                    gameView = GameView(this@GameLauncher.context as Activity, object : GameInitListener {
                        override fun onInit() {
                            ResourceStore.getInstance().reload()
                            loadAndRunScript()
                        }
                    })
                    // Continuous rendering redraws every frame rather than waiting for requests.
                    // Taking focus lets the view receive input once it is added to gameLayout.
                    gameView!!.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                    gameView!!.isFocusable = true
                    gameView!!.requestFocus()
                    
                    // Add the game view to the container
                    gameLayout?.addView(gameView)
                } catch (e: Exception) {
                    // If creation fails, gameView stays null. onPause and onResume then do
                    // nothing, and the script is never loaded.
                    e.printStackTrace()
                    LogUtil.logger.error(TAG, e.toString())
                }
            }
        }
    }
    
    /**
     * Handlers are registered before any script runs, so main.js can call into the bridge at once.
     * A 1280x720 launch then evaluates "startRun(1280, 720)".
     */
    private fun loadAndRunScript() {
        registerCallbacks()

        var js = readAsset("js/main.js")
        gameView!!.evaluateScript(js)

        js = "startRun(${Engine.screenWidth}, ${Engine.screenHeight})"
        gameView!!.evaluateScript(js)
    }

    
    /**
     * The asset is read line by line, and every line gets a "\n" appended, so the result always
     * ends with a newline. Any read failure is swallowed and returns "", so the caller then
     * evaluates an empty script.
     */
    private fun readAsset(fileName: String): String {
        var ret = ""
        try {
            val inputReader = InputStreamReader(context.resources.assets.open(fileName))
            val bufReader = BufferedReader(inputReader)
            var line = ""
            val js = StringBuffer()
            while (bufReader.readLine()?.also { line = it } != null) {
                js.append(line)
                js.append("\n")
            }
            bufReader.close()
            inputReader.close()
            ret = js.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }
    
    /**
     * Both handlers are set on SDK singletons, so calling this again replaces the previous
     * listener and action handler.
     */
    private fun registerCallbacks() {
        // set callback
        CgAdSdk.getInstance().getConfig().setCgAdWatchListener(object : CgAdWatchListener {
            // Success and failure both answer the callback stored by the latest showAdVideo and
            // echo the request code back. A failure gives, for example,
            // {"result":false,"requestCode":"r1"}.
            override fun watchAdFail(requestCode: String?, msg: String?) {
                val result = JSONObject()
                result.put("result", false)
                result.put("requestCode", requestCode)
                adPageCallback?.onComplete(result)
            }

            override fun watchAdSuccess(requestCode: String?) {
                val result = JSONObject()
                result.put("result", true)
                result.put("requestCode", requestCode)
                adPageCallback?.onComplete(result)
            }
        })
        
        // SAL
        SalBridge.getInstance().setActionHandler(object : WebBridge {
            // openMenu, login, share and recharge only print to stdout. payMoney and collect have
            // empty bodies, and none of these invokes its callback.
            override fun openMenu(callback: JsonCallback?) {
                println("CG Box, open menu!")
            }
            
            override fun login(callback: JsonCallback?) {
                println("CG Box, login!")
            }
            
            override fun share(title: String, content: String, completed: JsonCallback?) {
                println("CG Box, share!")
            }
            
            override fun recharge() {
                println("CG Box, recharge!")
            }
            
            override fun payMoney(place: Int, param: JSONObject?, callback: JsonCallback?) {
            }
            
            override fun getGameInfo(): JSONObject {
                return JSONObject()
            }
            
            // Returns {"platform":"ANDROID"}, while getGameInfo always returns an empty object.
            override fun getUserData(): JSONObject {
                val data = JSONObject()
                try {
                    data.put("platform", "ANDROID")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return data
            }
            
            // The log file name comes from the current local time, formatted to the second, and is
            // placed under Engine.rootPath. It is written unencoded. writeFile skips an existing
            // file, so a second error in the same second is only logged, not saved.
            override fun reportError(error: String?) {
                if (error != null) {
                    LogUtil.logger.error("SAL", error)
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val fileName = "error${sdf.format(Date())}.log"
                    val path = "${Engine.rootPath}$fileName"
                    writeFile(path, error.toByteArray(), false)
                }
            }
            
            override fun exit() {
                // exitApp is dispatched on the main scope; the cast requires the context to be a
                // MainActivity.
                scope.launch {
                    (context as MainActivity).exitApp()
                }
            }
            
            // The callback field is stored before validation, so an empty or unparsable message
            // stays silent and never gets a reply. Dispatch uses the "type" key of the parsed
            // JSON. Any exception thrown in a branch replies {"msg": exception text} instead.
            override fun sendMessage(type: String, jsCallback: JsonCallback?) {
                try {
                    this@GameLauncher.jsCallback = jsCallback
                    
                    if (TextUtils.isEmpty(type)) {
                        return
                    }
                    
                    val typeMap = JsonUtil.parseJsonToMap(type)
                    if (typeMap == null) {
                        return
                    }
                    
                    when (typeMap["type"]) {
                        "getDeviceAndUser" -> {
                            // Answers at once with result true, the anti-addiction user id and the
                            // analytics device id.
                            val result = JSONObject()
                            result.put("result", true)
                            val userId = CgAntiAddiction.getInstance().getUserId()
                            result.put("userId", userId)
                            val deviceId = UmengAnalytics.getUmid(context)
                            result.put("deviceId", deviceId)
                            jsCallback?.onComplete(result)
                        }
                        
                        "callLogin" -> {
                            // No immediate reply is sent here. The stored loginCallback is
                            // answered later with status "1" by continuePlay in start().
                            loginCallback = jsCallback
                            
                            val model: AntiAddictionConfigWrapper = CgGsonUtil.fromJson(
                                type,
                                AntiAddictionConfigWrapper::class.java
                            )
                            
                            val configData = model.data
                            // "2" gives style 2. If reading or parsing the style throws, for
                            // example on "abc", 1 is used.
                            val cgStyle: Int = runCatching { configData.getStyle().toInt() }.getOrNull() ?: 1
                            
                            // The pictures are copied on a background thread, and the SDK is then
                            // configured and started on the UI thread. The game area is the screen
                            // minus twice each margin. For example, a 1920-wide screen with width
                            // 60 gives 1800.
                            ThreadSwitchHelper.getInstance().doInBackGround(object : Func0 {
                                override fun call() {
                                    val loginPicPath = saveCachePicture(configData.getLoginPicPath())
                                    val ageLimitPicPath = saveCachePicture(configData.getAgeTipPicPath())
                                    ThreadSwitchHelper.getInstance().doOnUiThread(object : Func0 {
                                        override fun call() {
                                            CgAntiAddiction.getInstance()
                                                .setSourceGindex(configData.getwIndex())
                                                .setViewStyle(cgStyle)
                                                .setLoginPicPath(loginPicPath)
                                                .setAgeLimitPicPath(ageLimitPicPath)
                                                .setAgeLimitTxt(configData.getShowText())
                                                .setGameWidth(ScreenUtils.getScreenWidth(context) - configData.getWidth() * 2)
                                                .setGameHeight(ScreenUtils.getScreenHeight(context) - configData.getHeight() * 2)
                                                .start()
                                        }
                                    })
                                }
                            })
                        }
                        
                        "callLoginOnlyInterface" -> {
                            // The login completion lambda is empty. Any reply to loginCallback has
                            // to come through the anti-addiction callback set in start().
                            loginCallback = jsCallback
                            val userName = CgAntiAddiction.getInstance().getUserName()
                            val pwd = CgAntiAddiction.getInstance().getPwd()
                            
                            NetRequestManager.login(userName, pwd, Func1<Boolean> { })
                        }
                        
                        "callRegisterOnlyInterface" -> {
                            val model: AntiAddictionConfigWrapper = CgGsonUtil.fromJson(
                                type,
                                AntiAddictionConfigWrapper::class.java
                            )
                            val configData = model.data
                            
                            CgAntiAddiction.getInstance().setSourceGindex(configData.getwIndex())
                            
                            // The lambda captures the jsCallback parameter rather than the field,
                            // so later sendMessage calls do not redirect this reply. The reply
                            // carries the status plus the user name and password read back from
                            // CgAntiAddiction.
                            NetRequestManager.getRandomUser(Func1<Boolean> { status ->
                                val userName = CgAntiAddiction.getInstance().getUserName()
                                val pwd = CgAntiAddiction.getInstance().getPwd()
                                
                                val result = JSONObject()
                                result.put("status", status)
                                result.put("userName", userName)
                                result.put("password", pwd)
                                
                                jsCallback?.onComplete(result)
                            })
                        }
                        
                        else -> {
                            // Any other type goes to handleDataRequest, and its result string is
                            // wrapped as {"msg": ...}.
                            val message = handleDataRequest(type)
                            val msgMap = hashMapOf<String, Any>("msg" to message)
                            val result = JSONObject(msgMap)
                            jsCallback?.onComplete(result)
                        }
                    }
                } catch (e: Exception) {
                    jsCallback?.onComplete(JSONObject().put("msg", e.toString()))
                }
            }
            
            override fun openWebView(s: String, jsCallback: JsonCallback?) {
                // The URL is opened in WebActivity with an empty title. The callback is not used.
                context.startActivity(Intent(context, WebActivity::class.java).putExtra("url", s).putExtra("title", ""))
            }
            
            override fun showAdVideo(url: String?, callback: JsonCallback?): String? {
                // The callback is stored before the ad page opens so the ad watch listener can
                // answer it. The return value is whatever openAdPage returns.
                adPageCallback = callback
                return CgAdSdk.getInstance().openAdPage(url)
            }
            
            override fun collect(s: String, jsCallback: JsonCallback?) {
            }
        })
    }

    /**
     * The message is parsed again here. Only type "mxum" is forwarded to ReportData, and that path
     * returns "success". A missing map or any other type returns the fixed failure string.
     */
    private fun handleDataRequest(type: String): String {
        val typeMap = JsonUtil.parseJsonToMap(type)
        if (typeMap == null || typeMap["type"] != "mxum") {
            return "falid"
        }
        // A "data" value that is not a map makes this cast throw, and dispatchEvent reports that
        // as a message.
        val data = typeMap["data"] as HashMap<*, *>
        ReportData.sendReport(context, data)
        return "success"
    }

    /**
     * Everything up to the first "/" is dropped: "img/sub/a.png" becomes "sub/a.png". The bytes
     * are written under the external files dir in antiCachePic only when the load returns data.
     * The relative path "antiCachePic/sub/a.png" is returned either way, while blank input returns
     * "".
     */
    private fun saveCachePicture(originalPath: String?): String {
        if (originalPath.isNullOrBlank()) {
            return ""
        }
        
        var picNameWithSuffix = originalPath
        if (originalPath.contains("/")) {
            picNameWithSuffix = originalPath.substring(originalPath.indexOf("/") + 1, originalPath.length)
        }

        val data = ResourceStore.getInstance().loadBytes(originalPath)
        if (data != null && data.isNotEmpty()) {
            val newPath = "${context.getExternalFilesDir(null)?.absolutePath}${File.separator}antiCachePic${File.separator}${picNameWithSuffix}"
            ResourceStore.getInstance().writeFile(newPath, data, false, false)
        }

        return "antiCachePic${File.separator}${picNameWithSuffix}"
    }

    /**
     * Writes only when the file does not exist yet, creating parent directories first. When
     * needEncode is set, the bytes go through XorCipher before writing. Exceptions are printed and
     * not rethrown.
     */
    private fun writeFile(url: String, data: ByteArray, needEncode: Boolean) {
        val f = File(url)
        if (!f.exists()) {
            if (!f.parentFile.exists()) {
                f.parentFile.mkdirs()
            }
            try {
                f.createNewFile()
                val fo = FileOutputStream(f)
                val dos = DataOutputStream(fo)
                if (needEncode) {
                    XorCipher.getInstance().xorBytes(data)
                }
                dos.write(data)
                fo.close()
                dos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * onPause and onResume forward to the view and have no effect until start() has built it.
     */
    fun onPause() {
        gameView?.pause()
        LogUtil.logger.debug(TAG, "onPause")
    }
    
    fun onResume() {
        gameView?.resume()
        LogUtil.logger.debug(TAG, "onResume")
    }

    companion object {
        private const val TAG = "SALLanviliaGameStart"
    }
}
