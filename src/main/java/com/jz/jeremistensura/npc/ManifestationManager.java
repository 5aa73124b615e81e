/*
 * Manages two kinds of ConstellationManifestationEntity: vessels that follow a player and fight
 * whatever is targeting it, and externally spawned Constellation bosses that get a boss bar and
 * theme music. summon checks the grade row of REQUIREMENTS and calls spawnVessel, which records
 * the vessel in VESSELS under its controller; tick then drives each vessel until it expires or its
 * owner is gone, and release discards it. The followed entity, the expiry time and the damage live
 * in the vessel's persistent NBT, while VESSELS lives only in memory, so tick periodically
 * discards tagged entities that are not in the map. Boss state sits in BOSSES, keyed by entity
 * UUID, is created on demand and is dropped once the entity is dead.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Sponsor manifestations: summoning requirements, the vessels that walk beside their Incarnation (also used by player projections),
 * and the boss bar and music session of egg-spawned Constellation bosses. {@link #tick} runs on every server tick.
 */
public final class ManifestationManager {
    /**
     * Vessel NBT keys: the UUID of the entity it follows, the absolute game time it expires, and
     * the damage per hit.
     */
    private static final String FOLLOW = "JeremisManifestationFollow", UNTIL = "JeremisManifestationUntil", DAMAGE = "JeremisManifestationDamage";
    /**
     * At 20 ticks per second, SONG_TICKS of 3600 is the 180-second gap between replays for one
     * listener, and DURATION of 6000 is a summoned vessel's five minutes.
     */
    private static final long SONG_TICKS = 3600L, DURATION = 6000L; // the themes last 180 s
    // Per grade: Favor, Probability, completed Sponsor scenarios, HP, SHP, attack.
    private static final double[][] REQUIREMENTS = {{300, 10_000, 5, 2_000, 5_000, 100}, {600, 50_000, 10, 4_000, 7_500, 200}, {1_000, 250_000, 20, 10_000, 15_000, 500}};

    /**
     * listeners maps each player UUID to the game time their current play of the theme ends. theme
     * is null for Constellations without a track.
     */
    private record Boss(LivingEntity entity, ServerBossEvent bar, SoundEvent theme, Map<UUID, Long> listeners) {}

    /**
     * Keyed by the boss entity's UUID.
     */
    private static final Map<UUID, Boss> BOSSES = new ConcurrentHashMap<>();
    // Vessels by the player who controls them (the Incarnation for NPC Sponsors, the Sponsor for projections).
    private static final Map<UUID, ConstellationManifestationEntity> VESSELS = new ConcurrentHashMap<>();

    private ManifestationManager() {}

    public static boolean isManifestation(LivingEntity entity) {
        return entity instanceof ConstellationManifestationEntity;
    }

    // ---- NPC Sponsor manifestations

    private static List<String> missing(ServerPlayer player, NpcConstellation sponsor) {
        // The grade ordinal indexes REQUIREMENTS, so Grade's declaration order must match the row
        // order.
        int g = sponsor.grade().ordinal();
        double[] r = REQUIREMENTS[g];
        List<String> missing = new ArrayList<>();
        // Each unmet threshold adds one readable entry. For example, a Historical sponsor with 250
        // Favor but the rest met yields only "300 Favor".
        if (NpcSponsorManager.favor(player) < r[0]) missing.add(Math.round(r[0]) + " Favor");
        if (ConstellationData.probability(player) < r[1]) missing.add(Math.round(r[1]) + " Probability");
        if (NpcSponsorManager.completedScenarios(player) < r[2]) missing.add(Math.round(r[2]) + " completed Sponsor scenarios");
        // Narrative-grade sponsors also need one Narrative scenario; Myth-grade ones need one
        // Mythical scenario and 10,000,000 EP.
        if (g == 1 && NpcSponsorManager.completedScenarios(player, Scenario.Difficulty.NARRATIVE) < 1) missing.add("one Narrative scenario");
        if (g == 2 && NpcSponsorManager.completedScenarios(player, Scenario.Difficulty.MYTHICAL) < 1) missing.add("one Mythical scenario");
        if (g == 2 && TensuraStorages.getExistenceFrom(player).getEP() < 10_000_000D) missing.add("10,000,000 EP");
        return missing;
    }

