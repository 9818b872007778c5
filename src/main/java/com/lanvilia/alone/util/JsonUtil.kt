/*
 * Converts a JSON object string into a HashMap, turning nested objects into nested maps by parsing
 * their string form again; arrays and JSONObject.NULL stay as the org.json values.
 */
package com.lanvilia.alone.util

import org.json.JSONObject

object JsonUtil {
    fun parseJsonToMap(jsonString:String) : HashMap<String, Any>? {
        // 解析JSON字符串
        try {
            val jsonObject = JSONObject(jsonString)
            // 使用keys()方法获取JSON对象中的键
            val keyIter = jsonObject.keys()

            val valueMap = HashMap<String, Any>()
            while (keyIter.hasNext()) {
                val key = keyIter.next()
                // 根据key获取value
                val value = jsonObject.get(key);

                // 处理value为JSON对象的情况
                if (value is JSONObject) {
                    // 递归解析JSON对象
                    val v = parseJsonToMap(value.toString())
                    v?.let {
                        valueMap.put(key, it)
                    }
                } else {
                    valueMap.put(key, value)
                }

            }
            return valueMap
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
