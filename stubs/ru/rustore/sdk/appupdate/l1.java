// Stand-in for the class l1 of RuStore's app-update SDK, which no registry reachable here serves.
// It is only the lazy initializer that g1 hands to LazyKt.lazy; no SDK behaviour is rebuilt.
package ru.rustore.sdk.appupdate;

import kotlin.jvm.functions.Function0;

public final class l1 implements Function0<Object> {

    public final g1 a;

    public l1(g1 owner) {
        this.a = owner;
    }

    @Override
    public Object invoke() {
        return a.a;
    }
}
