/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package net.cynelin.pagetoflip;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.cynelin.pagetoflip.commag.permission.C2D_MESSAGE";
    }
}
