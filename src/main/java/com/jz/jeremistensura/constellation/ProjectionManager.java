/*
 * Lets a Sponsor act beside an Incarnation in two ways. A projection scales the Sponsor's own max
 * health, attack damage and armor down and teleports them there, while a manifestation asks
 * ManifestationManager for a vessel built from a share of the Sponsor's stats. Both first pass
 * check. A projection's state (target, end tick, return point and permitted Ultimate) is written
 * into the Sponsor's ConstellationData compound, and restore removes it when tick or returnSafely
 * ends the projection. The listener registered by init reads that state to block Ultimates the
 * grade does not permit.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Player-Constellation projections: the Sponsor enters a temporary vessel beside an Incarnation at 20/40/75% of their stats
 * (Historical/Narrative/Mythical), or manifests a vessel there. Modelled on ObservationManager; {@link #tick} runs on every player tick.
 */
public final class ProjectionManager {
    private static final String ACTIVE = "JeremisProjectionActive", TARGET = "JeremisProjectionTarget", END = "JeremisProjectionEnd",
            DIMENSION = "JeremisProjectionDimension", X = "JeremisProjectionX", Y = "JeremisProjectionY", Z = "JeremisProjectionZ",
            ULTIMATE = "JeremisProjectionUltimate";
    /**
     * All three attributes share this one modifier id, so restore removes the modifier from each
     * scaled attribute by this id.
     */
    private static final ResourceLocation MODIFIER = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "constellation_projection");
    /**
     * Indexed by Constellation grade. Index 0 is never used because check rejects grade 0 and
     * below.
     */
    private static final double[] SHARE = {0D, 0.20D, 0.40D, 0.75D};
    /**
     * In game ticks: 3,600 / 20 = 180 seconds, which is the 3 minutes the messages announce.
     */
    private static final long DURATION = 3600L;
    private static final List<Holder<Attribute>> SCALED = List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ARMOR);
    private static boolean initialized;

    private ProjectionManager() {}

    /** Projections obey their grade's Ultimate limit: none (Historical), one random owned Ultimate (Narrative) or all (Mythical). */
    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> {
            // Non-players, empty selections and permitted skills pass untouched; any other
            // activation is interrupted.
            if (!(entity instanceof ServerPlayer player) || selected == null || selected.isEmpty() || allowed(player, selected.get())) return EventResult.pass();
            // The message is shown only on the first tick of a press, so holding the key does not
            // repeat it.
            if (heldTicks == 0) player.displayClientMessage(Component.literal("Your projection cannot use that Ultimate.").withStyle(ChatFormatting.RED), true);
            return EventResult.interruptFalse();
        });
    }

    private static boolean allowed(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag data = ConstellationData.data(player);
        // Outside a projection, or for a skill that is not an Ultimate, nothing is restricted.
        if (!data.getBoolean(ACTIVE) || !RegressorCommand.isUltimateAbility(instance.getSkillId())) return true;
        String allowed = data.getString(ULTIMATE);
        // "*" permits every Ultimate and a single id permits only that one. The empty string
        // stored for grade 1, or for grade 2 without any owned Ultimates, matches none.
        return allowed.equals("*") || allowed.equals(String.valueOf(instance.getSkillId()));
    }

    private static boolean check(ServerPlayer sponsor, ServerPlayer incarnation) {
        // fail always returns 0, so the comparison turns each failure message into a false result.
        if (!FeatureConfig.playerConstellationsEnabled()) return fail(sponsor, "Player Constellations are disabled by server config.") > 0;
        if (!PaidServiceManager.requireActive(sponsor, "Projections")) return false;
        if (!RegressorCommand.isSponsorOf(sponsor, incarnation) || sponsor == incarnation) return fail(sponsor, "That player is not your incarnation.") > 0;
        if (RegressorCommand.constellationGrade(sponsor) <= 0) return fail(sponsor, "Projections require a Constellation grade.") > 0;
        // Both actions are blocked by a running projection or a bound manifestation, since
        // isActive covers both kinds.
        if (isActive(sponsor)) return fail(sponsor, "You are already projecting. Use /jeremistensura projection return first.") > 0;
        return true;
    }

    public static int start(ServerPlayer sponsor, ServerPlayer incarnation) {
        if (!check(sponsor, incarnation)) return 0;
        // The 100,000 EP is deducted only after every check has passed.
        if (!RegressorCommand.deductSponsorEp(sponsor, 100_000D)) return fail(sponsor, "A projection costs 100,000 EP.");
        int grade = RegressorCommand.constellationGrade(sponsor);
        List<ResourceLocation> ultimates = RegressorCommand.ownedSponsorAbilities(sponsor, true, true).stream().filter(RegressorCommand::isUltimateAbility).toList();
        CompoundTag data = ConstellationData.data(sponsor);
        data.putBoolean(ACTIVE, true);
        data.putUUID(TARGET, incarnation.getUUID());
        // The end is stored as an absolute game time, so tick can compare against it directly.
        data.putLong(END, sponsor.level().getGameTime() + DURATION);
        // The return point is saved before the teleport so restore can bring the Sponsor back
        // here.
        data.putString(DIMENSION, sponsor.level().dimension().location().toString());
        data.putDouble(X, sponsor.getX());
        data.putDouble(Y, sponsor.getY());
        data.putDouble(Z, sponsor.getZ());
        data.putString(ULTIMATE, grade >= 3 ? "*" : grade == 2 && !ultimates.isEmpty() ? ultimates.get(sponsor.getRandom().nextInt(ultimates.size())).toString() : "");
        ConstellationData.save(sponsor, data);
        // ADD_MULTIPLIED_TOTAL multiplies the final value by 1 plus the amount, so SHARE[grade] -
        // 1 leaves exactly the share. For grade 2 the amount is -0.6, and 100 max health becomes
        // 40.
        for (Holder<Attribute> attribute : SCALED)
            sponsor.getAttribute(attribute).addTransientModifier(new AttributeModifier(MODIFIER, SHARE[grade] - 1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        sponsor.setHealth(Math.min(sponsor.getHealth(), sponsor.getMaxHealth()));
        // Lands 1.5 blocks from the Incarnation on both horizontal axes, facing the Incarnation's
        // yaw with level pitch.
        sponsor.teleportTo(incarnation.serverLevel(), incarnation.getX() + 1.5D, incarnation.getY(), incarnation.getZ() + 1.5D, incarnation.getYRot(), 0F);
        sponsor.sendSystemMessage(Component.literal("You projected beside " + incarnation.getGameProfile().getName() + " at " + Math.round(SHARE[grade] * 100D)
                + "% of your strength for 3 minutes. Use /jeremistensura projection return to end it.").withStyle(ChatFormatting.AQUA));
        incarnation.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor) + " has projected beside you.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static int manifest(ServerPlayer sponsor, ServerPlayer incarnation) {
        if (!check(sponsor, incarnation)) return 0;
        if (!FeatureConfig.manifestationsEnabled()) return fail(sponsor, "Manifestations are disabled on this server.");
        int grade = RegressorCommand.constellationGrade(sponsor);
        // Grade 3, for example, needs 30,000 Probability.
        double cost = 10_000D * grade;
        // This check uses the raw cost. The later deduction goes through addProbability, which
        // scales the cost by the Story cost multiplier and caps it at the balance.
        if (ConstellationData.probability(sponsor) < cost) return fail(sponsor, "A manifestation costs " + Math.round(cost) + " Probability.");
        double share = SHARE[grade];
        // The grade is 1-based, while the NPC grade enum is indexed from 0. The vessel gets at
        // least 20 health and at least 2 attack, plus the share of the Sponsor's Spiritual Health,
        // and is passed DURATION.
        if (!ManifestationManager.spawnVessel(incarnation, "mass_production_maker", NpcConstellation.Grade.values()[grade - 1],
                Math.max(20D, sponsor.getMaxHealth() * share), TensuraStorages.getExistenceFrom(sponsor).getSpiritualHealth() * share,
                Math.max(2D, sponsor.getAttributeValue(Attributes.ATTACK_DAMAGE) * share), RegressorCommand.sponsorDisplay(sponsor) + "'s Projection",
                sponsor.getUUID(), DURATION)) return fail(sponsor, "The projection could not manifest there.");
        // Probability is charged only after the vessel has spawned.
        ConstellationData.addProbability(sponsor, -cost);
        sponsor.sendSystemMessage(Component.literal("Your projection manifested beside " + incarnation.getGameProfile().getName() + " for 3 minutes.").withStyle(ChatFormatting.AQUA));
        incarnation.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor) + " manifested a projection beside you.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static boolean isActive(ServerPlayer sponsor) {
        // True for either kind: the projection flag in the compound, or a vessel that
        // ManifestationManager holds bound to this Sponsor's UUID.
        return ConstellationData.data(sponsor).getBoolean(ACTIVE) || ManifestationManager.isBound(sponsor.getUUID());
    }

    public static int returnSafely(ServerPlayer sponsor) {
        if (!isActive(sponsor)) return fail(sponsor, "You have no active projection.");
        // When both kinds are active, both are ended. The method returns 1 even if only one kind
        // was active.
        if (ConstellationData.data(sponsor).getBoolean(ACTIVE)) restore(sponsor);
        if (ManifestationManager.release(sponsor.getUUID())) sponsor.sendSystemMessage(Component.literal("Your manifested projection dispersed.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /** Player tick hook: ends the projection when it expires, its Incarnation leaves or the feature is switched off. */
    public static void tick(ServerPlayer sponsor) {
        CompoundTag data = ConstellationData.data(sponsor);
        // An early exit on every player tick for Sponsors who are not projecting.
        if (!data.getBoolean(ACTIVE)) return;
        UUID target = data.hasUUID(TARGET) ? data.getUUID(TARGET) : null;
        // An offline Incarnation or a missing target ends the projection at once, and so does
        // switching off Player Constellations.
        if (!FeatureConfig.playerConstellationsEnabled() || sponsor.level().getGameTime() >= data.getLong(END)
                || target == null || sponsor.getServer().getPlayerList().getPlayer(target) == null) restore(sponsor);
    }

    private static void restore(ServerPlayer sponsor) {
        CompoundTag data = ConstellationData.data(sponsor);
        for (Holder<Attribute> attribute : SCALED) sponsor.getAttribute(attribute).removeModifier(MODIFIER);
        // An unparsable or unloaded dimension falls back to the overworld, at the saved
        // coordinates.
        ResourceLocation dimension = ResourceLocation.tryParse(data.getString(DIMENSION));
        ServerLevel level = dimension == null ? null : sponsor.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        sponsor.teleportTo(level == null ? sponsor.getServer().overworld() : level, data.getDouble(X), data.getDouble(Y), data.getDouble(Z), sponsor.getYRot(), sponsor.getXRot());
        // Clearing every projection key switches off the Ultimate restriction in allowed and the
        // checks in tick.
        for (String key : List.of(ACTIVE, TARGET, END, DIMENSION, X, Y, Z, ULTIMATE)) data.remove(key);
        ConstellationData.save(sponsor, data);
        sponsor.sendSystemMessage(Component.literal("Your projection ended; you returned safely.").withStyle(ChatFormatting.GRAY));
    }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
