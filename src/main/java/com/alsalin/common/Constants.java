/*
 * One global setting, kept as a mutable static field.
 */
package com.alsalin.common;

public class Constants {

    /**OTA网关地址，为空时不设置X-Online-Host*/
    public static String OTA_IP = "";
}
