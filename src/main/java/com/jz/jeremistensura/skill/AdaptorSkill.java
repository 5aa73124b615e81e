/*
 * Implements an adaptation skill whose state lives in the skill instance's tag. ADAPTATIONS maps a
 * damage-kind key to a compound with Hits and an Until game time, ARCHIVE holds a swapped-out set,
 * and KEPT lists resistances owned when the skill was learned. onTakenDamage raises Hits and
 * reduces matching damage once complete; onTick expires entries by Until and turns newly learned
 * resistances into completed adaptations; trim caps how many completed ones stay. onPressed
 * switches between Defense Mode, the archive swap and the management menu, whose delete clicks
 * come back through handleGuiAction.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Survival-derived adaptation: repeated damage of one kind becomes a temporary adaptation (a limited number active at once);
 * Resistances and Nullifications learned meanwhile are converted into adaptations. Modes: Adaptation Management, Defense Mode, Archive.
 */
public class AdaptorSkill extends Skill {
    public static final int MODE_MANAGEMENT = 0, MODE_DEFENSE = 1, MODE_ARCHIVE = 2;
    /**
     * Five hits complete an adaptation normally, three in Defense Mode, where each hit adds 2 (0,
     * 2, 4, then capped at 5).
     */
    private static final int HITS_TO_ADAPT = 5;
    /**
     * 12000 ticks is ten minutes after the last hit or conversion. An archived set loaded back
     * lasts 1200 ticks, one minute.
     */
    private static final long ADAPTATION_TICKS = 12_000L, ARCHIVE_TICKS = 1_200L;
    private static final String ADAPTATIONS = "Adaptations", ARCHIVE = "AdaptationArchive", DEFENSE = "AdaptorDefenseMode", KEPT = "AdaptorKeptResistances";
    private static final ResourceLocation SURVIVOR = ResourceLocation.fromNamespaceAndPath("tensura", "survivor");

    public AdaptorSkill() { this(SkillType.UNIQUE); }

