/*
 * Holds the app-specific permission name as a compile-time string constant.
 */
package com.selmetor.management.library;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selmetor.management.library.permission.C2D_MESSAGE";
    }
}
