/*
 * Holds the cloud-to-device messaging permission name for this package.
 */
package com.welnonex.contactbox;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welnonex.contactbox.permission.C2D_MESSAGE";
    }
}
