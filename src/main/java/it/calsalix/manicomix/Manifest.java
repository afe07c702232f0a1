package it.calsalix.manicomix;

public final class Manifest {
    /**
     * The permission name's prefix must match the application package.
     */
    public static final class permission {
        /**
        * Permission required to receive Google Cloud Messaging messages
        */
        public static final String C2D_MESSAGE = "it.calsalix.manicomix.permission.C2D_MESSAGE";
    }
}
