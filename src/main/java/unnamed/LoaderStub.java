/*
 * Only passes a fixed string to MultiME.classLoaded, at initialization and from
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class LoaderStub {
    static {
        MultiME.classLoaded("O000O0");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O000O0");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
