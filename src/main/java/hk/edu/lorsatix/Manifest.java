/*
 * Holds the app's push-messaging permission name as a string constant.
 */
package hk.edu.lorsatix;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "hk.edu.lorsatix.permission.C2D_MESSAGE";
    }

}
