// Stand-in for Tensura's SubordinateHelper (not served): helpers about who notices and follows whom.
package io.github.manasmods.tensura.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class SubordinateHelper {
    private SubordinateHelper() {}

    /** Presence concealment: mobs within the radius that target the entity lose it. */
    public static void presenceConcealing(LivingEntity entity, double radius) {
        for (Mob mob : entity.level().getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(radius), mob -> mob.getTarget() == entity)) mob.setTarget(null);
    }
}
