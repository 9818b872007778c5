/*
 * Holds a region number read from JSON, staying -1 when the key is absent or no object is given.
 */
package com.tds.common.config;

import org.json.JSONObject;

class RegionConfig {
    public int region = -1;

    public RegionConfig(){}

    public RegionConfig(JSONObject jsonObject){
        if (jsonObject != null){
            region = jsonObject.optInt("region", -1);
        }
    }

}
