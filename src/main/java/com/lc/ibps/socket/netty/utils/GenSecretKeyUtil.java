package com.lc.ibps.socket.netty.utils;

import java.util.UUID;

public class GenSecretKeyUtil {

    /** A fresh random token for the user's next connection. */
    public static String genToken(String userId) {
        // 32 hex characters: a random UUID without its four dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
