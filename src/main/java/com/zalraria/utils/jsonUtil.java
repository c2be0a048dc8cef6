/*
 * Thin static wrappers over fastjson that parse a JSON string into a typed object, a typed list,
 * or a list of string-to-string maps.
 */
package com.zalraria.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;

public class jsonUtil {

    public static <T> T getObject(String json, Class<T> tClass) {
        return JSON.parseObject(json, tClass);
    }

    public static <T> List<T> getList(String json, Class<T> tClass) {
        return JSON.parseArray(json, tClass);
    }

    public static List<Map<String, String>> getKeyMapsList(String json) {
        // The anonymous TypeReference keeps the full generic type, so the elements become string
        // maps; the empty Feature array adds no parser options.
        return JSON.parseObject(
                json,
                new TypeReference<List<Map<String, String>>>() {
                }, new Feature[0]);
    }

}
