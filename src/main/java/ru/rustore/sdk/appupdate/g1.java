/*
 * Holds a context and six lazily created values; five initializers receive this object, so they
 * can reach the context or the other values when first read.
 */
package ru.rustore.sdk.appupdate;

import android.content.Context;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class g1 {

    public static volatile g1 h;

    public final Context a;

    public final Lazy b;

    public final Lazy c;

    public final Lazy d;

    public final Lazy e;

    public final Lazy f;

    public final Lazy g;

    /**
     * Nothing is built here; each initializer runs only when its field's value is first read.
     */
    public g1(Context context) {
        this.a = context;
        this.b = LazyKt.lazy(new j1(this));
        this.c = LazyKt.lazy(new i1(this));
        this.d = LazyKt.lazy(new k1(this));
        this.e = LazyKt.lazy(h1.a);
        this.f = LazyKt.lazy(new l1(this));
        this.g = LazyKt.lazy(new m1(this));
    }

    public static final class a_2 {
    }
}
