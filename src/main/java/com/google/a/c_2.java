/*
 * Wraps a required b_2 and forwards size, row and matrix requests to it, keeping the matrix from
 * c() after its first build. The cropping and two transforming methods ask the b_2's source for a
 * new j, have the b_2 make a matching b_2 for it, and return a fresh c_2 around that.
 */
package com.google.a;

public final class c_2 {
    private com.google.a.c.b_2 b;
    private final b_2 a;

    public c_2(b_2 binarizer) {
        // A null binarizer is rejected here so every later delegating call can use it without
        // checks.
        if (binarizer == null) {
            throw new IllegalArgumentException("Binarizer must be non-null.");
        } else {
            this.a = binarizer;
        }
    }

    public int a() {
        return this.a.c();
    }

    public int b() {
        return this.a.d();
    }

    public com.google.a.c.a_2 a(int y, com.google.a.c.a_2 row) throws m {
        return this.a.a(y, row);
    }

    public com.google.a.c.b_2 c() throws m {
        // Built on the first call only; later calls return the same cached object.
        if (this.b == null) {
            this.b = this.a.b();
        }

        return this.b;
    }

    public boolean d() {
        return this.a.a().b();
    }

    public c_2 a(int left, int top, int width, int height) {
        j source = this.a.a().a(left, top, width, height);
        return new c_2(this.a.a(source));
    }

    public boolean e() {
        return this.a.a().c();
    }

    public c_2 f() {
        j source = this.a.a().e();
        return new c_2(this.a.a(source));
    }

    public c_2 g() {
        j source = this.a.a().f();
        return new c_2(this.a.a(source));
    }
}
