/*
 * Wraps the Umeng SDK in static helpers on a companion object. preInit registers the app key and a
 * channel read from a string resource. init then starts the SDK as a phone-type device, with
 * logging off, process events on and encryption on. The lifecycle and event methods pass straight
 * through to MobclickAgent, while reportEvent takes a loosely typed map, pulls the event name out
 * of it and sends the other entries as attributes.
 */
package com.lanvilia.alone.analytics

import android.content.Context
import com.lanvilia.alone.R
import com.lanvilia.alone.util.LogUtil
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class UmengAnalytics {
    companion object {
        private var tag: String = "MxUmeng"
        private var eventKey = "event_name"

        fun preInit(appContext: Context) {
            val appid = "YOUR_UMENG_APP_KEY"
            val channel:String = appContext.getString(R.string.umeng_channel)
            // 友盟预初始化
            UMConfigure.preInit(appContext, appid, channel);
        }

        fun getEventKey(): String {
            return eventKey
        }

        fun getTag(): String {
            return tag
        }

        fun init(appContext: Context) {
            UMConfigure.init(appContext, UMConfigure.DEVICE_TYPE_PHONE, "")
            //关闭日志
            UMConfigure.setLogEnabled(false)
            UMConfigure.setProcessEvent(true)
            //加密
            UMConfigure.setEncryptEnabled(true)
        }

        fun getUmid(context: Context): String {
            return UMConfigure.getUMIDString(context)
        }

        fun killProcess(context: Context) {
            MobclickAgent.onKillProcess(context);
        }
        fun onEvent(context: Context, key:String, attMap:HashMap<String, Any>) {
            MobclickAgent.onEventObject(context, key, attMap)
        }

        fun onResume(context: Context) {
            MobclickAgent.onResume(context)
        }

        fun onPause(context: Context) {
            MobclickAgent.onPause(context)
        }

        /**
         * Returns a status string instead of throwing. The name entry is removed from the caller's
         * map before it is checked, so it is gone even when the call fails. Example:
         * {event_name=login, level=3} sends event login with {level=3} and returns success,
         * {event_name=5} returns key error, and a map without the entry returns the empty-name
         * message.
         */
        fun reportEvent(context: Context, attMap:HashMap<*, *>) :String {
            try {
                val  key = attMap[getEventKey()]
                // 事件名不作为属性上报
                attMap.remove(getEventKey())
                if (key != null) {
                    if (key is String) {
                        // The cast is unchecked, so the map's key and value types are not verified
                        // here.
                        onEvent(context, key, attMap as HashMap<String, Any>)
                    } else {
                        //key 错了
                        return "key error"
                    }
                } else {
                    return "${getEventKey()} is etmpty"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.logger.error(getTag(),e.toString())
                return "error" + e.toString()
            }

            return "success"
        }
    }


}
