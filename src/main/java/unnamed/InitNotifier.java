/*
 * Reports the class as loaded to MultiME when initialized and on each staticClinitSuperClone call.
 */
package unnamed;

import multime.MultiME;

public final class InitNotifier {
    static { MultiME.classLoaded("O0OOOOO"); }
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O0OOOOO");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
