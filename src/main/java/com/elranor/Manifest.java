package com.elranor;

/**
 * Permission name strings scoped to the com.elranor package, used for push messaging.
 */
public final class Manifest {

    public static final class permission {

        //UrbanAirship C2D message
        public static final String C2D_MESSAGE = "com.elranor.permission.C2D_MESSAGE";

        //Receive Amazon Device Messaging
        public static final String RECEIVE_ADM_MESSAGE = "com.elranor.permission.RECEIVE_ADM_MESSAGE";

        //UrbanAirship SDK data permission
        public static final String UA_DATA = "com.elranor.permission.UA_DATA";
    }
}
