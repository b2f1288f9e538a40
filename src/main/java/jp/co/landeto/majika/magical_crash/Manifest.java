/*
 * Holds the app's custom permission name as a string constant.
 */
package jp.co.landeto.majika.magical_crash;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.landeto.majika.magical_crash.permission.C2D_MESSAGE";
    }
}
