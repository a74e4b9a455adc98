// Stand-in for the class i1 of RuStore's app-update SDK, which no registry reachable here serves.
// It is only the lazy initializer that g1 hands to LazyKt.lazy; no SDK behaviour is rebuilt.
package ru.rustore.sdk.appupdate;

import kotlin.jvm.functions.Function0;

public final class i1 implements Function0<Object> {

    public final g1 a;

    public i1(g1 owner) {
        this.a = owner;
    }

    @Override
    public Object invoke() {
        return a.a;
    }
}
