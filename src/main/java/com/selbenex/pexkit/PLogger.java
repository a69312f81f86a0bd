/*
 * Log sink that receives every PLog call once it is assigned to PLog.logger.
 */
package com.selbenex.pexkit;

public interface PLogger {

    int i(String tag, String message);

    int d(String tag, String message);

    int e(String tag, String message);

    int e(String tag, String message, Throwable throwable);

    int w(String tag, String message);
}
