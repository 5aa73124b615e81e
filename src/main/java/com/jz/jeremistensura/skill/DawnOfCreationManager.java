/*
 * Dawn of Creation's behaviour is kept here as static hooks, and init registers its two event
 * listeners once. press, hold and release take a mode index from DawnOfCreationSkill's constants
 * and run the matching power; every path first passes through denied, except most of release.
 * State lives in entity persistent data: a relinquished flag that blocks the powers, and a target
 * UUID that In God's Image saves and race selection later reads. The World Creator and race lists
 * open through TensuraListMenu with entry actions of the form "kind|id", and handleGuiAction
 * parses those same strings.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Dawn of Creation: divine authority modes, the retaliatory toggle and the World Creator interfaces. */
public final class DawnOfCreationManager {
    /**
     * Persistent-data keys: the permanent relinquish flag and the UUID of the being that In God's
     * Image will remake.
     */
    private static final String PD_RELINQUISHED = "JeremisDawnRelinquished", PD_IMAGE_TARGET = "JeremisDawnImageTarget";
    /**
     * Guards against registering the listeners twice if init is called again.
     */
    private static boolean initialized;

    private DawnOfCreationManager() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Vetoes plunder only when the selected skill is Dawn of Creation, so it cannot be stolen;
        // any other selection passes.
        TensuraSkillEvents.SKILL_PLUNDER.register((victim, plunderer, canSteal, selected) ->
                selected.isPresent() && ModSkills.DAWN_OF_CREATION.getId().equals(selected.get().getRegistryName()) ? EventResult.interruptFalse() : EventResult.pass());
        // Retaliatory authority: whoever strikes the toggled holder suffers the same blow.
        SkillEvents.SKILL_DAMAGE_POST_CALCULATION.register((storage, entity, source, amount) -> {
            // Skips empty amounts, sources with no living attacker, and self-inflicted hits. The
            // reflected hit uses a magic source with no attacking entity, so it is not reflected
            // again.
            if (amount.isEmpty() || !(source.getEntity() instanceof LivingEntity attacker) || attacker == entity) return EventResult.pass();
            Optional<ManasSkillInstance> dawn = SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.DAWN_OF_CREATION.getId());
            if (dawn.isEmpty() || !dawn.get().isToggled() || isRelinquished(entity)) return EventResult.pass();
            // Clearing the attacker's invulnerability window makes sure the reflected hit lands
            // even if the attacker was just hurt.
            attacker.invulnerableTime = 0;
            attacker.hurt(entity.damageSources().magic(), amount.get());
            // The result passes, so the holder still takes the original damage as well.
            return EventResult.pass();
        });
    }

    /**
     * Holding the skill counts as authorized whether or not it is toggled.
     */
    public static boolean isAuthorized(LivingEntity entity) { return SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.DAWN_OF_CREATION.getId()).isPresent(); }

    public static boolean isRelinquished(LivingEntity entity) { return entity.getPersistentData().getBoolean(PD_RELINQUISHED); }

    public static void setRetaliatoryAuthority(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        // Switching the toggle on after relinquishing is undone immediately with a reminder.
        if (active && isRelinquished(entity)) {
            instance.setToggled(false);
            NewSkillSupport.send(entity, "You relinquished the authority of Dawn of Creation.", ChatFormatting.GRAY);
            return;
        }
        NewSkillSupport.send(entity, "Retaliatory Authority " + (active ? "enabled: every blow against you returns to its source." : "disabled."), ChatFormatting.GOLD);
    }

    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        NewSkillSupport.send(entity, "Dawn of Creation: the administration of this world answers to you. Open it from J.", ChatFormatting.GOLD);
    }

    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        // Ends any stasis this entity started with radius 0 (the same call used when the stop mode
        // is released), then clears both keys so relearning starts fresh.
        TemporalStasisManager.releaseInRadius(entity, 0);
        entity.getPersistentData().remove(PD_RELINQUISHED);
        entity.getPersistentData().remove(PD_IMAGE_TARGET);
    }

    /** A relinquished authority cannot stay toggled. */
    public static void tickSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Enforced every tick, so the toggle cannot stay on after relinquishing, however it was
        // turned on.
        if (instance.isToggled() && isRelinquished(entity)) instance.setToggled(false);
    }

    public static void press(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // denied sends its own explanation, so nothing else is said here.
        if (denied(entity)) return;
        switch (mode) {
            case DawnOfCreationSkill.MODE_WORLD_CREATOR -> { if (entity instanceof ServerPlayer player) openWorldCreator(player); }
            case DawnOfCreationSkill.MODE_DISCARD -> {
                // Discard reaches 32 blocks and refuses players; the cooldown applies only after a
                // successful removal.
                LivingEntity target = NewSkillSupport.target(entity, 32);
                if (target == null || target instanceof Player) {
                    NewSkillSupport.send(entity, target == null ? "Nothing to discard." : "A player's existence cannot be discarded.", ChatFormatting.GRAY);
                    return;
                }
                NewSkillSupport.send(entity, target.getName().getString() + " was discarded from creation.", ChatFormatting.GOLD);
                target.discard();
                instance.setCoolDown(10, mode);
            }
            case DawnOfCreationSkill.MODE_IN_GODS_IMAGE -> {
                if (!(entity instanceof ServerPlayer player)) return;
                LivingEntity target = NewSkillSupport.target(entity, 32);
                // When looking at nothing, the holder remakes themselves; the saved UUID is read
                // later by the "race" action.
                player.getPersistentData().putUUID(PD_IMAGE_TARGET, (target == null ? entity : target).getUUID());
                openRaces(player);
            }
            default -> { }
        }
    }

    /** Held modes: the world stops, a smite charges, Judgement Day burns the surroundings, or the holder descends. */
    public static boolean hold(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (denied(entity)) return false;
        switch (mode) {
            case DawnOfCreationSkill.MODE_AND_THEN_IT_STOPPED -> {
                // Stasis begins once, on the first held tick, and the release of this mode ends
                // it.
                if (heldTicks == 1) {
                    TemporalStasisManager.begin(entity, 100, 72_000, TemporalAuthorityHelper.TIER_KING + 1, null, null);
                    NewSkillSupport.send(entity, "And then it stopped.", ChatFormatting.GOLD);
                }
            }
            case DawnOfCreationSkill.MODE_DIVINE_SMITE -> {
                // Every 20 ticks the charge is shown as heldTicks capped at 100, so 60 ticks shows
                // 60% and 100 ticks or more shows 100%.
                if (heldTicks % 20 == 0 && entity instanceof ServerPlayer p)
                    p.displayClientMessage(Component.literal("Divine Smite " + Math.min(100, heldTicks) + "%").withStyle(ChatFormatting.GOLD), true);
            }
            case DawnOfCreationSkill.MODE_JUDGEMENT_DAY -> {
                // Every 20 ticks, each enemy within 32 blocks takes 10 plus 5% of its max health
                // and 3 seconds of fire. A 200-health enemy takes 20 per pulse, and resetting
                // invulnerability lets every pulse land.
                if (heldTicks % 20 == 0) for (LivingEntity e : NewSkillSupport.enemies(entity, 32)) {
                    e.invulnerableTime = 0;
                    e.hurt(entity.damageSources().magic(), 10F + e.getMaxHealth() * 0.05F);
                    e.igniteForSeconds(3);
                }
            }
            case DawnOfCreationSkill.MODE_DESCEND -> {
                // 30-tick effects are re-applied on ticks 1, 21, 41 and so on, so they overlap
                // with no gap. Amplifier 3 is resistance IV, and 1 gives strength II and
                // regeneration II.
                if (heldTicks % 20 == 1) {
                    entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30, 3, false, false));
                    entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 30, 1, false, false));
                    entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 30, 1, false, false));
                }
            }
            // Modes without a held effect report false; the handled ones report true.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Only Divine Smite checks denied at release, so stasis is still ended for a holder who has
     * relinquished.
     */
    public static void release(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        switch (mode) {
            case DawnOfCreationSkill.MODE_AND_THEN_IT_STOPPED -> TemporalStasisManager.releaseInRadius(entity, 0);
            case DawnOfCreationSkill.MODE_DIVINE_SMITE -> {
                LivingEntity target = NewSkillSupport.target(entity, 48);
                if (target == null || denied(entity)) return;
                target.invulnerableTime = 0;
                // Damage is 20 plus half the target's max health, scaled by charge capped at 1. A
                // 100-health target hit after 50 ticks takes 20 + 50 × 0.5 = 45; after 100 ticks
                // or more it takes 70.
                target.hurt(entity.damageSources().magic(), 20F + target.getMaxHealth() * 0.5F * Math.min(1F, heldTicks / 100F));
                target.igniteForSeconds(5);
                instance.setCoolDown(10, mode);
                NewSkillSupport.send(entity, "Divine Smite struck " + target.getName().getString() + ".", ChatFormatting.GOLD);
            }
            // Judgement Day's cooldown starts on release, however long the mode was held.
            case DawnOfCreationSkill.MODE_JUDGEMENT_DAY -> instance.setCoolDown(60, mode);
            default -> { }
        }
    }

    /** The World Creator: create any registered entity, open the race interface, or relinquish the authority. */
    public static void openWorldCreator(ServerPlayer player) {
        if (denied(player)) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Every registered entity type except the player gets an entry whose action is
        // "create|<id>".
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (BuiltInRegistries.ENTITY_TYPE.get(id) == EntityType.PLAYER) continue;
            entries.add(new TensuraListMenu.Entry("Create " + BuiltInRegistries.ENTITY_TYPE.get(id).getDescription().getString(), id.toString(), "create|" + id, "minecraft:spawner"));
        }
        // Sorting happens before the fixed entries are added, so In God's Image stays first and
        // Relinquish stays last.
        entries.sort(Comparator.comparing(TensuraListMenu.Entry::label, String.CASE_INSENSITIVE_ORDER));
        entries.add(0, new TensuraListMenu.Entry("In God's Image", "Remake your own race (the mode remakes the being you look at).", "races", "minecraft:totem_of_undying"));
        entries.add(new TensuraListMenu.Entry("Relinquish Authority", "Give up Dawn of Creation's authority for good.", "relinquish", "minecraft:barrier"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "World Creator", "Divine administration • creations appear where you look", "creator", entries);
    }

    private static void openRaces(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        var races = BuiltInRegistries.registry(RaceAPI.getRaceRegistryKey());
        // Each registered race becomes an entry whose action is "race|<id>".
        for (ResourceLocation id : races.keySet()) entries.add(new TensuraListMenu.Entry(races.get(id).getName().getString(), id.toString(), "race|" + id, "minecraft:player_head"));
        entries.sort(Comparator.comparing(TensuraListMenu.Entry::label, String.CASE_INSENSITIVE_ORDER));
        entries.add(new TensuraListMenu.Entry("Return", "Back to the World Creator.", "creator", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "In God's Image", "Remake a being's race", "races", entries);
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        if (denied(player)) return false;
        // A split limit of 2 keeps everything after the first pipe as the id.
        String[] p = action.split("\\|", 2);
        switch (p[0]) {
            case "creator" -> openWorldCreator(player);
            // Coming from the menu clears the saved target, so the chosen race then applies to the
            // player.
            case "races" -> { player.getPersistentData().remove(PD_IMAGE_TARGET); openRaces(player); }
            case "create" -> {
                // An action with no id part gives no type, and the action returns false.
                EntityType<?> type = p.length < 2 ? null : BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(p[1]));
                Entity created = type == null ? null : type.create(player.level());
                if (created == null) return false;
                // Placed 3 blocks ahead on the horizontal plane: the look vector's y is zeroed
                // before normalising and scaling.
                Vec3 at = player.position().add(player.getLookAngle().multiply(1, 0, 1).normalize().scale(3));
                created.moveTo(at.x, at.y, at.z, player.getYRot(), 0);
                player.level().addFreshEntity(created);
                NewSkillSupport.send(player, created.getName().getString() + " was created.", ChatFormatting.GOLD);
            }
            case "race" -> {
                ManasRace race = p.length < 2 ? null : BuiltInRegistries.registry(RaceAPI.getRaceRegistryKey()).get(ResourceLocation.tryParse(p[1]));
                if (race == null) return false;
                // The UUID saved by In God's Image is used when present, and the player's own UUID
                // otherwise.
                UUID id = player.getPersistentData().hasUUID(PD_IMAGE_TARGET) ? player.getPersistentData().getUUID(PD_IMAGE_TARGET) : player.getUUID();
                // The lookup covers only the player's current server level, so a target that has
                // unloaded or is in another dimension gets a message.
                if (!(player.serverLevel().getEntity(id) instanceof LivingEntity target)) {
                    NewSkillSupport.send(player, "That being is no longer within reach.", ChatFormatting.GRAY);
                    return false;
                }
                RaceAPI.getRaceFrom(target).setRace(race);
                NewSkillSupport.send(player, target.getName().getString() + " was remade as " + race.getName().getString() + ".", ChatFormatting.GOLD);
                player.closeContainer();
            }
            case "relinquish" -> {
                // The flag is permanent; in this code only onForget removes it.
                player.getPersistentData().putBoolean(PD_RELINQUISHED, true);
                TemporalStasisManager.releaseInRadius(player, 0);
                NewSkillSupport.send(player, "You relinquished the authority of Dawn of Creation.", ChatFormatting.GOLD);
                player.closeContainer();
            }
            default -> { return false; }
        }
        return true;
    }

    private static boolean denied(LivingEntity entity) {
        // Access requires holding the skill and not having relinquished; the message tells which
        // of the two failed.
        if (!isRelinquished(entity) && isAuthorized(entity)) return false;
        NewSkillSupport.send(entity, isRelinquished(entity) ? "You relinquished the authority of Dawn of Creation." : "You hold no divine authority.", ChatFormatting.GRAY);
        return true;
    }
}
