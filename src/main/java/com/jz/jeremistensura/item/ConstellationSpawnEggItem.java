/*
 * Spawns a configured constellation manifestation as a boss-level mob when the item is used on a
 * block, server side only. The item's constellation id is looked up, an entity is created beside
 * the clicked face and its attributes are set from the constellation's grade. Only after the level
 * accepts the entity are its energy pools, spiritual defence and boss combat set up. The player
 * who used the item becomes the entity's target, gets a message and loses one item unless in
 * creative mode.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.npc.ConstellationBossCombat;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;

public final class ConstellationSpawnEggItem extends Item {
    /**
     * Persistent-data flag set on every manifestation this item spawns, so other code can tell
     * these spawns apart.
     */
    public static final String TAG_CREATIVE_CONSTELLATION = "JeremisCreativeConstellation";

    /**
     * Raw id or name resolved through NpcConstellation.byIdOrName on each use, so an unknown value
     * only fails at use time.
     */
    private final String constellationId;

    public ConstellationSpawnEggItem(String constellationId) {
        super(new Properties().stacksTo(64).rarity(Rarity.EPIC));
        this.constellationId = constellationId;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client returns SUCCESS without spawning anything, and the server does all the work.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Optional<NpcConstellation> constellation = NpcConstellation.byIdOrName(constellationId);
        // Unknown ids and HISTORICAL-grade constellations cannot be spawned; FAIL leaves the stack
        // untouched.
        if (constellation.isEmpty() || constellation.get().grade() == NpcConstellation.Grade.HISTORICAL) {
            return InteractionResult.FAIL;
        }
        // Spawns in the block next to the clicked face, for example on top of a block when its top
        // face is clicked.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        ConstellationManifestationEntity entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level);
        if (entity == null) return InteractionResult.FAIL;

        entity.setConstellationId(constellation.get().id());
        // Centres the entity on the block's x/z; it faces the player's yaw, or 0 when no player is
        // present.
        entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
                context.getPlayer() == null ? 0F : context.getPlayer().getYRot(), 0F);
        entity.setPersistenceRequired();
        entity.setPlayerCreated(false);
        entity.setCustomName(Component.literal(constellation.get().grade().display() + ": " + constellation.get().displayName())
                .withStyle(constellation.get().grade() == NpcConstellation.Grade.MYTH ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
        entity.setCustomNameVisible(true);
        entity.getPersistentData().putBoolean(TAG_CREATIVE_CONSTELLATION, true);
        // Stores the grade by enum name next to the creative flag, for lookups later on.
        entity.getPersistentData().putString("JeremisManifestationGrade", constellation.get().grade().name());
        boolean myth = constellation.get().grade() == NpcConstellation.Grade.MYTH;
        boolean plotter = constellation.get() == NpcConstellation.SECRETIVE_PLOTTER;

        // MYTH grade uses the larger value in each pair and every other allowed grade uses the
        // smaller one.
        double hp = myth ? 10_000D : 4_000D;
        double shp = myth ? 15_000D : 7_500D;
        double ep = myth ? 35_000_000D : 8_000_000D;
        double mp = myth ? 100_000_000D : 20_000_000D;
        double aura = myth ? 50_000_000D : 10_000_000D;
        double attack = myth ? 500D : 200D;

        // SECRETIVE_PLOTTER overrides health, spiritual health and EP, and multiplies attack, so a
        // non-MYTH 200 becomes 1000 and a MYTH 500 becomes 2500.
        if (plotter) {
            hp = 50_000D;
            shp = 75_000D;
            ep = 1_000_000_000D;
            attack *= 5D;
        }

        setAttribute(entity, Attributes.MAX_HEALTH, hp);
        setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, shp);
        // The attack attribute is pinned at 1 while the graded attack value is kept separately in
        // persistent data under its own key.
        setAttribute(entity, Attributes.ATTACK_DAMAGE, 1D);
        entity.getPersistentData().putDouble("JeremisCreativeConstellationDamage", attack);
        setAttribute(entity, Attributes.ARMOR, 30D);
        setAttribute(entity, Attributes.ARMOR_TOUGHNESS, myth ? 20D : 14D);
        setAttribute(entity, Attributes.MOVEMENT_SPEED, myth ? 0.48D : 0.42D);
        setAttribute(entity, Attributes.FOLLOW_RANGE, 160D);
        setAttribute(entity, Attributes.KNOCKBACK_RESISTANCE, 1D);
        // Run after MAX_HEALTH is raised so the entity starts at the new full value, such as 4000
        // for a non-MYTH grade.
        entity.setHealth(entity.getMaxHealth());
        // If the level rejects the entity, the energy and combat setup below never runs and the
        // stack is not consumed.
        if (!level.addFreshEntity(entity)) return InteractionResult.FAIL;

        EnergyHelper.setBaseMaxEP(entity, ep);
        EnergyHelper.setMaxMagicule(entity, mp);
        EnergyHelper.setMaxAura(entity, aura);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(ep);
        existence.setMagicule(mp);
        existence.setAura(aura);
        existence.setSpiritualHealth(shp);
        // Marks the entity to skip EP drops and records it as an EVENT spawn; markDirty flags
        // these existence changes.
        existence.setSkippingEPDrop(true);
        existence.setSpawnType(MobSpawnType.EVENT);
        existence.markDirty();
        ConstellationDefenseHelper.applyGradeSpiritualDefense(entity, constellation.get());
        ConstellationBossCombat.prepare(entity, constellation.get());

        // With no player, there is no target, no message and no item consumed.
        if (context.getPlayer() != null) {
            entity.setTarget(context.getPlayer());
            context.getPlayer().sendSystemMessage(Component.literal("Spawned " + constellation.get().displayName() + ".")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            if (!context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        // CONSUME is reached only after a successful spawn.
        return InteractionResult.CONSUME;
    }

    /**
     * Attributes the entity does not have are skipped silently instead of failing.
     */
    private static void setAttribute(ConstellationManifestationEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }
}
