// Stand-in for Tensura's ObjectSelectionHelper (not served): the living entity a looker faces, by a ray from its eyes over the level's entities.
package io.github.manasmods.tensura.util;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {}

    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity looker, double range, boolean throughBlocks) {
        return getTargetingEntity(looker, range, throughBlocks, false);
    }

    /** The nearest living entity whose box (grown by 0.3) the look ray meets within range; blocks stop the ray unless throughBlocks; the looker's allies only if asked. */
    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity looker, double range, boolean throughBlocks, boolean includeAllies) {
        Vec3 eye = looker.getEyePosition();
        Vec3 look = looker.getLookAngle().normalize();
        AABB area = looker.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);
        LivingEntity nearest = null;
        double nearestDistance = range;
        for (LivingEntity candidate : looker.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != looker && e.isAlive() && !e.isSpectator() && (includeAllies || !e.isAlliedTo(looker)))) {
            double distance = rayHit(candidate.getBoundingBox().inflate(0.3D), eye, look);
            if (distance >= 0.0D && distance <= nearestDistance && (throughBlocks || clear(looker, eye, look, distance))) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    // Distance along the ray to the box (0 when inside), or -1 when it misses.
    private static double rayHit(AABB box, Vec3 from, Vec3 dir) {
        double near = 0.0D, far = Double.MAX_VALUE;
        double[] origin = {from.x, from.y, from.z}, step = {dir.x, dir.y, dir.z}, min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(step[axis]) < 1.0E-9D) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) return -1.0D;
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / step[axis], t2 = (max[axis] - origin[axis]) / step[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return -1.0D;
        }
        return near;
    }

    private static boolean clear(LivingEntity looker, Vec3 eye, Vec3 look, double distance) {
        for (double d = 0.25D; d < distance; d += 0.25D) {
            if (!looker.level().getBlockState(BlockPos.containing(eye.add(look.scale(d)))).isAir()) return false;
        }
        return true;
    }
}
