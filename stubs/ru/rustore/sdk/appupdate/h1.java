// Stand-in for the class h1 of RuStore's app-update SDK, which no registry reachable here serves.
// It is only the shared lazy initializer that g1 reads as h1.a; no SDK behaviour is rebuilt.
package ru.rustore.sdk.appupdate;

import kotlin.jvm.functions.Function0;

public final class h1 implements Function0<Object> {

    public static final h1 a = new h1();

    private h1() {
    }

    @Override
    public Object invoke() {
        return new Object();
    }
}
