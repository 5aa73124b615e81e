// Stand-in for NeoForge's DeferredHolder (not served): a registry entry made later; bound to the registry's own holder when the registries are filled.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T>, Holder<R> {
    private final ResourceKey<R> key;
    private Holder.Reference<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    /**
     * Set only by DeferredRegister's fill; there is no isBound(), unlike NeoForge.
     */
    void bind(Holder.Reference<R> holder) { this.holder = holder; }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (holder == null) throw new IllegalStateException("Registry entry not present yet: " + key);
        return (T) holder.value();
    }

    @Override public T value() { return get(); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    public ResourceLocation getId() { return key.location(); }

    // The same entry as any registry holder of this key; hashes like the registry's own holder once bound.
    @Override public boolean equals(Object o) { return o == this || o instanceof Holder<?> h && !(h instanceof Holder.Direct) && h.unwrapKey().orElse(null) == key; }
    @Override public int hashCode() { return holder == null ? key.hashCode() : holder.hashCode(); }
}
