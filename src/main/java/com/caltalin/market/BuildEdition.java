/*
 * Supplies the constant edition flag that the plugin passes into Market and reports in its startup
 * log line.
 */
package com.caltalin.market;

/** Runtime configuration cannot enable Premium; this edition always reports Free. */
public final class BuildEdition {
    private BuildEdition() {
    }

    public static boolean premium() {
        return false;
    }
}
