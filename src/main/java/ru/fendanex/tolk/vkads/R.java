package ru.fendanex.tolk.vkads;

/**
 * Ресурсы модуля vkads.
 */
public final class R {
    private R() {
    }
}
