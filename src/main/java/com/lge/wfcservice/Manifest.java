/*
 * Declares the RECEIVE_METRICS permission name as a string constant.
 */
package com.lge.wfcservice;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_METRICS = "com.tmobile.comm.RECEIVE_METRICS";
    }
}
