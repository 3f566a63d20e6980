package com.pelvalia.sfplus;

public final class Manifest {
    public static final class permission {
        /**
         * Full permission name; it uses the com.pelvalia prefix, not this class's package.
         */
        public static final String MAPS_RECEIVE="com.pelvalia.permission.MAPS_RECEIVE";
    }
}
