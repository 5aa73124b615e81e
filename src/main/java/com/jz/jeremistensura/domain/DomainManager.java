/*
 * Keeps every open Domain and every pending opening in static maps keyed by entity UUID, plus a
 * list of running Domain Clashes, and drives them from a server-tick listener. A Domain Skill
 * calls onDomainPressed when pressed, holdDomain on each held tick until it reaches CHARGE_TICKS
 * and opens, and releaseDomain on release. Skills that run their own Domain use
 * beginExternalDomain and endExternalDomain instead. Each second an open Domain either heals its
 * caster (Empty) or applies its effect to those inside, and at its end tick it closes with Domain
 * Burnout. Persistent progress lives in the player's PlayerPersisted/JeremisDomain compound, and
 * checkUnlocks teaches the Domain Skills from it.
 */
package com.jz.jeremistensura.domain;

import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.util.ConstellationDamageHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Learnable Domains: Cursed Energy, unlocks, opening (press-hold), refinement, effects, burnout and Domain Clashes. */
public final class DomainManager {
    /**
     * Each constant's energy ties it to a Cursed Energy Type. The two constants built with a null
     * energy are never returned by advancedType and fall to pulse's empty default branch.
     */
    public enum DomainType {
        // matching Cursed Energy (whose Domain it is) or a display name (granted by another Skill), radius, duration seconds, MP cost
        EMPTY(CursedEnergyType.NEUTRAL, 16, 30, 50_000),
        CINDER_CATHEDRAL(CursedEnergyType.BLAZING, 20, 40, 150_000),
        COURT_OF_ENDLESS_SHADOWS(CursedEnergyType.UMBRAL, 20, 40, 150_000),
        THRONE_OF_THE_TEMPEST(CursedEnergyType.STORM, 20, 40, 150_000),
        BLOOD_MOON_CRUCIBLE(CursedEnergyType.CRIMSON, 20, 40, 150_000),
        PALACE_OF_BROKEN_MIRRORS(CursedEnergyType.REFLECTIVE, 20, 40, 150_000),
        GRAVE_OF_FALLING_STARS(CursedEnergyType.GRAVITATIONAL, 20, 40, 150_000),
        MAUSOLEUM_OF_SILENT_SOULS(CursedEnergyType.SPIRITUAL, 20, 40, 150_000),
        MARIANA_DESCENT("Mariana Descent", null, 24, 40, 200_000),
        RESTLESS_GAMBLER("Idle Death Gamble", null, 25, 30, 0);

        final String display;
        final CursedEnergyType energy;
        final int radius, seconds;
        final double cost;
        /**
         * Takes the display name from the Cursed Energy's domainName.
         */
        DomainType(CursedEnergyType energy, int radius, int seconds, double cost) { this(energy.domainName(), energy, radius, seconds, cost); }
        DomainType(String display, CursedEnergyType energy, int radius, int seconds, double cost) {
            this.display = display; this.energy = energy; this.radius = radius; this.seconds = seconds; this.cost = cost;
        }
    }

