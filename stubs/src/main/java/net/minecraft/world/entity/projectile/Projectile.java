// Stand-in for Minecraft's Projectile (not served): a thrown or shot entity that remembers who fired it (none is made here).
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    /**
     * Always null, unlike Minecraft, which returns the shooter.
     */
    @Nullable public Entity getOwner() { return null; }
}
