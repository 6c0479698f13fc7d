package d.d.b;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kotlin's null-check intrinsics under the short name the files call.
 */
public final class h {
    /**
     * Reports a parameter that was null.
     */
    public static void a(String parameterName) {
        Intrinsics.checkNotNullParameter(null, parameterName);
    }

    /**
     * Checks that an expression's value is not null.
     */
    public static void a(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /**
     * Reports a bare null.
     */
    public static void a() {
        Intrinsics.throwNpe();
    }
}
