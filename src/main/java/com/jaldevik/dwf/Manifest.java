package com.jaldevik.dwf;

/**
 * The types used in the AndroidManifest.xml file
 */
public final class Manifest {

    /**
     * The lowercase nested name follows Android's Manifest.permission naming.
     */
    public static final class permission {

        public final static String C2D_MESSAGE = "com.jaldevik.dwf.permission.C2D_MESSAGE";
    }

}
