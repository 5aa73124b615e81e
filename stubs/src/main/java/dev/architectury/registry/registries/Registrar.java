// Stand-in for Architectury's Registrar (not served): read access to one registry by id (ManasCore hands out its skill registry as one).
package dev.architectury.registry.registries;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public interface Registrar<T> {
    @Nullable T get(ResourceLocation id);

    Set<ResourceLocation> getIds();
}
