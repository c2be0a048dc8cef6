/*
 * Holds an immutable pair of float coordinates with value equality, plus static helpers over such
 * points. The array-ordering method ranks the three pairwise values returned by a.a, then uses the
 * sign from the private three-point helper to fix the order of the two remaining points.
 */
package com.google.a;

import com.google.a.c.a.a;

public class t {
    private final float a_4;
    private final float b;

    public t(float x, float y) {
        this.a_4 = x;
        this.b = y;
    }

    public final float a() {
        return this.a_4;
    }

    public final float b() {
        return this.b;
    }

    public final boolean equals(Object other) {
        if (other instanceof t) {
            t point = (t) other;
            // Exact == comparison, so a NaN coordinate never equals anything, itself included.
            return this.a_4 == point.a_4 && this.b == point.b;
        } else {
            return false;
        }
    }

    public final int hashCode() {
        return 31 * Float.floatToIntBits(this.a_4) + Float.floatToIntBits(this.b);
    }

    public final String toString() {
        return (new StringBuilder(25)).append('(').append(this.a_4).append(',').append(this.b).append(')').toString();
    }

    public static float a(t pattern1, t pattern2) {
        return a.a(pattern1.a_4, pattern1.b, pattern2.a_4, pattern2.b);
    }

    private static float a(t a, t b, t c) {
        float b0 = b.a_4;
        float b1 = b.b;
        // Cross product of (a - b) and (c - b), both taken relative to b. For example, a=(0,1),
        // b=(0,0), c=(1,0) gives (1)(1) - (0)(0) = 1.
        return (c.a_4 - b0) * (a.b - b1) - (c.b - b1) * (a.a_4 - b0);
    }

    // The point opposite the longest side goes in the middle; the sign of the
    // cross product decides the order of the other two.
    public static void a(t[] patterns) {
        float oneTwoDistance = a(patterns[0], patterns[1]);
        float twoThreeDistance = a(patterns[1], patterns[2]);
        float oneThreeDistance = a(patterns[0], patterns[2]);
        t pointA;
        t pointB;
        t pointC;

        // On ties the earlier branch wins, so three equal values put patterns[0] in the middle
        // slot.
        if (twoThreeDistance >= oneTwoDistance && twoThreeDistance >= oneThreeDistance) {
            pointB = patterns[0];
            pointC = patterns[1];
            pointA = patterns[2];
        } else if (oneThreeDistance >= twoThreeDistance && oneThreeDistance >= oneTwoDistance) {
            pointB = patterns[1];
            pointC = patterns[0];
            pointA = patterns[2];
        } else {
            pointB = patterns[2];
            pointC = patterns[0];
            pointA = patterns[1];
        }

        // With C=(1,0), B=(0,0), A=(0,1) this gives (0)(0) - (1)(1) = -1, so C and A swap.
        if (a(pointC, pointB, pointA) < 0.0F) {
            t temp = pointC;
            pointC = pointA;
            pointA = temp;
        }

        // The array is rewritten in place: index 1 gets the point opposite the longest side.
        patterns[0] = pointC;
        patterns[1] = pointB;
        patterns[2] = pointA;
    }
}