    protected AdaptorSkill(SkillType type) { super(type); }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/adaptor.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 100_000D; }
    @Override public int getMaxMastery() { return 1000; }
    @Override public int getModes(ManasSkillInstance instance) { return 3; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /**
     * Subclasses change the cap; trim and the management menu read it.
     */
    protected int getMaxActiveAdaptations() { return 3; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode other than Defense or Archive falls back to management, matching onPressed.
        return switch (mode) {
            case MODE_DEFENSE -> "adaptor.defense_mode";
            case MODE_ARCHIVE -> "adaptor.archive";
            default -> "adaptor.adaptation_management";
        };
    }

    /** The Resistances held when the adaptation line took over stay; later ones become adaptations. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        List<String> kept = new ArrayList<>();
        // Skill ids are stored as strings, the same form onTick compares against.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) if (isResistance(learned)) kept.add(String.valueOf(learned.getSkillId()));
        DivineBlessingSkill.writeStringList(instance.getOrCreateTag(), KEPT, kept);
        instance.markDirty();
    }

    protected static boolean isResistance(ManasSkillInstance instance) {
        // Nullifications count too, so both kinds are kept or converted the same way.
        return RegressorCommand.isResistanceAbility(instance.getSkillId()) || RegressorCommand.isNullificationAbility(instance.getSkillId());
    }

    /** Survivor and every Resistance/Nullification give way to the adaptation line. */
    protected static void removeSurvivorAndResistances(LivingEntity entity) {
        // Forgets Survivor and every learned resistance or nullification.
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            if (SURVIVOR.equals(learned.getSkillId()) || isResistance(learned)) storage.forgetSkill(learned.getSkillId());
        }
    }

    protected static void playAdaptationSound(LivingEntity user) {
        // Passing null as the player plays the bell at pitch 0.6 to everyone near the user, the
        // user included.
        user.level().playSound(null, user.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Acts only on the server and only for players.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (mode == MODE_DEFENSE) {
            // Toggles the stored flag, which onTakenDamage reads on each hit.
            tag.putBoolean(DEFENSE, !tag.getBoolean(DEFENSE));
            NewSkillSupport.send(player, "Defense Mode " + (tag.getBoolean(DEFENSE) ? "engaged: adaptations grow twice as fast and block 75%." : "released."), ChatFormatting.AQUA);
        } else if (mode == MODE_ARCHIVE) {
            // Swaps the active adaptations with the archived loadout; a loaded loadout lasts one minute.
            CompoundTag current = tag.getCompound(ADAPTATIONS), archived = tag.getCompound(ARCHIVE);
            long until = player.level().getGameTime() + ARCHIVE_TICKS;
            // Only the loaded set gets a fresh one-minute Until. The stored set keeps its old
            // times, which onTick does not check while they sit in ARCHIVE.
            for (String key : archived.getAllKeys()) archived.getCompound(key).putLong("Until", until);
            tag.put(ADAPTATIONS, archived);
            // The swap also works with empty sets: with nothing archived, all active adaptations
            // are stored and none remain active.
            tag.put(ARCHIVE, current);
            instance.setCoolDown(10, MODE_ARCHIVE);
            NewSkillSupport.send(player, "Archive: stored " + current.getAllKeys().size() + " adaptation(s), loaded " + archived.getAllKeys().size() + " for one minute.", ChatFormatting.AQUA);
        } else openManagement(player, instance);
        // One markDirty covers all three branches.
        instance.markDirty();
    }

    /** Damage of an adapted kind is halved (75% in Defense Mode); every hit advances that kind's adaptation. */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        CompoundTag tag = instance.getOrCreateTag(), all = tag.getCompound(ADAPTATIONS);
        // The kind is the damage source's message id in lower case.
        String kind = source.getMsgId().toLowerCase(Locale.ROOT);
        boolean defense = tag.getBoolean(DEFENSE);
        // An existing key contained in the kind is reused, so a converted key "fire" also matches
        // a kind such as "onfire". Otherwise the kind itself starts a new entry. When several keys
        // match, the first in the tag's key order wins.
        String key = all.getAllKeys().stream().filter(kind::contains).findFirst().orElse(kind);
        CompoundTag adaptation = all.getCompound(key);
        int before = adaptation.getInt("Hits");
        // The reduction uses the count before this hit, so the hit that completes an adaptation is
        // taken in full.
        if (before >= HITS_TO_ADAPT) amount.set(amount.get() * (defense ? 0.25F : 0.5F));
        // Hits stop at HITS_TO_ADAPT, and Until is refreshed on every hit, so steady exposure
        // keeps an adaptation alive.
        adaptation.putInt("Hits", Math.min(HITS_TO_ADAPT, before + (defense ? 2 : 1)));
        adaptation.putLong("Until", entity.level().getGameTime() + ADAPTATION_TICKS);
        // Putting the entry and the map back is needed when getCompound returned a new, empty
        // compound for a missing key.
        all.put(key, adaptation);
        tag.put(ADAPTATIONS, all);
        // Only the step from incomplete to complete trims, plays the sound, awards mastery and
        // announces; later hits on a completed kind do none of this.
        if (before < HITS_TO_ADAPT && adaptation.getInt("Hits") >= HITS_TO_ADAPT) {
            trim(all, key);
            playAdaptationSound(entity);
            instance.addMasteryPoint(entity);
            NewSkillSupport.send(entity, "Adapted to " + pretty(key) + ".", ChatFormatting.AQUA);
        } else if (before < HITS_TO_ADAPT && entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("Adapting to " + pretty(key) + ": " + adaptation.getInt("Hits") + "/" + HITS_TO_ADAPT).withStyle(ChatFormatting.DARK_AQUA), true);
        }
        instance.markDirty();
        return true;
    }

    // Only getMaxActiveAdaptations() completed adaptations stay: the one expiring soonest gives way.
    private void trim(CompoundTag all, String keep) {
        // Lists completed entries other than keep, soonest Until first; incomplete entries never
        // count against the cap.
        List<String> adapted = all.getAllKeys().stream().filter(k -> all.getCompound(k).getInt("Hits") >= HITS_TO_ADAPT && !k.equals(keep)).sorted((a, b) ->
                Long.compare(all.getCompound(a).getLong("Until"), all.getCompound(b).getLong("Until"))).toList();
        // Removes enough that, with keep, no more than the cap remain. With a cap of 3 and 3
        // others completed, 3 + 1 - 3 = 1 is removed, the one soonest to expire; with fewer, the
        // loop does not run.
        for (int i = 0; i < adapted.size() + 1 - getMaxActiveAdaptations(); i++) all.remove(adapted.get(i));
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs server-side once every 20 ticks.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0) return;
        CompoundTag tag = instance.getOrCreateTag(), all = tag.getCompound(ADAPTATIONS);
        long now = entity.level().getGameTime();
        // Iterates a copy of the key set because entries are removed while looping; complete and
        // incomplete entries expire alike.
        for (String key : List.copyOf(all.getAllKeys())) if (all.getCompound(key).getLong("Until") <= now) all.remove(key);
        // Resistances learned while the adaptation line controls defensive growth become adaptations instead.
        List<String> kept = DivineBlessingSkill.readStringList(tag, KEPT);
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            // Resistances listed in KEPT stay skills; any other resistance or nullification is
            // converted.
            if (!isResistance(learned) || kept.contains(String.valueOf(learned.getSkillId()))) continue;
            // The key is the skill path with "_attack", "_resistance" and "_nullification"
            // removed, so a path "fire_attack_resistance" would become "fire".
            String key = learned.getSkillId().getPath().replace("_attack", "").replace("_resistance", "").replace("_nullification", "");
            // The skill is forgotten and replaced by an already complete adaptation with a fresh
            // ten minutes, then trimmed to the cap.
            storage.forgetSkill(learned.getSkillId());
            CompoundTag adaptation = new CompoundTag();
            adaptation.putInt("Hits", HITS_TO_ADAPT);
            adaptation.putLong("Until", now + ADAPTATION_TICKS);
            all.put(key, adaptation);
            trim(all, key);
            NewSkillSupport.send(entity, learned.getDisplayName().getString() + " became an adaptation to " + pretty(key) + ".", ChatFormatting.AQUA);
        }
        tag.put(ADAPTATIONS, all);
        instance.markDirty();
    }

    private static String pretty(String key) {
        // Underscores and dots become spaces and the first letter is capitalised, so "dark_flame"
        // becomes "Dark flame"; an empty key shows "?".
        String text = key.replace('_', ' ').replace('.', ' ');
        return text.isEmpty() ? "?" : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static Optional<ManasSkillInstance> adaptor(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> sila = storage.getSkill(ModSkills.SWORD_DIVERGENT_SILA.get());
        // Uses the SWORD_DIVERGENT_SILA instance when the player has it; otherwise the ADAPTOR
        // instance.
        return sila.isPresent() ? sila : storage.getSkill(ModSkills.ADAPTOR.get());
    }

    /** Adaptation Management: inspect or delete stored adaptations. */
    public static void openManagement(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag(), all = tag.getCompound(ADAPTATIONS);
        long now = player.level().getGameTime();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String key : all.getAllKeys()) {
            CompoundTag adaptation = all.getCompound(key);
            int hits = adaptation.getInt("Hits");
            // Completed entries get the §b colour code, and incomplete ones show Hits out of 5.
            // Remaining time is in whole seconds clamped at zero, and each entry's action carries
            // its key for handleGuiAction.
            entries.add(new TensuraListMenu.Entry((hits >= HITS_TO_ADAPT ? "§bAdapted: " : "Adapting: ") + pretty(key) + (hits >= HITS_TO_ADAPT ? "" : " " + hits + "/" + HITS_TO_ADAPT),
                    Math.max(0L, adaptation.getLong("Until") - now) / 20L + "s left • click to delete", "adapt|delete|" + key, "minecraft:shield"));
        }
        // An empty map shows one placeholder whose "noop" action handleGuiAction rejects.
        if (entries.isEmpty()) entries.add(new TensuraListMenu.Entry("No adaptations", "Survive damage to begin adapting.", "noop", "minecraft:barrier"));
        // A skill that is not an AdaptorSkill shows a cap of 0.
        int max = instance.getSkill() instanceof AdaptorSkill skill ? skill.getMaxActiveAdaptations() : 0;
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADAPTOR, "Adaptation Management", "Max " + max + " active • Defense Mode "
                + (tag.getBoolean(DEFENSE) ? "on" : "off") + " • Archive holds " + tag.getCompound(ARCHIVE).getAllKeys().size(), "adaptations", entries);
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        // The split limit of 3 keeps the whole remainder as the key. A null action yields no parts
        // and is rejected.
        String[] parts = action == null ? new String[0] : action.split("\\|", 3);
        Optional<ManasSkillInstance> instance = adaptor(player);
        // Only "adapt|delete|<key>" is handled, and only when an adaptor instance exists; anything
        // else returns false.
        if (parts.length < 3 || !parts[0].equals("adapt") || !parts[1].equals("delete") || instance.isEmpty()) return false;
        CompoundTag all = instance.get().getOrCreateTag().getCompound(ADAPTATIONS);
        // Unknown keys, such as one that expired before the click, return false without changes.
        if (!all.contains(parts[2])) return false;
        all.remove(parts[2]);
        instance.get().getOrCreateTag().put(ADAPTATIONS, all);
        instance.get().markDirty();
        // Reopens the menu so the list shows the deletion.
        openManagement(player, instance.get());
        return true;
    }
}
