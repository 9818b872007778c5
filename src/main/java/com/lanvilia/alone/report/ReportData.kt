/*
 * Runs UmengAnalytics.reportEvent on a GlobalScope coroutine and returns "success" at once, so the
 * status string that reportEvent produces never reaches the caller.
 */
package com.lanvilia.alone.report

import android.content.Context
import com.lanvilia.alone.analytics.UmengAnalytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReportData {

    companion object {
        fun sendReport(context: Context, attMap:HashMap<*, *>) :String {
            val job = GlobalScope.launch {
                UmengAnalytics.reportEvent(context, attMap)
            }
            job.start()
            return "success"
        }

    }

}
