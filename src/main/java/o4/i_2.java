package o4;

import kotlin.jvm.internal.Intrinsics;

/**
 * Hands the analytics classes' null checks and equality on to the Kotlin runtime.
 */
public final class i_2 {
    private i_2() {
    }

    public static void f(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
