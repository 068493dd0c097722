/*
 * Exposes static wrappers over java.lang.Math and StrictMath, each tagged with a FetchSuggestion
 * key, plus rounding and truncation to a given number of decimal places built from pow, floor and
 * ceil. Every member is static, and the private constructor leaves INSTANCE as the only object,
 * for callers that need a reference rather than the class.
 */
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;

public class RhinoMath {

    public static final RhinoMath INSTANCE = new RhinoMath();

    @FetchSuggestion("suggester.math.E")
    public static final double E = Math.E;

    @FetchSuggestion("suggester.math.PI")
    public static final double PI = Math.PI;

    private static final double D05 = 0.5;
    private static final int I10 = 10;
    /**
     * Used only by round(double, int): the small offset is added with the 0.5 so that a product
     * landing just under a half still rounds up, as with 2.345 * 100 giving 234.49999999999997.
     */
    private static final double DELTA = 1E-6;

    private RhinoMath() {}

    @FetchSuggestion("suggester.math.sin")
    public static double sin(double a) {
        return Math.sin(a);
    }

    @FetchSuggestion("suggester.math.cos")
    public static double cos(double a) {
        return Math.cos(a);
    }

    @FetchSuggestion("suggester.math.tan")
    public static double tan(double a) {
        return Math.tan(a);
    }

    @FetchSuggestion("suggester.math.asin")
    public static double asin(double a) {
        return Math.asin(a);
    }

    @FetchSuggestion("suggester.math.acos")
    public static double acos(double a) {
        return Math.acos(a);
    }

    @FetchSuggestion("suggester.math.atan")
    public static double atan(double a) {
        return Math.atan(a);
    }

    @FetchSuggestion("suggester.math.toRadians")
    public static double toRadians(double angdeg) {
        return Math.toRadians(angdeg);
    }

    @FetchSuggestion("suggester.math.toDegrees")
    public static double toDegrees(double angrad) {
        return Math.toDegrees(angrad);
    }

    @FetchSuggestion("suggester.math.exp")
    public static double exp(double a) {
        return Math.exp(a);
    }

    @FetchSuggestion("suggester.math.log")
    public static double log(double a) {
        // StrictMath gives bit-identical results on every platform; log(double, double) builds on
        // this method, so it inherits that behaviour.
        return StrictMath.log(a);
    }

    @FetchSuggestion("suggester.math.log10")
    public static double log10(double a) {
        return Math.log10(a);
    }

    @FetchSuggestion("suggester.math.logAB")
    public static double log(double a, double b) {
        // Logarithm of b in base a by change of base: log(2, 8) is ln 8 / ln 2 = 3 up to rounding.
        // Base 1 divides by ln 1 = 0, giving an infinity, or NaN when b is also 1.
        return log(b) / log(a);
    }

    @FetchSuggestion("suggester.math.sqrt")
    public static double sqrt(double a) {
        return Math.sqrt(a);
    }

    @FetchSuggestion("suggester.math.cbrt")
    public static double cbrt(double a) {
        return StrictMath.cbrt(a);
    }

    @FetchSuggestion("suggester.math.ceil")
    public static double ceil(double a) {
        return Math.ceil(a);
    }

    @FetchSuggestion("suggester.math.floor")
    public static double floor(double a) {
        return Math.floor(a);
    }

    @FetchSuggestion("suggester.math.powAB")
    public static double pow(double a, double b) {
        return Math.pow(a, b);
    }

    @FetchSuggestion("suggester.math.round")
    public static int round(float a) {
        // Follows Math.round in returning int for float input, while the double overload returns
        // long.
        return Math.round(a);
    }

    @FetchSuggestion("suggester.math.roundAB")
    public static double round(double a, int scale) {
        // A negative scale gives a factor of 0.1, 0.01 and so on, rounding to tens or hundreds.
        double factor = pow(I10, scale);
        // Rounds half up with floor(x + 0.5): round(2.345, 2) gives 234.49999999999997 + 0.5 +
        // 0.000001, floor 235, result 2.35. Negative halves go toward positive infinity:
        // round(-2.345, 2) gives floor(-233.999999) = -234, result -2.34.
        return floor(a * factor + D05 + DELTA) / factor;
    }

    @FetchSuggestion("suggester.math.trunc")
    public static double trunc(double a, int scale) {
        double factor = pow(I10, scale);
        // Cuts digits toward zero, using ceil for negatives and floor otherwise: trunc(-2.789, 1)
        // gives ceil(-27.89) = -27, then -2.7; trunc(2.789, 1) gives 2.7.
        return (a < 0 ? ceil(a * factor) : floor(a * factor)) / factor;
    }

    @FetchSuggestion("suggester.math.round")
    public static long round(double a) {
        return Math.round(a);
    }

    @FetchSuggestion("suggester.math.random")
    public static double random() {
        return Math.random();
    }

    @FetchSuggestion("suggester.math.abs")
    public static int abs(int a) {
        // Math.abs(Integer.MIN_VALUE) overflows and returns MIN_VALUE itself; the long overload
        // does the same with Long.MIN_VALUE.
        return Math.abs(a);
    }

    @FetchSuggestion("suggester.math.abs")
    public static long abs(long a) {
        return Math.abs(a);
    }

    @FetchSuggestion("suggester.math.abs")
    public static float abs(float a) {
        return Math.abs(a);
    }

    @FetchSuggestion("suggester.math.abs")
    public static double abs(double a) {
        return Math.abs(a);
    }

    @FetchSuggestion("suggester.math.max")
    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    @FetchSuggestion("suggester.math.max")
    public static long max(long a, long b) {
        return Math.max(a, b);
    }

    @FetchSuggestion("suggester.math.max")
    public static float max(float a, float b) {
        return Math.max(a, b);
    }

    @FetchSuggestion("suggester.math.max")
    public static double max(double a, double b) {
        // For float and double, Math.max and Math.min return NaN if either argument is NaN and
        // order -0.0 below 0.0.
        return Math.max(a, b);
    }

    @FetchSuggestion("suggester.math.min")
    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    @FetchSuggestion("suggester.math.min")
    public static long min(long a, long b) {
        return Math.min(a, b);
    }

    @FetchSuggestion("suggester.math.min")
    public static float min(float a, float b) {
        return Math.min(a, b);
    }

    @FetchSuggestion("suggester.math.min")
    public static double min(double a, double b) {
        return Math.min(a, b);
    }

    @FetchSuggestion("suggester.math.signum")
    public static double signum(double d) {
        return Math.signum(d);
    }

    @FetchSuggestion("suggester.math.signum")
    public static float signum(float f) {
        return Math.signum(f);
    }

    @FetchSuggestion("suggester.math.sinh")
    public static double sinh(double x) {
        // Uses StrictMath, as log and cbrt do, so results match across platforms.
        return StrictMath.sinh(x);
    }

    @FetchSuggestion("suggester.math.cosh")
    public static double cosh(double x) {
        return StrictMath.cosh(x);
    }
}
