/*
 * Draws constellation manifestation NPCs as player-shaped humanoids whose texture and size come
 * from the constellation the entity names. Both getTextureLocation and scale resolve the entity's
 * constellation id through NpcConstellation.byIdOrName on every call. An id that does not resolve
 * gets the fallback texture and is drawn at normal size.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class ConstellationManifestationRenderer extends HumanoidMobRenderer<ConstellationManifestationEntity, PlayerModel<ConstellationManifestationEntity>> {
    private static final ResourceLocation FALLBACK = texture("mass_production_maker");

    public ConstellationManifestationRenderer(EntityRendererProvider.Context context) {
        super(context, createModel(context), 0.55F);
    }

    private static PlayerModel<ConstellationManifestationEntity> createModel(EntityRendererProvider.Context context) {
        PlayerModel<ConstellationManifestationEntity> model = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        // Turns every part on first, then hides the outer overlay layers so that only the base
        // skin layer shows.
        model.setAllVisible(true);
        model.hat.visible = false;
        model.jacket.visible = false;
        model.leftSleeve.visible = false;
        model.rightSleeve.visible = false;
        model.leftPants.visible = false;
        model.rightPants.visible = false;
        return model;
    }

    @Override
    public ResourceLocation getTextureLocation(ConstellationManifestationEntity entity) {
        // Historical-grade constellations and unresolved ids both use the fallback skin. Any other
        // constellation uses a texture named after its id, so the id mass_production_maker maps to
        // constellation/mass_production_maker.png, which is also the fallback file.
        return NpcConstellation.byIdOrName(entity.getConstellationId())
                .filter(value -> value.grade() != NpcConstellation.Grade.HISTORICAL)
                .map(value -> texture(value.id()))
                .orElse(FALLBACK);
    }

    @Override protected void scale(ConstellationManifestationEntity entity, com.mojang.blaze3d.vertex.PoseStack poseStack, float partialTick) {
        // Myth grade scales uniformly by 1.30 and any other resolved grade by 1.08. An unresolved
        // id stays at 1.0.
        float scale = NpcConstellation.byIdOrName(entity.getConstellationId()).map(value -> value.grade() == NpcConstellation.Grade.MYTH ? 1.30F : 1.08F).orElse(1.0F);
        poseStack.scale(scale, scale, scale);
    }

    private static ResourceLocation texture(String id) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/constellation/" + id + ".png");
    }
}
