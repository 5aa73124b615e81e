/*
 * Routes game events from the NeoForge bus, and callbacks from ManasCore, Tensura and
 * Architectury, into the mod's managers. Most handlers send the event on to those managers and
 * turn what happened into Story events through StoryEventDispatcher. Callback listeners are added
 * once through registerArchitecturyHooks. Bus handlers cover ticks, players joining, leaving and
 * respawning, combat, healing, death, drops, world interaction, chat, commands and data reloads.
 * Two weak maps keep per-player state between once-per-second player ticks, and the teleport
 * handler resets one of them. Death is split across a highest-priority handler that may cancel it
 * and a lowest-priority one for deaths that stand.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.avatar.AvatarManager;
import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.JeremisCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ObservationManager;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.nebula.NebulaWarManager;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.CombatRecordSkill;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.TemporalAccelerationManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryAntiFarm;
import com.jz.jeremistensura.story.StoryConflictManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryFragmentManager;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryReloadListener;
import com.jz.jeremistensura.story.StoryTitleManager;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.race.api.RaceEvents;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The game events the mod's systems react to, each handed to the hooks of those systems. */
public final class JeremisTensuraEvents {
    /**
     * Flag key inside the "PlayerPersisted" compound, so a guidebook handed out once is not handed
     * out again after a death or a relog.
     */
    private static final String GUIDEBOOK_GIVEN = "JeremisGuidebookGiven";
    /**
     * Set on the first call to registerArchitecturyHooks, so a later call returns at once and no
     * listener is registered twice.
     */
    private static boolean registered;
    /**
     * Start of the distance not yet counted, per player. Weak keys drop an entry once its
     * ServerPlayer object is unreachable, so a new player object, such as the one made on respawn,
     * starts with no entry.
     */
    private static final Map<ServerPlayer, Vec3> TRAVEL_FROM = new WeakHashMap<>();
    /**
     * Maximum EP seen at a player's last once-per-second check. A missing entry makes the next
     * check dispatch EP_REACHED.
     */
    private static final Map<ServerPlayer, Double> MAX_EP = new WeakHashMap<>();

    /**
     * Holds only static handlers and is never instantiated.
     */
    private JeremisTensuraEvents() {}

