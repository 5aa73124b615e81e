/*
 * Draws NpcIncarnationEntity with the vanilla player model and picks its texture from the entity's
 * skin name. Eleven known skin names map to fixed incarnation textures, and any other name falls
 * back to one of six constellation textures chosen by the name's hash. Entities flagged by
 * divineKi are drawn slightly larger.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class NpcIncarnationRenderer extends HumanoidMobRenderer<NpcIncarnationEntity, PlayerModel<NpcIncarnationEntity>> {
    /**
     * These two differ only by a trailing underscore, which selects the defender texture over the
     * berserker one.
     */
    private static final ResourceLocation SKIN_ALPHA_DEFENDER = incarnationTexture("skin_alpha_");
    private static final ResourceLocation SKIN_ALPHA_BERSERKER = incarnationTexture("skin_alpha");
    private static final ResourceLocation SKIN_BRAVO = incarnationTexture("skin_bravo");
    private static final ResourceLocation SKIN_CHARLIE = incarnationTexture("skin_charlie");
    private static final ResourceLocation SKIN_DELTA = incarnationTexture("skin_delta");
    private static final ResourceLocation SKIN_ECHO = incarnationTexture("skin_echo");
    private static final ResourceLocation SKIN_FOXTROT = incarnationTexture("skin_foxtrot");
    private static final ResourceLocation SKIN_GOLF = incarnationTexture("skin_golf");
    private static final ResourceLocation SKIN_HOTEL = incarnationTexture("skin_hotel");
    private static final ResourceLocation SKIN_INDIA = incarnationTexture("skin_india");
    private static final ResourceLocation SKIN_JULIET = incarnationTexture("skin_juliet");

    /**
     * Fallback pool for unknown skin names; its length sets the modulus used when picking one.
     */
    private static final ResourceLocation[] TEXTURES = {
        texture("mass_production_maker"),
        texture("abyssal_black_flame_dragon"),
        texture("demon_like_judge_of_fire"),
        texture("supreme_god_of_light"),
        texture("prisoner_of_the_golden_headband"),
        texture("queen_of_the_darkest_spring")
    };

    public NpcIncarnationRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius.
        super(context, createModel(context), 0.5F);
    }

    private static PlayerModel<NpcIncarnationEntity> createModel(EntityRendererProvider.Context context) {
        // Uses the wide-arm player layer, then hides the hat, jacket, sleeve and pants overlay
        // parts so only the base body is drawn.
        PlayerModel<NpcIncarnationEntity> model = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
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
    public ResourceLocation getTextureLocation(NpcIncarnationEntity entity) {
        String skin = entity.skinName();
        // Matching ignores case, so "SKIN_BRAVO" also picks the bravo texture.
        if ("skin_alpha_".equalsIgnoreCase(skin)) return SKIN_ALPHA_DEFENDER;
        if ("skin_alpha".equalsIgnoreCase(skin)) return SKIN_ALPHA_BERSERKER;
        if ("skin_bravo".equalsIgnoreCase(skin)) return SKIN_BRAVO;
        if ("skin_charlie".equalsIgnoreCase(skin)) return SKIN_CHARLIE;
        if ("skin_delta".equalsIgnoreCase(skin)) return SKIN_DELTA;
        if ("skin_echo".equalsIgnoreCase(skin)) return SKIN_ECHO;
        if ("skin_foxtrot".equalsIgnoreCase(skin)) return SKIN_FOXTROT;
        if ("skin_golf".equalsIgnoreCase(skin)) return SKIN_GOLF;
        if ("skin_hotel".equalsIgnoreCase(skin)) return SKIN_HOTEL;
        if ("skin_india".equalsIgnoreCase(skin)) return SKIN_INDIA;
        if ("skin_juliet".equalsIgnoreCase(skin)) return SKIN_JULIET;
        // floorMod keeps negative hash codes in range, and because String.hashCode is
        // deterministic, a given unknown name always gets the same fallback texture.
        return TEXTURES[Math.floorMod(skin.hashCode(), TEXTURES.length)];
    }

    @Override
    protected void scale(NpcIncarnationEntity entity, PoseStack poseStack, float partialTick) {
        // Entities with divineKi render 6% larger on every axis; others keep normal size.
        float scale = entity.divineKi() ? 1.06F : 1.0F;
        poseStack.scale(scale, scale, scale);
    }

    private static ResourceLocation texture(String id) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/constellation/" + id + ".png");
    }

    private static ResourceLocation incarnationTexture(String id) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/incarnation/" + id + ".png");
    }
}
