package unnamed;

import multime.MultiME;

/**
 * Holds nothing; only reports its loading under its key.
 */
public final class InitNotifier$1 {
    static { MultiME.classLoaded("O0OOOOO"); }
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O0OOOOO");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
