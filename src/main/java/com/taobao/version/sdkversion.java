/*
 * Exposes the SDK version, build date and module description as public, non-final static strings.
 */
package com.taobao.version;

public class sdkversion {

    public static String version = "1.0.6";
    public static String buildDate = "2012-8-17";
    public static String description = "这是Taobao android SDK包。包括：apiconnector,imagepool,datalogic,filecache等模块";

}
