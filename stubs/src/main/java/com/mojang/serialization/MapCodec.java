// Stand-in for Mojang's DataFixerUpper MapCodec (not served): a codec object; here it only makes default values.
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public A defaultValue() { return value.get(); }
        };
    }

    /** Stand-in internal: the value this codec decodes from empty input. */
    public abstract A defaultValue();
}
