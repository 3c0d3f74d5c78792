/*
 * Stand-in for the licence check of the commercial JIDE libraries (com.jidesoft.utils.Lm), which
 * jide-oss does not hold; not part of the product. jide-oss needs no licence, so this verifies
 * nothing and accepts every call.
 */
package com.jidesoft.utils;

public class Lm {

    public static void verifyLicense(String companyName, String projectName, String licenseKey) {
    }
}
