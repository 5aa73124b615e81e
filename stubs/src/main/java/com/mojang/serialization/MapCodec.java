// Stand-in for Mojang's DataFixerUpper MapCodec (not served): a codec object (nothing is encoded or decoded here).
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /**
     * The supplier is never called, unlike DataFixerUpper, whose unit codec decodes to it.
     */
    public static <A> MapCodec<A> unit(Supplier<A> value) { return new MapCodec<>() {}; }
}