    public static int status(ServerPlayer player) {
        Optional<NpcConstellation> sponsor = NpcSponsorManager.sponsor(player);
        if (sponsor.isEmpty()) return fail(player, "You have no NPC Sponsor.");
        ConstellationManifestationEntity vessel = VESSELS.get(player.getUUID());
        List<String> missing = missing(player, sponsor.get());
        // Remaining time is (UNTIL minus now) / 20 with integer division, so 6000 ticks left reads
        // "300s left". An active vessel is reported instead of the requirements.
        player.sendSystemMessage(Component.literal(sponsor.get().displayName() + " manifestation: " + (vessel != null ? "ACTIVE, "
                + (vessel.getPersistentData().getLong(UNTIL) - vessel.level().getGameTime()) / 20L + "s left" : missing.isEmpty() ? "ready to summon" : "needs " + String.join(", ", missing)))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static int summon(ServerPlayer player) {
        if (!PaidServiceManager.requireActive(player, "Manifestations")) return 0;
        if (!FeatureConfig.manifestationsEnabled()) return fail(player, "Manifestations are disabled on this server.");
        Optional<NpcConstellation> sponsor = NpcSponsorManager.sponsor(player);
        if (sponsor.isEmpty()) return fail(player, "You have no NPC Sponsor.");
        // Only one vessel per controller. This key is also used by projections, so an active
        // projection blocks a summon.
        if (VESSELS.containsKey(player.getUUID())) return fail(player, "Your Sponsor is already manifested.");
        List<String> missing = missing(player, sponsor.get());
        if (!missing.isEmpty()) return fail(player, "A manifestation requires " + String.join(", ", missing) + ".");
        NpcConstellation c = sponsor.get();
        double[] r = REQUIREMENTS[c.grade().ordinal()];
        // The Secretive Plotter uses a fixed 50,000 HP and 75,000 SHP instead of its grade row;
        // attack still comes from the row. All three are scaled by the story multiplier, so a Myth
        // row's attack of 500 at multiplier 1.5 becomes 750 per hit.
        boolean plotter = c == NpcConstellation.SECRETIVE_PLOTTER;
        double stats = StoryEffectManager.summonStatMultiplier(player);
        if (!spawnVessel(player, c.id(), c.grade(), (plotter ? 50_000D : r[3]) * stats, (plotter ? 75_000D : r[4]) * stats, r[5] * stats,
                c.grade().display() + ": " + c.displayName(), player.getUUID(), DURATION))
            return fail(player, "Your Sponsor could not manifest here.");
        // Probability is spent only after the vessel spawned; missing has already checked that the
        // player holds at least r[1].
        ConstellationData.addProbability(player, -r[1]);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SPONSOR_SUMMONED, player).text("sponsor", c.id()).build());
        player.sendSystemMessage(Component.literal(c.displayName() + " has manifested beside you.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static int dismiss(ServerPlayer player) {
        // release both removes the map entry and discards the entity.
        if (!release(player.getUUID())) return fail(player, "No manifestation of yours is active.");
        player.sendSystemMessage(Component.literal("The manifestation returned to the stars.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    // ---- vessels

    /** Spawns a manifestation beside {@code beside} that follows and defends it for {@code ticks}; it is controlled (and dismissed) by {@code controller}. */
    public static boolean spawnVessel(ServerPlayer beside, String constellationId, NpcConstellation.Grade grade, double hp, double shp, double attack,
                                           String name, UUID controller, long ticks) {
        ServerLevel level = beside.serverLevel();
        // create can return null, and then nothing is registered.
        ConstellationManifestationEntity vessel = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level);
        if (vessel == null) return false;
        vessel.setConstellationId(constellationId);
        // Appears 2 blocks to the +X and +Z of the player.
        vessel.moveTo(beside.getX() + 2D, beside.getY(), beside.getZ() + 2D, beside.getYRot(), 0F);
        vessel.setPlayerCreated(true);
        vessel.setCustomName(Component.literal(name).withStyle(grade == NpcConstellation.Grade.MYTH ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
        vessel.setCustomNameVisible(true);
        // Both base values are set before setHealth, so the vessel starts at its new maximum.
        base(vessel, Attributes.MAX_HEALTH, hp);
        base(vessel, TensuraAttributes.MAX_SPIRITUAL_HEALTH, shp);
        vessel.setHealth(vessel.getMaxHealth());
        vessel.getPersistentData().putUUID(FOLLOW, beside.getUUID());
        // The expiry is stored as an absolute game time, which drive compares against.
        vessel.getPersistentData().putLong(UNTIL, level.getGameTime() + ticks);
        vessel.getPersistentData().putDouble(DAMAGE, attack);
        // If the level refuses the entity, it is not registered and false is returned.
        if (!level.addFreshEntity(vessel)) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(vessel);
        existence.setSpiritualHealth(shp);
        // The vessel drops no EP when it dies.
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        ConstellationDefenseHelper.applyGradeSpiritualDefense(vessel, grade);
        // Registering under the controller is what lets drive, release and isBound find the
        // vessel.
        VESSELS.put(controller, vessel);
        return true;
    }

    /**
     * Assumes the entity has the attribute; getAttribute's result is used directly.
     */
    private static void base(LivingEntity entity, Holder<Attribute> attribute, double value) { entity.getAttribute(attribute).setBaseValue(value); }

    public static boolean isBound(UUID controller) { return VESSELS.containsKey(controller); }

    /** Removes the controller's vessel; false when there is none. */
    public static boolean release(UUID controller) {
        // The entry is removed before the entity is discarded, so a second release for the same
        // controller returns false.
        ConstellationManifestationEntity vessel = VESSELS.remove(controller);
        if (vessel == null) return false;
        vessel.discard();
        return true;
    }

    // Ordinary navigation only: the vessel walks to its Incarnation and strikes whatever is hunting it; it never teleports.
    private static void drive(UUID controller, ConstellationManifestationEntity vessel) {
        long now = vessel.level().getGameTime();
        // The lookup runs in the vessel's own level, so an owner in another dimension is not found
        // and the vessel fades.
        Entity follow = ((ServerLevel) vessel.level()).getEntity(vessel.getPersistentData().getUUID(FOLLOW));
        // A dead vessel, reaching UNTIL, or a missing or dead owner all end the manifestation.
        if (!vessel.isAlive() || now >= vessel.getPersistentData().getLong(UNTIL) || !(follow instanceof LivingEntity owner) || !owner.isAlive()) {
            ServerPlayer player = vessel.getServer().getPlayerList().getPlayer(controller);
            // The fade message goes only to a controller who is online.
            if (release(controller) && player != null) player.sendSystemMessage(Component.literal("Your manifestation has faded.").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Keeps a live current target that is not the owner. Otherwise it takes the first live mob
        // within 16 blocks of the owner's bounding box that is targeting the owner.
        LivingEntity foe = vessel.getTarget() != null && vessel.getTarget().isAlive() && vessel.getTarget() != owner ? vessel.getTarget()
                : vessel.level().getEntitiesOfClass(Mob.class, owner.getBoundingBox().inflate(16D), m -> m.getTarget() == owner && m != vessel && m.isAlive()).stream().findFirst().orElse(null);
        vessel.setTarget(foe);
        if (foe == null) {
            // 36 is 6 squared: with no foe, the vessel walks back once it is more than 6 blocks
            // from its owner.
            if (vessel.distanceToSqr(owner) > 36D) vessel.getNavigation().moveTo(owner, 1.0D);
        } else if (vessel.distanceToSqr(foe) > 20.25D) vessel.getNavigation().moveTo(foe, 1.25D);
        else if (vessel.tickCount % 20 == 0) ConstellationDamageHelper.deal(vessel, foe, (float) vessel.getPersistentData().getDouble(DAMAGE), false);
    }

    // ---- external Constellation bosses

    private static Boss boss(LivingEntity entity, NpcConstellation constellation) {
        // Only four Constellations have a theme; the rest get an empty string, which becomes a
        // null sound.
        String theme = switch (constellation) {
            case LIGHTNING_THRONE -> "the_sky_kneels";
            case MOST_ANCIENT_LIBERATOR -> "heaven_cannot_chain_me";
            case WITCH_WHO_CONSUMED_HALF_THE_WORLD -> "final_night_vault";
            case SECRETIVE_PLOTTER -> "final_record";
            default -> "";
        };
        // Myth-grade bosses get a yellow bar, all others purple, with 10 notches.
        ServerBossEvent bar = new ServerBossEvent(Component.literal(constellation.grade().display() + ": " + constellation.displayName()),
                constellation.grade() == NpcConstellation.Grade.MYTH ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
        // The sound id is jeremis_tensura:music_disc.<theme>, and listeners start out empty.
        return new Boss(entity, bar, theme.isEmpty() ? null : SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "music_disc." + theme)), new HashMap<>());
    }

    public static void prepareExternalConstellation(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        // Replaces any earlier boss state for the same entity.
        BOSSES.put(entity.getUUID(), boss(entity, constellation));
    }

    /** Boss bar for players within 50 blocks; the theme plays to a listener and repeats only if they are still close when it ends. */
    public static void tickExternalConstellationPresentation(ConstellationManifestationEntity entity, String constellationId) {
        // Creates the state on demand when prepareExternalConstellation was not called. An
        // unrecognised id falls back to the Secretive Plotter's bar and theme.
        Boss boss = BOSSES.computeIfAbsent(entity.getUUID(), id -> boss(entity, NpcConstellation.byIdOrName(constellationId).orElse(NpcConstellation.SECRETIVE_PLOTTER)));
        // Clamped at zero so a negative health ratio never reaches the bar.
        boss.bar().setProgress(Math.max(0F, entity.getHealth() / entity.getMaxHealth()));
        long now = entity.level().getGameTime();
        for (ServerPlayer player : ((ServerLevel) entity.level()).players()) {
            // 2500 is 50 squared.
            boolean near = player.distanceToSqr(entity) <= 2500D;
            if (near) boss.bar().addPlayer(player); else boss.bar().removePlayer(player);
            Long end = boss.listeners().get(player.getUUID());
            // A player who walks away and returns before their recorded end does not restart the
            // theme; once the end has passed, it plays again only if they are near.
            if (near && boss.theme() != null && (end == null || now >= end)) {
                player.playNotifySound(boss.theme(), SoundSource.RECORDS, 1F, 1F);
                boss.listeners().put(player.getUUID(), now + SONG_TICKS);
            }
        }
    }

    /** Server tick hook: drives vessels and releases the boss bar and music session of a boss the moment it is dead. */
    public static void tick(MinecraftServer server) {
        // ConcurrentHashMap's forEach tolerates drive removing entries through release during the
        // walk.
        VESSELS.forEach(ManifestationManager::drive);
        // Vessels left over from an earlier server session have no controller any more.
        if (server.getTickCount() % 200 == 0) for (ServerLevel level : server.getAllLevels())
            for (Entity entity : level.getAllEntities())
                if (entity.getPersistentData().contains(FOLLOW) && !VESSELS.containsValue(entity)) entity.discard();
        // The bar's players are cleared before the entry is dropped, so no player keeps a stale
        // bar.
        BOSSES.values().removeIf(boss -> {
            if (boss.entity().isAlive()) return false;
            boss.bar().removeAllPlayers();
            return true;
        });
    }

    /**
     * Returns 0 so command handlers can pass it on as a failed result.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
