/*
 * Renders the demon lord as an enlarged player-model humanoid with one fixed texture, so every
 * demon lord looks the same whatever its entity state. The model keeps all parts visible,
 * including the outer overlay layers. The scale override enlarges the pose stack before the model
 * is drawn.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.returner.DemonLordEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class DemonLordRenderer extends HumanoidMobRenderer<DemonLordEntity, PlayerModel<DemonLordEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/returner/demon_lord.png");
    /**
     * The shadow radius of 1.1 is passed to the parent on its own and does not follow the render
     * scale.
     */
    public DemonLordRenderer(EntityRendererProvider.Context context) { super(context, createModel(context), 1.1F); }
    private static PlayerModel<DemonLordEntity> createModel(EntityRendererProvider.Context context) {
        PlayerModel<DemonLordEntity> model = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        model.setAllVisible(true);
        model.hat.visible = true;
        model.jacket.visible = true;
        model.leftSleeve.visible = true;
        model.rightSleeve.visible = true;
        model.leftPants.visible = true;
        model.rightPants.visible = true;
        return model;
    }
    @Override public ResourceLocation getTextureLocation(DemonLordEntity entity) { return TEXTURE; }
    @Override protected void scale(DemonLordEntity entity, com.mojang.blaze3d.vertex.PoseStack poseStack, float partialTick) {
        // The scale is applied equally on all three axes, so the model grows to about 2.22 times
        // its normal size in every direction.
        float scale = 2.2222223F;
        poseStack.scale(scale, scale, scale);
    }
}
