/*
 * Holds the store-page link prefix; an app id is appended to it.
 */
package com.BririNia.DscAndroid;

public class DWG {

    public static String StoreURLPrefix = "https://play.google.com/store/apps/details?id=";

}
