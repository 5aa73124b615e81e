// Stand-in for Minecraft's HumanoidMobRenderer (not served): a humanoid mob's renderer with its model, shadow and scale hook (draws nothing).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, M> extends EntityRenderer<T> {
    /**
     * The model and shadow radius are ignored here.
     */
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) { super(context); }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {}
}
