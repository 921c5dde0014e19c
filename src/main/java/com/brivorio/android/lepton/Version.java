/*
 * Holds the version string and a flag set when it begins with "1".
 */
package com.brivorio.android.lepton;

public class Version {

    public static String VERSION = "13.2.1";

    public static boolean VERSION_10_OR_Later = VERSION.startsWith("1");
}
