/*
 * Holds the app's custom permission name as a string constant.
 */
package tw.org.pribeno.nclibrary;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "tw.org.pribeno.nclibrary.permission.C2D_MESSAGE";
    }
}
