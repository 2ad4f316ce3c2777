/* Stand-in for the IBPS platform class of this name. */
package com.lc.ibps.base.core.util;

import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

public class JacksonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @SneakyThrows
    public static Map<String, Object> toMap(String json) {
        return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
    }

    @SneakyThrows
    public static String toJsonString(Object value) {
        return MAPPER.writeValueAsString(value);
    }
}
