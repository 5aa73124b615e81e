// Stand-in for Minecraft's LookControl (not served): turns the mob to face a target at once.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    /**
     * Ignores both deltas and turns at once; Minecraft turns step by step each tick.
     */
    public void setLookAt(Entity entity, float deltaYaw, float deltaPitch) {
        double dx = entity.getX() - mob.getX(), dy = entity.getEyeY() - mob.getEyeY(), dz = entity.getZ() - mob.getZ();
        mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
