// Stand-in for ManasCore's Changeable (not served): a value that event listeners and skill hooks may read and replace.
package io.github.manasmods.manascore.network.api.util;

import javax.annotation.Nullable;

public final class Changeable<T> {
    @Nullable private T value;

    private Changeable(@Nullable T value) { this.value = value; }

    public static <T> Changeable<T> of(@Nullable T value) { return new Changeable<>(value); }

    @Nullable public T get() { return value; }
    public void set(@Nullable T value) { this.value = value; }
    public boolean isPresent() { return value != null; }
    public boolean isEmpty() { return value == null; }
}
