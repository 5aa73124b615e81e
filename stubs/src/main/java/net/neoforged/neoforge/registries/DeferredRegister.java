// Stand-in for NeoForge's DeferredRegister (not served): entries registered later, when the launcher posts RegisterEvent on the mod bus.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private record Entry<T, I extends T>(DeferredHolder<T, I> holder, Supplier<? extends I> supplier) {
        void fill(Registry<T> registry) { holder.bind(Registry.registerForHolder(registry, holder.getId(), supplier.get())); }
    }

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private boolean filled;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <R> DeferredRegister<R> create(ResourceKey<? extends Registry<R>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    /**
     * NeoForge throws on a duplicate name or after RegisterEvent has fired; this stub accepts any
     * entry, and one added after fill never binds.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        ResourceKey<T> key = ResourceKey.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name));
        DeferredHolder<T, I> holder = new DeferredHolder<>(key);
        entries.add(new Entry<>(holder, supplier));
        return holder;
    }

    /**
     * NeoForge throws when registered to a second bus; this stub just adds another listener.
     */
    public void register(IEventBus bus) { bus.addListener(RegisterEvent.class, event -> fill()); }

    // Each supplier runs once, in registration order; a second boot in the same JVM keeps the first entries.
    private void fill() {
        if (filled) return;
        filled = true;
        Registry<T> registry = BuiltInRegistries.registry(registryKey);
        for (Entry<T, ?> entry : entries) entry.fill(registry);
    }
}
