/*
 * Exposes one permission name as a nested string constant for other code.
 */
package com.garlalix.instaapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.theofficialsimsmagazine.theofficialsimsmagazine.permission.C2D_MESSAGE";
    }
}
