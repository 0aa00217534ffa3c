package org.synotro.mrtw;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Custom permission name, built from the package name.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="org.synotro.mrtw.permission.C2D_MESSAGE";
    }
}