    private static final String KEY = "JeremisDomain";
    /**
     * Indexed by refinement(), from 0 to 3.
     */
    private static final String[] REFINEMENT = {"Incomplete", "Stable", "Refined", "Perfect"};
    /**
     * Requirements for the advanced Domain, checked in checkUnlocks against max EP and max
     * Spiritual Health.
     */
    private static final double ADVANCED_EP = 1_000_000, ADVANCED_SHP = 5_000;
    /**
     * TRAINING_SECONDS is in seconds: 600 seconds is 12,000 ticks of Empty Domain training. The
     * other two are in ticks: charging takes 20 held ticks (one second) and Burnout lasts 1,200
     * ticks (one minute).
     */
    private static final int TRAINING_SECONDS = 600, CHARGE_TICKS = 20, BURNOUT_TICKS = 1200;
    private static final ResourceLocation KNOCKBACK = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "empty_domain_knockback");

    /**
     * A snapshot taken at the press; hp and shp let a clash put the first opener back where it
     * stood.
     */
    private record Opening(DomainType type, long start, float hp, double shp) {}
    /**
     * The center is fixed where the caster stood on opening, so the Domain does not follow a
     * moving caster. inside collects the UUIDs of players ever found within it.
     */
    private static final class Active {
        final LivingEntity caster; final DomainType type; final Vec3 center; final double radius, power; final long endsAt; final Set<UUID> inside = new HashSet<>();
        Active(LivingEntity caster, DomainType type, double radius, double power, long endsAt) {
            this.caster = caster; this.type = type; this.center = caster.position(); this.radius = radius; this.power = power; this.endsAt = endsAt;
        }
    }
    private static final class Clash {
        final ServerPlayer first, second; final Opening firstOpening, secondOpening; final long lockUntil, contestUntil; int firstHits, secondHits;
        Clash(ServerPlayer first, ServerPlayer second, Opening a, Opening b, long now) {
            this.first = first; this.second = second; this.firstOpening = a; this.secondOpening = b;
            // Both bounds are absolute game times. Starting at tick 1,000 with a 5-second lock and
            // a 10-second contest, lockUntil is 1,100 and contestUntil is 1,300.
            this.lockUntil = now + DomainConfig.clashLockSeconds() * 20L; this.contestUntil = lockUntil + DomainConfig.clashContestSeconds() * 20L;
        }
    }

    /**
     * These three collections exist only in memory, so Domains, openings and clashes do not
     * survive a server restart.
     */
    private static final Map<UUID, Opening> OPENING = new HashMap<>();
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();
    private static final List<Clash> CLASHES = new ArrayList<>();
    private static boolean initialized;

    private DomainManager() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        // A player in a clash cannot activate any Skill until the clash ends.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> entity instanceof ServerPlayer p && isInClash(p) ? EventResult.interruptFalse() : EventResult.pass());
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, DomainManager::onDamage);
        // A kill counts for Stories only when the killer's own Domain is open and the victim died
        // within its radius.
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> {
            if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
            Active active = ACTIVE.get(killer.getUUID());
            if (active != null && event.getEntity().position().distanceToSqr(active.center) <= active.radius * active.radius)
                StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.ENTITY_KILLED_IN_DOMAIN, killer).target(event.getEntity()).text("domain", active.type.display).build());
        });
    }

    // ---- queries

    /** The player's persistent Cursed Energy Type, rolled once on first use. */
    public static CursedEnergyType cursedEnergyType(ServerPlayer player) {
        CompoundTag data = data(player);
        // An empty or unknown stored name parses to nothing, so a fresh player rolls a type here.
        CursedEnergyType type = CursedEnergyType.parse(data.getString("Type")).orElse(null);
        if (type != null) return type;
        // The roll is uniform over all types, Neutral included. It is saved at once so later calls
        // return the same type.
        type = CursedEnergyType.values()[player.getRandom().nextInt(CursedEnergyType.values().length)];
        data.putString("Type", type.name());
        save(player, data);
        return type;
    }

    /** The advanced Domain of the entity's Cursed Energy; Neutral (and non-players) only have Empty Domain. */
    public static DomainType advancedType(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return DomainType.EMPTY;
        CursedEnergyType energy = cursedEnergyType(player);
        // Neutral matches EMPTY, the first constant, so a Neutral player also gets EMPTY here.
        for (DomainType type : DomainType.values()) if (type.energy == energy) return type;
        return DomainType.EMPTY;
    }

    public static boolean isDomainActive(LivingEntity owner, DomainType type) {
        Active active = ACTIVE.get(owner.getUUID());
        return active != null && active.type == type;
    }

    public static boolean isInClash(ServerPlayer player) {
        // A linear scan over every running clash.
        return CLASHES.stream().anyMatch(c -> c.first.getUUID().equals(player.getUUID()) || c.second.getUUID().equals(player.getUUID()));
    }

    // ---- commands and menu

    public static int status(ServerPlayer player) {
        CompoundTag data = data(player);
        // Refreshes the S-grade list in this copy of the data so the count shown is current.
        recordScenarios(player, data);
        DomainType advanced = advancedType(player);
        say(player, "[Domain] Cursed Energy: " + cursedEnergyType(player).display() + " • advanced Domain: " + (advanced == DomainType.EMPTY ? "none" : advanced.display), ChatFormatting.DARK_PURPLE);
        say(player, "Empty Domain: " + (has(player, ModSkills.EMPTY_DOMAIN.get()) ? "learned, " + refinementName(data, DomainType.EMPTY)
                : "EP " + fmt(EnergyHelper.getMaxEP(player)) + "/" + fmt(DomainConfig.emptyUnlockEp()) + ", S-grade scenarios " + data.getList("SScenarios", Tag.TAG_STRING).size() + "/" + DomainConfig.requiredSScenarios()), ChatFormatting.GRAY);
        // This line appears only for a non-Neutral energy. Training is shown in whole minutes, for
        // example 6,000 recorded ticks / 1,200 = 5.
        if (advanced != DomainType.EMPTY) say(player, advanced.display + ": " + (has(player, ModSkills.ADVANCED_DOMAINS.get()) ? "learned, " + refinementName(data, advanced)
                : "needs Empty Domain mastery, " + fmt(ADVANCED_EP) + " EP, " + TRAINING_SECONDS / 60 + " min Domain Training (" + data.getInt("TrainingTicks") / 1200 + "), "
                + fmt(ADVANCED_SHP) + " max SHP, surviving another Domain (" + (data.getBoolean("SurvivedOther") ? "done" : "not yet") + ")"), ChatFormatting.GRAY);
        Active active = ACTIVE.get(player.getUUID());
        // Remaining seconds are the end tick minus the caster's current game time, divided by 20.
        say(player, active == null ? "No Domain is active." : "Active: " + active.type.display + " (" + (active.endsAt - player.level().getGameTime()) / 20 + " s left)", ChatFormatting.AQUA);
        return 1;
    }

    public static int dismiss(ServerPlayer player) {
        Active active = ACTIVE.get(player.getUUID());
        if (active == null) { say(player, "You have no active Domain.", ChatFormatting.RED); return 0; }
        // Idle Death Gamble's Skill-side Domain is closed first; then the shared close applies
        // Burnout as it does for any Domain.
        if (active.type == DomainType.RESTLESS_GAMBLER) RestlessGamblerSkill.closeUnifiedDomain(player);
        close(active, "dismissed");
        return 1;
    }

    /** Runs every automatic Domain unlock check for the player now. */
    public static int adminRecheck(ServerPlayer player) {
        checkUnlocks(player);
        say(player, "Domain unlocks were rechecked.", ChatFormatting.GRAY);
        return 1;
    }

    // ---- skill hooks

    /** Keeps a Domain Skill only where it belongs: an advanced Domain needs a non-Neutral Cursed Energy. */
    public static void validateLearnedDomain(ManasSkillInstance instance, LivingEntity entity, DomainType type) {
        // Acts only on the advanced Domains Skill, and only when the resolved type is EMPTY, which
        // advancedType returns for Neutral energy and for non-players.
        if (!(entity instanceof ServerPlayer player) || !ModSkills.ADVANCED_DOMAINS.getId().equals(instance.getSkillId()) || type != DomainType.EMPTY) return;
        say(player, "Neutral Cursed Energy cannot hold an advanced Domain.", ChatFormatting.RED);
        // The skill is forgotten later as a server task, not inside this call.
        player.getServer().execute(() -> SkillAPI.getSkillsFrom(player).forgetSkill(instance.getSkillId()));
    }

    /** Begins opening (a Domain Clash when another player began within the window and range); holding completes it. */
    public static void onDomainPressed(LivingEntity entity, DomainType type) {
        // A blocked press stores no Opening, so the hold ticks that follow find nothing and return
        // false.
        String blocked = blocked(entity);
        if (blocked != null) { say(entity, blocked, ChatFormatting.RED); return; }
        long now = entity.level().getGameTime();
        Opening mine = new Opening(type, now, entity.getHealth(), TensuraStorages.getExistenceFrom(entity).getSpiritualHealth());
        if (entity instanceof ServerPlayer player) {
            double range = DomainConfig.clashRange();
            for (ServerPlayer other : player.getServer().getPlayerList().getPlayers()) {
                Opening theirs = OPENING.get(other.getUUID());
                // A rival qualifies only if its opening started within clashWindowSeconds, it is
                // another player in the same level within clashRange, and it is not already
                // clashing. The first rival that matches wins.
                if (other == player || theirs == null || now - theirs.start > DomainConfig.clashWindowSeconds() * 20L || other.level() != player.level()
                        || other.distanceToSqr(player) > range * range || isInClash(other)) continue;
                // Neither side keeps an Opening: the rival's is removed here and the presser's is
                // never stored. Both holds therefore stop, and tickClash opens the winner's Domain
                // instead.
                OPENING.remove(other.getUUID());
                // The earlier opener is stored as first.
                CLASHES.add(new Clash(other, player, theirs, mine, now));
                for (ServerPlayer p : List.of(player, other)) say(p, "DOMAIN CLASH! Both Domains are suspended. After the lock, land the most melee hits.", ChatFormatting.DARK_RED);
                // The first opener goes back to the HP and SHP it had when it began (the second began just now).
                other.setHealth(theirs.hp);
                IExistence existence = TensuraStorages.getExistenceFrom(other);
                existence.setSpiritualHealth(theirs.shp);
                existence.markDirty();
                return;
            }
        }
        // A new press replaces any earlier Opening of this entity.
        OPENING.put(entity.getUUID(), mine);
        say(entity, "Opening " + type.display + "... keep holding.", ChatFormatting.DARK_PURPLE);
    }

    public static boolean holdDomain(ManasSkillInstance instance, LivingEntity entity, DomainType type, int heldTicks) {
        Opening opening = OPENING.get(entity.getUUID());
        // A hold with no Opening of the same type ends the hold at once.
        if (opening == null || opening.type != type) return false;
        // Returning true keeps the hold going; at heldTicks 20 the Domain opens.
        if (heldTicks < CHARGE_TICKS) return true;
        // The Opening is removed before open, so an opening that fails for lack of Magicules does
        // not stay pending.
        OPENING.remove(entity.getUUID());
        open(entity, type, instance);
        return false;
    }

    public static void releaseDomain(LivingEntity entity, DomainType type, int heldTicks) {
        // Any pending Opening is dropped on release, even one of another type; only a matching one
        // gets the message.
        Opening opening = OPENING.remove(entity.getUUID());
        if (opening != null && opening.type == type) say(entity, type.display + " opening cancelled.", ChatFormatting.GRAY);
    }

    /** A Domain another Skill runs itself (Idle Death Gamble): registered here for clashes, burnout and survival; false if it may not open. */
    public static boolean beginExternalDomain(LivingEntity entity, DomainType type) {
        String blocked = blocked(entity);
        if (blocked != null) { say(entity, blocked, ChatFormatting.RED); return false; }
        // Non-players get false after the blocked checks, without a message.
        if (!(entity instanceof ServerPlayer player)) return false;
        boolean ex = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.getId()).isPresent();
        // When the player owns the JACKPOT_FEVER_LORD_OF_FORTUNE Skill, the Domain lasts 45
        // seconds at radius 35. Otherwise it lasts the type's seconds (30 for Idle Death Gamble)
        // at radius 25. No Magicules are charged here and refinement does not apply.
        long endsAt = player.level().getGameTime() + (ex ? 45 : type.seconds) * 20L;
        RestlessGamblerSkill.prepareUnifiedDomain(player);
        Active active = new Active(player, type, ex ? 35 : 25, 1, endsAt);
        // Registering in ACTIVE means blocked() refuses a second Domain, and tick() closes this
        // one at endsAt with Burnout.
        ACTIVE.put(player.getUUID(), active);
        RestlessGamblerSkill.openUnifiedDomain(player, active.radius, endsAt, ex);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.DOMAIN_OPENED, player).text("domain", type.display).build());
        return true;
    }

    public static void endExternalDomain(LivingEntity entity, DomainType type) {
        Active active = ACTIVE.get(entity.getUUID());
        // A null reason still applies Burnout and survivor credit, but sends no chat message.
        if (active != null && active.type == type) close(active, null);
    }

    /** The advanced Domain's technique: a full-power burst of its Domain effect inside the active Domain. */
    public static void useAdvancedTechnique(LivingEntity entity) {
        Active active = ACTIVE.get(entity.getUUID());
        // Empty Domain and the Domains without a Cursed Energy have no technique.
        if (active == null || active.type == DomainType.EMPTY || active.type.energy == null) { say(entity, "Open your advanced Domain first.", ChatFormatting.RED); return; }
        CompoundTag tag = entity.getPersistentData();
        long now = entity.level().getGameTime();
        // The 600-tick (30-second) cooldown is kept in the entity's own persistent data, outside
        // the Domain compound.
        if (tag.getLong("JeremisDomainTechniqueReady") > now) { say(entity, "The technique is recovering.", ChatFormatting.RED); return; }
        tag.putLong("JeremisDomainTechniqueReady", now + 600);
        for (LivingEntity target : inside(active)) {
            // Each target takes a pulse at triple power plus 30 × power magic damage. At power 1.5
            // that is pulse power 4.5 and 45 damage before Story reductions.
            pulse(active, target, active.power * 3);
            target.hurt(entity.damageSources().magic(), rival(target, 30 * active.power));
        }
        say(entity, active.type.display + ": the Domain's technique strikes everything inside.", ChatFormatting.DARK_PURPLE);
    }

    // ---- opening, ticking, closing

    private static String blocked(LivingEntity entity) {
        // The first failing condition is reported; null means the Domain may open.
        if (!FeatureConfig.domainsEnabled()) return "Domains are disabled by server config.";
        if (ACTIVE.containsKey(entity.getUUID())) return "A Domain of yours is already active.";
        if (entity.hasEffect(ModEffects.DOMAIN_BURNOUT)) return "Domain Burnout: you cannot open a Domain yet.";
        if (entity instanceof ServerPlayer p && isInClash(p)) return "You are in a Domain Clash.";
        return null;
    }

    private static void open(LivingEntity entity, DomainType type, ManasSkillInstance instance) {
        // The Cursed Energy is rolled (and saved) before the data is read, so saving the data below keeps it.
        boolean neutral = entity instanceof ServerPlayer p && cursedEnergyType(p) == CursedEnergyType.NEUTRAL;
        // Non-players work on a throwaway compound, so their refinement is always 0 and nothing is
        // saved.
        CompoundTag data = entity instanceof ServerPlayer p ? data(p) : new CompoundTag();
        int level = refinement(data, type);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Each refinement level cuts the cost by 10%. At level 2, 150,000 × 0.8 = 120,000
        // Magicules.
        double cost = type.cost * (1 - 0.1 * level);
        if (existence.getMagicule() < cost) { say(entity, "Not enough Magicules to open " + type.display + " (" + fmt(cost) + ").", ChatFormatting.RED); return; }
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        // Level 2 gives radius 20 × 1.3 = 26, power 1.5 and (long)(40 × 1.5) = 60 seconds, stored
        // as the end tick now + 1,200.
        Active active = new Active(entity, type, type.radius * (1 + 0.15 * level), 1 + 0.25 * level, entity.level().getGameTime() + (long) (type.seconds * (1 + 0.25 * level)) * 20);
        ACTIVE.put(entity.getUUID(), active);
        // Gives Empty Domain's caster full knockback resistance; close removes it under the same
        // id.
        if (type == DomainType.EMPTY) entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE).addTransientModifier(new AttributeModifier(KNOCKBACK, 1, AttributeModifier.Operation.ADD_VALUE));
        if (entity instanceof ServerPlayer player) {
            boolean neutralEmpty = type == DomainType.EMPTY && neutral;
            // A Neutral caster's Empty Domain counts twice, so three openings already reach Stable
            // (6 uses).
            data.putInt("Uses_" + type.name(), data.getInt("Uses_" + type.name()) + (neutralEmpty ? 2 : 1));
            save(player, data);
            // Refinement is read again after the new use is counted. At Perfect, every opening of
            // a Domain with a Cursed Energy, Empty included, adds a mastery point until the skill
            // is mastered.
            if (type.energy != null && refinement(data, type) == 3 && !instance.isMastered(player)) instance.addMasteryPoint(player);
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.DOMAIN_OPENED, player).text("domain", type.display).build());
        }
        // The announced grade is the one from before this use was counted.
        say(entity, "Domain Expansion: " + type.display + " (" + REFINEMENT[level] + ").", ChatFormatting.DARK_PURPLE);
    }

    private static void tick(MinecraftServer server) {
        // Iterates over a copy because close removes entries from ACTIVE.
        for (Active active : List.copyOf(ACTIVE.values())) {
            LivingEntity caster = active.caster;
            long now = caster.level().getGameTime();
            // A dead caster or a reached end tick closes the Domain, with Burnout, before any
            // effect runs.
            if (!caster.isAlive() || now >= active.endsAt) { close(active, "ended"); continue; }
            // Effects run on game times divisible by 20, which is about once a second.
            if (now % 20 != 0) continue;
            track(active);
            if (active.type == DomainType.EMPTY) {
                // Empty Domain restores 5% × power of max health and passes 5% × power of max
                // Spiritual Health to healSpiritualHealth. For a player it also adds 20 training
                // ticks, the same ticks that checkUnlocks compares against 12,000.
                caster.heal(caster.getMaxHealth() * 0.05F * (float) active.power);
                JeremisTensuraEvents.healSpiritualHealth(caster, caster.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.05 * active.power);
                if (caster instanceof ServerPlayer p) { CompoundTag data = data(p); data.putInt("TrainingTicks", data.getInt("TrainingTicks") + 20); save(p, data); }
            } else for (LivingEntity target : inside(active)) pulse(active, target, active.power);
        }
        // Copied because tickClash removes finished clashes.
        for (Clash clash : List.copyOf(CLASHES)) tickClash(clash);
        // Unlocks are rechecked for every online player every 100 server ticks.
        if (server.getTickCount() % 100 == 0) for (ServerPlayer player : server.getPlayerList().getPlayers()) checkUnlocks(player);
    }

    /** Remembers every player standing inside someone else's Domain, for the "survived another Domain" requirement. */
    private static void track(Active active) {
        // Only players are remembered, and the set only grows until the Domain closes.
        for (LivingEntity target : inside(active)) if (target instanceof ServerPlayer) active.inside.add(target.getUUID());
    }

    /** The advanced Domains' interior effect on one target (Mariana Descent's and Idle Death Gamble's are run by their Skills). */
    private static void pulse(Active active, LivingEntity target, double power) {
        LivingEntity caster = active.caster;
        // The amplifier is power truncated and capped at 4, so power 1.5 gives 1 and power 6 gives
        // 4.
        int amp = (int) Math.min(4, power);
        switch (active.type) {
            case CINDER_CATHEDRAL -> { target.igniteForSeconds(4F); target.hurt(caster.damageSources().magic(), rival(target, 6 * power)); }
            case COURT_OF_ENDLESS_SHADOWS -> { effect(target, MobEffects.BLINDNESS, amp); effect(target, MobEffects.WEAKNESS, amp); }
            case THRONE_OF_THE_TEMPEST -> { target.hurt(caster.damageSources().magic(), rival(target, 8 * power)); effect(target, MobEffects.MOVEMENT_SLOWDOWN, amp); }
            case BLOOD_MOON_CRUCIBLE -> { effect(target, MobEffects.WITHER, amp); caster.heal((float) (2 * power)); }
            // The caster gains Resistance once per target in each pulse.
            case PALACE_OF_BROKEN_MIRRORS -> { effect(target, MobEffects.GLOWING, 0); effect(target, MobEffects.WEAKNESS, amp + 1); effect(caster, MobEffects.DAMAGE_RESISTANCE, 1); }
            case GRAVE_OF_FALLING_STARS -> { effect(target, MobEffects.MOVEMENT_SLOWDOWN, amp + 2); effect(target, MobEffects.DIG_SLOWDOWN, amp); target.hurt(caster.damageSources().magic(), rival(target, 4 * power)); }
            case MAUSOLEUM_OF_SILENT_SOULS -> {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                // Drains 3% × power of the target's max Spiritual Health, never going below 0.
                existence.setSpiritualHealth(Math.max(0, existence.getSpiritualHealth() - rival(target, target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.03 * power)));
                existence.markDirty();
            }
            default -> { }
        }
    }

    /** Damage from a rival's Domain: a player's Stories may lessen it (domain_barrier_damage_reduction). */
    private static float rival(LivingEntity target, double amount) {
        // Non-players take the full amount.
        return (float) (target instanceof ServerPlayer player ? amount * StoryEffectManager.domainBarrierDamageMultiplier(player) : amount);
    }

    private static void close(Active active, String reason) {
        // Removed first, so tick no longer sees this Domain and the caster may open another once
        // Burnout ends.
        ACTIVE.remove(active.caster.getUUID());
        LivingEntity caster = active.caster;
        if (active.type == DomainType.EMPTY) caster.getAttribute(Attributes.KNOCKBACK_RESISTANCE).removeModifier(KNOCKBACK);
        caster.addEffect(new MobEffectInstance(ModEffects.DOMAIN_BURNOUT, BURNOUT_TICKS, 0));
        // Every remembered player who is still online, alive and not the caster is marked as
        // having survived another Domain.
        if (caster.getServer() != null) for (UUID id : active.inside) {
            ServerPlayer survivor = caster.getServer().getPlayerList().getPlayer(id);
            if (survivor != null && survivor != caster && survivor.isAlive()) { CompoundTag data = data(survivor); data.putBoolean("SurvivedOther", true); save(survivor, data); }
        }
        if (reason != null) say(caster, active.type.display + " " + reason + ". Domain Burnout sets in.", ChatFormatting.GRAY);
    }

    private static List<LivingEntity> inside(Active active) {
        // The box around the center narrows the search; the distance test then makes the area a
        // sphere.
        return active.caster.level().getEntitiesOfClass(LivingEntity.class, new AABB(active.center, active.center).inflate(active.radius),
                e -> e != active.caster && e.isAlive() && e.position().distanceToSqr(active.center) <= active.radius * active.radius);
    }

    // ---- clashes

    private static void tickClash(Clash clash) {
        long now = clash.first.level().getGameTime();
        // A death on either side ends the clash with no result and opens no Domain.
        if (!clash.first.isAlive() || !clash.second.isAlive()) { CLASHES.remove(clash); return; }
        if (now < clash.contestUntil) {
            // The contest announcement fires only on the exact tick the lock ends.
            if (now == clash.lockUntil) for (ServerPlayer p : List.of(clash.first, clash.second)) say(p, "Contest! " + DomainConfig.clashContestSeconds() + " seconds of melee.", ChatFormatting.GOLD);
            return;
        }
        CLASHES.remove(clash);
        // A tie, zero to zero included, opens neither Domain.
        if (clash.firstHits == clash.secondHits) {
            for (ServerPlayer p : List.of(clash.first, clash.second)) say(p, "The Domain Clash ends in a draw (" + clash.firstHits + " hits each). Neither Domain opens.", ChatFormatting.GRAY);
            return;
        }
        boolean firstWins = clash.firstHits > clash.secondHits;
        ServerPlayer winner = firstWins ? clash.first : clash.second, loser = firstWins ? clash.second : clash.first;
        Opening won = firstWins ? clash.firstOpening : clash.secondOpening;
        say(winner, "You won the Domain Clash (" + Math.max(clash.firstHits, clash.secondHits) + " to " + Math.min(clash.firstHits, clash.secondHits) + ").", ChatFormatting.GOLD);
        say(loser, "You lost the Domain Clash.", ChatFormatting.RED);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.DOMAIN_CLASH_WON, winner).target(loser).build());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.DOMAIN_CLASH_LOST, loser).target(winner).build());
        // Mariana Descent belongs to HADAL_LORD_OF_THE_ABYSS, Empty to EMPTY_DOMAIN and the rest
        // to ADVANCED_DOMAINS; the winner must still own that Skill.
        ManasSkill skill = won.type == DomainType.EMPTY ? ModSkills.EMPTY_DOMAIN.get() : won.type == DomainType.MARIANA_DESCENT
                ? ModSkills.HADAL_LORD_OF_THE_ABYSS.get() : ModSkills.ADVANCED_DOMAINS.get();
        // The winner's Domain opens through the normal path, so it still costs Magicules and can
        // fail for lack of them.
        SkillAPI.getSkillsFrom(winner).getSkill(skill).ifPresent(instance -> open(winner, won.type, instance));
    }

    /** Empty Domain's caster ignores Resistances and meets Nullifications as Resistances (Guide I.4.9); clash contest: only the opponent's own melee hits count; nothing lands during the lock. */
    private static void onDamage(LivingIncomingDamageEvent event) {
        // Applies to any damage whose causing entity owns an open Empty Domain, as long as the
        // victim stands within its radius.
        Active empty = event.getSource().getEntity() == null ? null : ACTIVE.get(event.getSource().getEntity().getUUID());
        if (empty != null && empty.type == DomainType.EMPTY && event.getEntity().position().distanceToSqr(empty.center) <= empty.radius * empty.radius)
            event.setAmount(ConstellationDamageHelper.pierce(event.getSource(), event.getEntity(), event.getAmount()));
        if (!(event.getEntity() instanceof ServerPlayer victim) || !(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        for (Clash clash : CLASHES) {
            boolean firstHits = clash.first == attacker && clash.second == victim;
            if (!firstHits && !(clash.second == attacker && clash.first == victim)) continue;
            // During the lock, all damage between the pair is cancelled, indirect damage included.
            if (victim.level().getGameTime() < clash.lockUntil) { event.setCanceled(true); return; }
            // In the contest only hits dealt directly by the attacker count, so projectiles still
            // hurt but score nothing.
            if (event.getSource().getDirectEntity() != attacker) return;
            if (firstHits) clash.firstHits++; else clash.secondHits++;
            return;
        }
    }

    // ---- unlocks and refinement

    private static void checkUnlocks(ServerPlayer player) {
        // The recorded scenario list is saved even when nothing unlocks.
        CompoundTag data = data(player);
        recordScenarios(player, data);
        save(player, data);
        double ep = EnergyHelper.getMaxEP(player);
        // Empty Domain needs the configured max EP and enough distinct completed S-grade
        // scenarios.
        if (!has(player, ModSkills.EMPTY_DOMAIN.get()) && ep >= DomainConfig.emptyUnlockEp() && data.getList("SScenarios", Tag.TAG_STRING).size() >= DomainConfig.requiredSScenarios()) {
            SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.EMPTY_DOMAIN.get().createDefaultInstance(), Component.literal("Domain unlocked: Empty Domain"));
        }
        boolean emptyMastered = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.EMPTY_DOMAIN.get()).map(i -> i.isMastered(player)).orElse(false);
        // The advanced Domain needs a non-Neutral energy, a mastered Empty Domain, 1,000,000 EP,
        // 12,000 training ticks, 5,000 max Spiritual Health and survival of another Domain.
        if (cursedEnergyType(player).hasAdvancedDomain() && emptyMastered && !has(player, ModSkills.ADVANCED_DOMAINS.get()) && ep >= ADVANCED_EP
                && data.getInt("TrainingTicks") >= TRAINING_SECONDS * 20 && player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) >= ADVANCED_SHP
                && data.getBoolean("SurvivedOther")) {
            SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.ADVANCED_DOMAINS.get().createDefaultInstance(), Component.literal("Domain unlocked: " + advancedType(player).display));
        }
    }

    /** Completed S-grade-or-higher scenarios, remembered by id (the scenario list itself keeps only the latest finished ones). */
    private static void recordScenarios(ServerPlayer player, CompoundTag data) {
        // Starts from the stored list and adds only ids not yet present, so entries remain after
        // the scenario list drops them.
        ListTag seen = data.getList("SScenarios", Tag.TAG_STRING);
        for (Scenario s : ScenarioManager.scenarios(player)) {
            // Skips unfinished scenarios, those below S difficulty level, and those without an id.
            if (s.status != Scenario.Status.COMPLETED || s.difficulty.level < Scenario.Difficulty.S.level || s.id == null) continue;
            StringTag id = StringTag.valueOf(s.id.toString());
            if (!seen.contains(id)) seen.add(id);
        }
        data.put("SScenarios", seen);
    }

    private static int refinement(CompoundTag data, DomainType type) {
        int uses = data.getInt("Uses_" + type.name());
        // Use counts map to grades: 5 for Stable, 15 for Refined, 30 for Perfect. For example, 14
        // uses stays at grade 1.
        return uses >= 30 ? 3 : uses >= 15 ? 2 : uses >= 5 ? 1 : 0;
    }

    private static String refinementName(CompoundTag data, DomainType type) { return REFINEMENT[refinement(data, type)] + " (" + data.getInt("Uses_" + type.name()) + " uses)"; }

    // ---- helpers

    private static boolean has(ServerPlayer player, ManasSkill skill) { return SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent(); }

    /**
     * Each effect lasts 40 ticks and pulses reapply it every 20, so it stays on while the target
     * remains inside.
     */
    private static void effect(LivingEntity target, Holder<MobEffect> effect, int amplifier) { target.addEffect(new MobEffectInstance(effect, 40, amplifier)); }

    private static void say(LivingEntity entity, String text, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(Component.literal(text).withStyle(color));
    }

    private static String fmt(double value) { return String.format(Locale.ROOT, "%,.0f", value); }

    /**
     * getCompound returns a new, unattached compound when a key is missing, so writes need save()
     * to persist.
     */
    private static CompoundTag data(ServerPlayer player) { return player.getPersistentData().getCompound("PlayerPersisted").getCompound(KEY); }

    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        persisted.put(KEY, data);
        player.getPersistentData().put("PlayerPersisted", persisted);
    }
}
