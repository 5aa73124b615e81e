/*
 * Chooses the skin for avatar clones each time one is drawn. Entities that are avatars flagged as
 * harem avatars get one fixed texture, and every other clone keeps whatever texture the parent
 * renderer chooses.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.avatar.AvatarEntity;

import io.github.manasmods.tensura.client.entity.human.CloneRenderer;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Reuses Tensura's CloneRenderer, swapping in a dedicated skin for harem avatars. */
public final class AvatarRenderer extends CloneRenderer {
    private static final ResourceLocation HAREM_SKIN = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/avatar_harem.png");
    public AvatarRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public ResourceLocation getTextureLocation(CloneEntity entity) {
        // The pattern match also takes plain clones that are not avatars; those fall through to
        // the parent lookup.
        if (entity instanceof AvatarEntity avatar && avatar.isHaremAvatar()) return HAREM_SKIN;
        return super.getTextureLocation(entity);
    }
}
