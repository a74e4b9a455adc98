package ru.fendanex.tolk.applinks;

/**
 * Ресурсы модуля applinks.
 */
public final class R {
    private R() {
    }
}
