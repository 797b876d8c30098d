/*
 * Reports the class as loaded to MultiME when initialized and on each staticClinitSuperClone call.
 */
package unnamed;

import multime.MultiME;

public final class LoadNotifier {
    static { MultiME.classLoaded("O00O000"); }
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O00O000");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
