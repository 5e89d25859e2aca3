// Stand-in for Kotlin's object reference holder: one value in field a.
package kotlin.jvm.internal;

public final class z_2<T> {
    public T a;
}