    /** ManasCore listeners (once). */
    public static void registerArchitecturyHooks() {
        // Reads and sets the guard before any registration, so the two init calls and every
        // listener below happen at most once.
        if (registered) return;
        registered = true;
        StoryEffectManager.init();
        ReturnerManager.init();
        // After the skill gates (registered earlier): a Skill really used counts for Stories.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> {
            // Only the call with heldTicks of 0 counts, so holding a skill for many ticks gives a
            // single SKILL_USED. An empty or null selection sends nothing.
            if (entity instanceof ServerPlayer player && heldTicks == 0 && selected != null && !selected.isEmpty()) {
                StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SKILL_USED, player).resource(selected.get().getSkillId()).build());
            }
            // Passing never blocks the activation or the listeners after this one.
            return EventResult.pass();
        });
        TensuraEntityEvents.AWAKENING.register((entity, trueHero) -> {
            // The trueHero flag picks which of the two awakening Story events is fired. Non-player
            // entities awaken without a Story event.
            if (entity instanceof ServerPlayer player)
                StoryEventDispatcher.fire(player, trueHero ? StoryEventType.TRUE_HERO_AWAKENED : StoryEventType.TRUE_DEMON_LORD_AWAKENED);
            return EventResult.pass();
        });
        // Before the reset takes the skills: the legacy of a still current One for All holder, the former incarnation's Sponsor scenario, and any Story Conflict.
        TensuraEntityEvents.CHARACTER_RESET.register(player -> {
            OneForAllManager.onCharacterReset(player);
            NpcSponsorManager.abandonScenario(player);
            StoryConflictManager.cancelTransient(player, "character reset");
            return EventResult.pass();
        });
        TensuraEntityEvents.GAIN_EP.register((killer, killed, amount) -> {
            // Only kills by a player get the Story bonus. EP gained by other killers is left
            // unchanged.
            if (!(killer instanceof ServerPlayer player)) return EventResult.pass();
            // Scales the shared amount in place, so the entity really gains the boosted EP. With a
            // bonus of 0.25, a gain of 40 becomes 40 × 1.25 = 50.
            amount.set(amount.get() * (1 + StoryEffectManager.epGainBonus(player)));
            // Dispatched after scaling, so the Story value includes the bonus. A zero or negative
            // result sends nothing.
            if (amount.get() > 0) StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.EP_GAINED, player).target(killed).value(amount.get()).build());
            return EventResult.pass();
        });
        TensuraEntityEvents.SPIRITUAL_DAMAGE.register((target, source, amount) -> {
            // Spiritual damage with no living source, such as environmental damage, passes
            // untouched.
            if (!(source.getEntity() instanceof LivingEntity attacker)) return EventResult.pass();
            // When training takes over the hit, interruptFalse ends the event with a false result.
            // Later listeners do not run and no Story event is sent.
            if (ElectrificationTrainingManager.interceptTrainingSpiritualDamage(attacker, target, amount.get())) return EventResult.interruptFalse();
            // The anti-farm check uses the damage type's message id, so different kinds of damage
            // can be judged apart.
            if (attacker instanceof ServerPlayer player && StoryAntiFarm.validDamage(player, target, source.getMsgId()))
                StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SHP_DAMAGE_DEALT, player).target(target).value(amount.get()).build());
            return EventResult.pass();
        });
        // After the mastery multipliers (registered earlier): a skill whose mastery reaches its maximum is mastered.
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, message, learning, progress) -> {
            // Fires only when the new progress is present and at least the skill's maximum
            // mastery. The skill id is passed as the unique key, so each skill counts once.
            if (entity instanceof ServerPlayer player && progress.isPresent() && progress.get() >= instance.getMaxMastery())
                StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SKILL_MASTERED, player).resource(instance.getSkillId()).unique(String.valueOf(instance.getSkillId())).build());
            return EventResult.pass();
        });
        RaceEvents.EVOLVE_RACE.register((entity, evolution) -> {
            // The resource is the id of the race the player evolves into.
            if (entity instanceof ServerPlayer player) StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.RACE_EVOLVED, player).resource(evolution.getRaceId()).build());
            return EventResult.pass();
        });
    }

    // ---- ticks

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every manager once per server tick, after the tick, in this fixed order. Each one
        // gets the same server.
        MinecraftServer server = event.getServer();
        PaidServiceManager.tick(server);
        NebulaManager.tick(server);
        RegionalScenarioManager.tick(server);
        ProofOfValueManager.tick(server);
        ScenarioManager.tick(server);
        WorldScenarioManager.tick(server);
        TheatreDungeonManager.tick(server);
        GreenZoneScenarioManager.tick(server);
        ElectrificationTrainingManager.tick(server);
        TemporalAccelerationManager.tick(server);
        JudgementManager.tick(server);
        ManifestationManager.tick(server);
        NpcIncarnationManager.tick(server);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side player ticks are skipped, so each hook below sees only server players.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ConstellationCommand.tick(player);
        ObservationManager.tick(player);
        ProjectionManager.tick(player);
        NpcSponsorManager.tick(player);
        RuleManager.tickPlayer(player);
        OneForAllManager.tickPlayer(player);
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.tickAttackAdaptationStatus(player);
        StoryManager.tick(player);
        StoryConflictManager.tick(player);
        StoryEffectManager.tickLowHealth(player);
        StoryEffectManager.tickSpecialEffects(player);
        NebulaWarManager.enforceWarPlayer(player);
        NebulaProtectionManager.tickPlayer(player);
        ReturnerManager.onPlayerTick(player);
        // tickCount belongs to each player, so the checks below run once every 20 of that player's
        // ticks, with players out of phase with one another.
        if (player.tickCount % 20 != 0) return;
        JeremisCommand.autoEvolve(player);
        DokkaebiRace.tickThrone(player);
        // Whole blocks travelled since the last count (a teleport starts it afresh), and a changed maximum EP, count for Stories.
        Vec3 from = TRAVEL_FROM.putIfAbsent(player, player.position());
        double moved = from == null ? 0 : from.distanceTo(player.position());
        if (moved >= 1) {
            // Moves the stored start forward by only the whole blocks covered and keeps the
            // fraction. Example: from (0,64,0) to (3.5,64,0) gives moved 3.5, floor 3, so the new
            // start is (3,64,0) and 0.5 carries over. The value dispatched is the full 3.5.
            TRAVEL_FROM.put(player, from.add(player.position().subtract(from).scale(Math.floor(moved) / moved)));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.DISTANCE_TRAVELED, player).value(moved).build());
        }
        double ep = EnergyHelper.getMaxEP(player);
        // Stores the new value and returns the old one. With a Double on one side and a double on
        // the other, != unboxes and compares numbers. A first sample (null) always dispatches.
        Double last = MAX_EP.put(player, ep);
        if (last == null || last != ep) StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.EP_REACHED, player).value(ep).build());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Clean-up runs per server level. Client levels are skipped.
        if (event.getLevel() instanceof ServerLevel level) RestlessGamblerSkill.cleanupTemporaryVisuals(level);
    }

    // ---- players joining, leaving, respawning

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // getCompound gives a new empty tag when the key is missing, so the put below is needed
        // for the flag to be saved.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        // Checks the flag first and the config second. A player who logs in while the guidebook is
        // disabled is not flagged, so the book is still given once the feature is enabled.
        if (!persisted.getBoolean(GUIDEBOOK_GIVEN) && FeatureConfig.guidebookEnabled()) {
            persisted.putBoolean(GUIDEBOOK_GIVEN, true);
            player.getPersistentData().put("PlayerPersisted", persisted);
            player.getInventory().add(new ItemStack(ModItems.GUIDEBOOK.get()));
        }
        // Runs after the guidebook step, with StoryEffectManager.reapply last. Respawn ends with
        // the same avatar and reapply pair.
        PaidServiceManager.onPlayerLogin(player);
        NebulaManager.onLogin(player);
        AvatarManager.onOwnerLoginOrRespawn(player);
        StoryEffectManager.reapply(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops conflict, transient Story, rule and adaptation-tracking state for the departing
        // player, so none of it carries into the next login.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StoryConflictManager.onLogout(player);
        StoryEffectManager.clearTransient(player);
        RuleManager.clearRuntimeCache(player);
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.clearRuntimeTracking(player.getUUID());
        NebulaManager.onLogout(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Both the dead and the new player must be server players before coins, Nebula data and
        // records are moved over.
        if (event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer clone) {
            CoinManager.copyAll(original, clone);
            NebulaManager.onClone(original, clone);
            // Skill records kept in the player's own data outlive a death (NeoForge hands on only "PlayerPersisted").
            for (String key : original.getPersistentData().getAllKeys())
                if (key.startsWith("JeremisCombatRecords") || key.startsWith("JeremisOneForAll") || key.startsWith("JeremisDawn"))
                    clone.getPersistentData().put(key, original.getPersistentData().get(key).copy());
        }
    }

    // An eaten item: a Dokkaebi Egg counts raw chicken toward the Chicken evolution.
    @SubscribeEvent
    public static void onItemEaten(LivingEntityUseItemEvent.Finish event) {
        // Runs when a use finishes, with the used stack, and only for server players.
        if (event.getEntity() instanceof ServerPlayer player) DokkaebiRace.onItemEaten(player, event.getItem());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Nebula war restoration and Returner handling run before the avatar and Story effects are
        // applied again.
        NebulaWarManager.onRespawn(player);
        ReturnerManager.onPlayerRespawn(player);
        AvatarManager.onOwnerLoginOrRespawn(player);
        StoryEffectManager.reapply(player);
    }

    // ---- combat

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // A true result from the rule check cancels the attack before any damage is worked out.
        if (event.getEntity() instanceof ServerPlayer player && RuleManager.onAttack(player, event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Each training check returns true once it has dealt with the event. resolveIncomingDamage
        // runs only when blockOutsideInterference returns false, and then the steps below are
        // skipped.
        if (ElectrificationTrainingManager.blockOutsideInterference(event) || ElectrificationTrainingManager.resolveIncomingDamage(event)) return;
        LivingEntity target = event.getEntity();
        Entity source = event.getSource().getEntity();
        // Story damage changes see only player attackers; a null here stands for any other source.
        ServerPlayer attacker = source instanceof ServerPlayer player ? player : null;
        // Blocked same-constellation PvP cancels the hit and skips every damage change below.
        if (attacker != null && target instanceof ServerPlayer victim && ConstellationRules.shouldBlockSameConstellationPvp(attacker, victim, true)) {
            event.setCanceled(true);
            return;
        }
        // Applies its changes in order: the dwarf penalty first, then Story effects, then Nebula
        // (which gets any living source), then Returner. Each step takes the amount from the one
        // before.
        float amount = StoryEffectManager.modifyDamage(attacker, target, ElectrificationTrainingManager.applyBeatenByDwarfPenalty(target, source, event.getAmount()));
        amount = NebulaManager.modifyDamage(source instanceof LivingEntity living ? living : null, target, amount);
        event.setAmount(ReturnerManager.modifyDamage(target, event.getSource(), amount));
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Prevented damage is the original amount minus what landed. For example, 10 before
        // reductions and 6 after gives 4 prevented.
        float dealt = event.getNewDamage(), prevented = event.getOriginalDamage() - dealt;
        // Self-inflicted damage is left out of the attacker side but still counts below as damage
        // the target took.
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != target) {
            StoryManager.markCombat(attacker);
            NebulaWarManager.recordDamage(attacker, target, dealt);
            NebulaManager.onDamage(attacker, target, dealt);
            StoryEffectManager.applyLifeSteal(attacker, dealt);
            if (target instanceof ServerPlayer victim) StoryConflictManager.onCombatDamage(attacker, victim, dealt);
            // Only damage above zero that passes the anti-farm check becomes a DAMAGE_DEALT Story
            // event. The combat, war, Nebula and life-steal hooks above run even for zero damage.
            if (dealt > 0F && StoryAntiFarm.validDamage(attacker, target, source.getMsgId()))
                StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.DAMAGE_DEALT, attacker).target(target).value(dealt).build());
        }
        if (!(target instanceof ServerPlayer player)) return;
        StoryManager.onDamaged(player);
        if (prevented > 0F) {
            NebulaWarManager.recordPrevented(player, prevented);
            NebulaManager.onDamagePrevented(player, prevented);
        }
        // Damage taken is judged by its own anti-farm rule and may be sent without a source
        // entity.
        if (dealt > 0F && StoryAntiFarm.validDamageTaken(player, source.getEntity(), source.getMsgId()))
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.PLAYER_DAMAGED, player).source(source.getEntity()).value(dealt).build());
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        // Returner changes the heal for every living entity. Story healing effects then apply to
        // players only.
        float amount = ReturnerManager.modifyHeal(entity, event.getAmount());
        if (entity instanceof ServerPlayer player) {
            amount = StoryEffectManager.modifyHealing(player, amount);
            // Counts only the health the player can still gain. At 17 of 20 health, a heal of 5
            // counts as 3. A full-health player records nothing.
            float healed = Math.min(amount, player.getMaxHealth() - player.getHealth());
            if (healed > 0F) {
                NebulaWarManager.recordHealing(player, healed);
                NebulaManager.onHeal(player, healed);
                StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.PLAYER_HEALED, player).value(healed).build());
            }
        }
        // The event still gets the full changed amount, not the clamped one, and this applies to
        // non-players too.
        event.setAmount(amount);
    }

    /** Restores spiritual health, up to its maximum; what a player regains counts for Stories. */
    public static void healSpiritualHealth(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Clamps the heal to the missing spiritual health. At a maximum of 100 and a current 90,
        // an amount of 25 heals 10.
        double healed = Math.min(amount, entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) - existence.getSpiritualHealth());
        // Zero or negative amounts return here, so this never lowers spiritual health, and a full
        // target stays untouched.
        if (healed <= 0) return;
        existence.setSpiritualHealth(existence.getSpiritualHealth() + healed);
        // Marks the storage as changed after the write so the new value is kept.
        existence.markDirty();
        if (entity instanceof ServerPlayer player) StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SHP_HEALED, player).value(healed).build());
    }

    // ---- death: prevention first, then the actual death (only when nothing canceled it)

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeathPrevention(LivingDeathEvent event) {
        // Training deaths are handled first and end the handler. Non-player deaths go on to the
        // lowest-priority handler.
        if (ElectrificationTrainingManager.handleDeath(event) || !(event.getEntity() instanceof ServerPlayer player)) return;
        // A death guard is tried before fatal survival, so at most one of them is used up for a
        // single death.
        if (ConstellationCommand.consumeDeathGuard(player)) event.setCanceled(true);
        else if (StoryEffectManager.tryFatalSurvival(player)) {
            event.setCanceled(true);
            StoryEffectManager.onFatalSurvival(player);
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.FATAL_DAMAGE_SURVIVED, player).source(event.getSource().getEntity()).build());
        }
        // Revive stats are recorded whenever the event is canceled by this point, whichever cancel
        // caused it.
        if (!event.isCanceled()) return;
        NebulaWarManager.recordRevive(player);
        NebulaManager.onRevive(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        DamageSource source = event.getSource();
        Entity responsible = source.getEntity();
        // A player who kills themselves is not counted as a killer, so no kill hooks or kill Story
        // events run for them.
        ServerPlayer killer = responsible instanceof ServerPlayer player && player != dead ? player : null;
        // These hooks run for every death that stands, whoever was responsible.
        RuleManager.onLivingDeath(dead);
        StoryFragmentManager.onDeath(dead, responsible);
        ReturnerManager.onLivingDeath(dead, source);
        ScenarioManager.onDeath(dead);
        TheatreDungeonManager.onDeath(dead);
        if (dead instanceof AvatarEntity avatar) AvatarManager.onAvatarDeath(avatar, source);
        if (dead instanceof ServerPlayer player) {
            ProofOfValueManager.onActualDeath(player);
            NebulaWarManager.onPlayerDeath(player);
            WorldScenarioManager.onDeath(player);
            GreenZoneScenarioManager.onDeath(player);
            StoryConflictManager.onDeath(player, killer);
            AvatarManager.onOwnerActualDeath(player);
            DisasterOfQuestionsSkill.resetOnDeath(player);
            // A death record needs a living entity other than the player to be responsible, so
            // deaths from the environment or by one's own hand are not recorded.
            if (responsible instanceof LivingEntity living && living != player) CombatRecordSkill.recordDeath(player, living);
        }
        if (killer == null) return;
        ProofOfValueManager.onKill(killer, dead);
        ScenarioManager.onKill(killer, dead);
        WorldScenarioManager.onKill(killer, dead);
        NebulaWarManager.recordKill(killer, dead);
        NebulaManager.onKill(killer, dead);
        StoryEffectManager.onKill(killer);
        // A non-player is a boss when its maximum health is at least 100, or when it is a scenario
        // boss, a World Scenario boss or a manifestation. A mob with 120 maximum health counts, a
        // player never does.
        boolean boss = !(dead instanceof ServerPlayer) && (dead.getMaxHealth() >= 100F || ScenarioManager.isScenarioBoss(dead)
                || WorldScenarioManager.isScenarioBoss(dead) || ManifestationManager.isManifestation(dead));
        // Fever boss kills are recorded before the anti-farm check, so this count does not depend
        // on it.
        if (boss) RestlessGamblerSkill.recordBossKillDuringFever(killer);
        // The anti-farm check gates both Story kill events. The manager kill hooks above have
        // already run either way.
        if (!StoryAntiFarm.validKill(killer, dead)) return;
        story(killer, dead instanceof ServerPlayer ? StoryEventType.PLAYER_KILLED : StoryEventType.ENTITY_KILLED, dead);
        if (boss) story(killer, StoryEventType.BOSS_KILLED, dead);
    }

    /** Unique kill objectives count each player once, other victims once per entity type. */
    private static void story(ServerPlayer player, StoryEventType type, LivingEntity target) {
        // The unique key is the victim's UUID for players and the entity type id otherwise, so two
        // zombies share one key while two players stay apart.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(type, player).target(target).resource(id)
                .unique(target instanceof ServerPlayer ? target.getUUID().toString() : String.valueOf(id)).build());
    }

    /** War deaths keep inventory and experience (restored on respawn); World Scenario bosses drop nothing. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // && binds tighter than ||, so the drops are canceled either for a server player whose war
        // death is protected or for any World Scenario boss.
        if (event.getEntity() instanceof ServerPlayer player && NebulaWarManager.protectDeathDrops(player)
                || WorldScenarioManager.isScenarioBoss(event.getEntity())) event.setCanceled(true);
    }

    // ---- the world: entities joining, interactions, blocks

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // allowJoin is not asked when a hostile spawn is already blocked. Only entities that are
        // let in are tracked as temporary visuals.
        if (NebulaProtectionManager.blocksHostileSpawn(entity) || !ReturnerManager.allowJoin(entity, event.getLevel())) event.setCanceled(true);
        else RestlessGamblerSkill.trackLoadedTemporaryVisual(entity);
    }

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        // A teleport that is allowed clears the stored travel start, so the jump is never counted
        // as distance. The next once-per-second check starts the count again from the new
        // position.
        if (ReturnerManager.forbidsTeleport(event.getEntity())) event.setCanceled(true);
        else TRAVEL_FROM.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The interaction is canceled when the gambler skill has handled it as a domain door.
        if (event.getEntity() instanceof ServerPlayer player && RestlessGamblerSkill.handleDomainDoorInteract(player, event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only blocks whose block entity is a Container are checked. Other right-clicks are never
        // stopped here.
        if (event.getEntity() instanceof ServerPlayer player && player.level().getBlockEntity(event.getPos()) instanceof Container
                && !NebulaProtectionManager.canOpenContainer(player, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // A forbidden break is canceled with no Story event. Fragments are harvested only from
        // breaks that go ahead.
        if (block(player, event.getPos(), event.getState(), StoryEventType.BLOCK_DESTROYED)) event.setCanceled(true);
        else StoryFragmentManager.harvest(player, event.getPos());
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && block(player, event.getPos(), event.getState(), StoryEventType.BLOCK_PLACED)) event.setCanceled(true);
    }

    /** True when the Nebula protection forbids the change; else the Story event is dispatched. */
    private static boolean block(ServerPlayer player, BlockPos pos, BlockState state, StoryEventType type) {
        // Protection is checked first, so a forbidden change never sends a Story event.
        if (!NebulaProtectionManager.canBuild(player, pos)) return true;
        // The resource is the registry id of the block broken or placed.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(type, player).resource(BuiltInRegistries.BLOCK.getKey(state.getBlock())).build());
        return false;
    }

    // ---- chat, commands, data

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        // The answer check sees the message before the title decoration changes it, and the
        // decorated text replaces the message everyone sees.
        DisasterOfQuestionsSkill.handlePlayerAnswer(event.getPlayer(), event.getMessage());
        event.setMessage(StoryTitleManager.decorateChat(event.getPlayer(), event.getMessage()));
    }

    /** The Paid Service gates: dormant Star Stream commands do not run before it begins. */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // getPlayer gives null when the command comes from a source that is not a player, such as
        // the console. The full command text is passed on unchanged.
        ServerPlayer player = event.getParseResults().getContext().getSource().getPlayer();
        if (PaidServiceManager.censorCommand(player, event.getParseResults().getReader().getString())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        // Registers a new Story listener each time the server builds its reload listeners, so
        // Story data is reloaded with the rest of the data.
        event.addListener(new StoryReloadListener());
    }
}
