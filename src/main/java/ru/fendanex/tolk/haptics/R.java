package ru.fendanex.tolk.haptics;

/**
 * Ресурсы модуля haptics.
 */
public final class R {
    private R() {
    }
}
