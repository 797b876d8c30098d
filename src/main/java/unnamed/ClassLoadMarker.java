/*
 * Reports its name to MultiME.classLoaded on class initialisation and again from
 * staticClinitSuperClone; it holds no data.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoadMarker {
    static {
        MultiME.classLoaded("OO0OOO");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("OO0OOO");
    }

    public static void staticSuperCleaningRoutine() {}
}
