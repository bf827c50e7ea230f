/*
 * Holds the name of this package's C2D_MESSAGE permission as a constant.
 */
package com.client.alis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.client.alis.permission.C2D_MESSAGE";
    }
}
