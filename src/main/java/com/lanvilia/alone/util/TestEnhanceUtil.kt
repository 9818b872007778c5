/*
 * Writes a string to muxi_log.txt inside a "1" folder under external storage, on a new thread for
 * each call; a null value writes nothing.
 */
package com.lanvilia.alone.util

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

object TestEnhanceUtil {
    private var tag: String = "TestEnhanceUtil"

    fun writeLog(context: Context, value: String?) {
        value?.let { str ->
            thread {
                try {
                    val cDir = Environment.getExternalStorageDirectory()
                    val persistenceFilePath =
                        cDir.getAbsolutePath() + File.separator + "1" + File.separator + "/muxi_log.txt"
                    val file = File(persistenceFilePath)
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    Log.d(tag, "file" + persistenceFilePath)
                    val bytes = str.toByteArray()
                    // FileOutputStream opens without append, so each call replaces the whole file
                    // with the latest value.
                    FileOutputStream(file).use { it.write(bytes) }
                }catch (e: Throwable) {
                    e.printStackTrace()
                    Log.d(tag, "file" + e.toString())
                }
            }
        }
    }


}
