/*
 * Implements the regression skill as static helpers over one compound kept under PlayerPersisted
 * in the player's persistent data. That compound holds worldlines, per-category archive
 * selections, an origin race, a pending transmission list, sealed and fatal flags, and counters of
 * returned uniques and ultimates. onTakenDamage turns lethal damage into a paused death and opens
 * the menu, whose clicks reach regress or refuse through handleArchiveAction. regress records
 * learned skills by category as a new worldline, strips unprotected skills, resets race, position,
 * health and energy, and grants a random unique. confirm seals selections from past worldlines
 * into the pending list, and onTick drains that list each second as configured energy thresholds
 * are met.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.gui.RegressorTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * The worldline skill. Fatal damage pauses death and offers REGRESS / REFUSE; a regression records the old worldline, clears ordinary
 * progression, applies the chosen origin race and starts a new life. The Regression Archive (selected per category, limits in
 * regressor.toml) transmits archived abilities back as the new life grows. Data lives in the player's PlayerPersisted tag.
 */
public class RegressorSkill extends Skill {
    /**
     * Archive categories in menu order; a skill whose category() result is not listed here is
     * never recorded.
     */
    private static final List<String> CATEGORIES = List.of("resistance", "intrinsic", "common", "extra", "battlewill", "magic", "unique", "ultimate");
    private static final String KEY = "JeremisRegressor", WORLDLINES = "Worldlines", SELECTION = "Selection", RACE = "OriginRace", PENDING = "Pending",
            CONFIRMED = "Confirmed", UNIQUES = "ReturnedUniques", ULTIMATES = "ReturnedUltimates", FATAL = "FatalPending";
    /**
     * In-memory, not saved: players whose next damage check must let death through, set only
     * around the kill in refuse.
     */
    private static final Set<UUID> REFUSING = new HashSet<>();

    public RegressorSkill() { super(SkillType.UNIQUE); }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/regressor.png"); }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return "regressor.worldline_archive"; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Any press by a player opens the page; mode and hold time are ignored.
        if (entity instanceof ServerPlayer player) openWorldlineArchive(player);
    }

    // ---- data (PlayerPersisted survives death)

    private static CompoundTag data(ServerPlayer player) {
        // Returns a copy, so edits take effect only through save; a missing compound reads as
        // empty.
        return player.getPersistentData().getCompound("PlayerPersisted").getCompound(KEY).copy();
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        // Copies the outer tag, replaces this skill's entry and writes it back, leaving other
        // PlayerPersisted entries untouched.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted").copy();
        persisted.put(KEY, data);
        player.getPersistentData().put("PlayerPersisted", persisted);
    }

    // ---- the archive as the menus read it

    public static List<String> archiveSummary(ServerPlayer player) {
        CompoundTag data = data(player);
        ManasRace race = originRace(player);
        return List.of("Origin Race: " + (race == null ? "Unchanged" : race.getName().getString()),
                "Regressions: " + data.getList(WORLDLINES, Tag.TAG_COMPOUND).size(), "Awaiting transmission: " + data.getList(PENDING, Tag.TAG_STRING).size());
    }

    /** The categories whose configured limit is above zero. */
    public static List<String> archiveCategories() { return CATEGORIES.stream().filter(c -> archiveSelectionLimit(c) > 0).toList(); }

    public static List<String> archiveSelection(ServerPlayer player, String category) {
        return DivineBlessingSkill.readStringList(data(player).getCompound(SELECTION), category);
    }

    /**
     * Unknown categories get 0, which hides them from archiveCategories and makes toggles on them
     * fail.
     */
    public static int archiveSelectionLimit(String category) { return CATEGORIES.contains(category) ? RegressorConfig.selectionLimit(category) : 0; }

    public static List<CompoundTag> worldlineEntries(ServerPlayer player) {
        List<CompoundTag> out = new ArrayList<>();
        ListTag lines = data(player).getList(WORLDLINES, Tag.TAG_COMPOUND);
        for (int i = 0; i < lines.size(); i++) out.add(lines.getCompound(i));
        return out;
    }

    public static List<String> worldlineSkills(CompoundTag line, String category) { return DivineBlessingSkill.readStringList(line, category); }

    public static String skillDisplayName(String id) {
        ManasSkill skill = skill(id);
        // Falls back to the raw id when it fails to parse or is not registered.
        return skill == null ? id : skill.getName().getString();
    }

    public static Iterable<String> pendingTransmission(ServerPlayer player) { return DivineBlessingSkill.readStringList(data(player), PENDING); }

    /** The Regressor page: REGRESS / REFUSE while death is paused, then the archive, the worldlines and transmission. */
    public static void openWorldlineArchive(ServerPlayer player) {
        CompoundTag data = data(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // REGRESS and REFUSE are offered only while death is paused.
        if (data.getBoolean(FATAL)) {
            entries.add(new TensuraListMenu.Entry("§cREGRESS", "Record this worldline and begin again from the origin.", "regress", "minecraft:clock"));
            entries.add(new TensuraListMenu.Entry("REFUSE", "Let this death happen normally.", "refuse", "minecraft:skeleton_skull"));
        }
        entries.add(new TensuraListMenu.Entry("Regression Archive", "Origin race and the abilities each category carries forward.", "open_initial", "minecraft:book"));
        entries.add(new TensuraListMenu.Entry("Worldline Archive", data.getList(WORLDLINES, Tag.TAG_COMPOUND).size() + " recorded regression(s).", "open_worldlines", "minecraft:clock"));
        entries.add(new TensuraListMenu.Entry("Transmission Management", data.getList(PENDING, Tag.TAG_STRING).size() + " archived abilities await restoration.",
                "open_transmission", "minecraft:ender_eye"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, data.getBoolean(FATAL) ? "Fatal Damage — Death Paused" : "Regressor",
                data.getBoolean(FATAL) ? "Choose REGRESS or REFUSE." : "Worldline archive, transmission and fatal-choice controls.", entries);
    }

    /** Clicks of the REGRESSOR menus the menu does not handle itself. */
    public static boolean handleArchiveAction(ServerPlayer player, String action) {
        // Actions look like name, name|arg or name|category|skill id; the limit of 3 keeps any
        // further bar inside the last part. A null action yields no parts.
        String[] parts = action == null ? new String[0] : action.split("\\|", 3);
        if (parts.length == 0) return false;
        CompoundTag data = data(player);
        switch (parts[0]) {
            case "regress", "refuse" -> {
                // Ignored unless death is paused, so a stale click cannot regress or kill.
                if (!data.getBoolean(FATAL)) return false;
                player.closeContainer();
                if (parts[0].equals("regress")) regress(player);
                else refuse(player);
            }
            case "open_transmission" -> RegressorTensuraMenus.openTransmission(player);
            case "cycle_race" -> {
                List<ManasRace> races = baseRaces(player);
                if (races.isEmpty()) return false;
                // Steps to the next base race and wraps around; if the current origin is not a
                // base race, indexOf gives -1 and the first race is chosen.
                ManasRace next = races.get((races.indexOf(originRace(player)) + 1) % races.size());
                data.putString(RACE, String.valueOf(next.getRegistryName()));
                save(player, data);
                RegressorTensuraMenus.openInitial(player);
            }
            case "toggle" -> {
                // Needs both a category and a skill id, and the category must have a positive
                // limit.
                if (parts.length < 3 || archiveSelectionLimit(parts[1]) <= 0) return false;
                CompoundTag selection = data.getCompound(SELECTION);
                List<String> chosen = DivineBlessingSkill.readStringList(selection, parts[1]);
                // Removing always works. Adding needs free space and a recorded worldline that
                // held this skill in the same category; otherwise false is returned and nothing is
                // saved. A full category still saves the unchanged list and reopens the page.
                if (chosen.contains(parts[2])) chosen.remove(parts[2]);
                else if (chosen.size() >= archiveSelectionLimit(parts[1])) NewSkillSupport.send(player, "That category is full.", ChatFormatting.RED);
                else if (worldlineEntries(player).stream().anyMatch(line -> worldlineSkills(line, parts[1]).contains(parts[2]))) chosen.add(parts[2]);
                else return false;
                DivineBlessingSkill.writeStringList(selection, parts[1], chosen);
                data.put(SELECTION, selection);
                save(player, data);
                RegressorTensuraMenus.openInitialCategory(player, parts[1]);
            }
            case "confirm" -> {
                // Sealing happens once per life; regress clears CONFIRMED.
                if (data.getBoolean(CONFIRMED)) {
                    NewSkillSupport.send(player, "The Regression Archive is already sealed for this life.", ChatFormatting.GRAY);
                    return true;
                }
                List<String> pending = new ArrayList<>();
                // Pending is the union of selections across enabled categories, with no duplicates
                // and no skills the player already knows.
                for (String category : archiveCategories()) for (String id : archiveSelection(player, category)) {
                    if (!pending.contains(id) && SkillAPI.getSkillsFrom(player).getSkill(ResourceLocation.parse(id)).isEmpty()) pending.add(id);
                }
                DivineBlessingSkill.writeStringList(data, PENDING, pending);
                data.putBoolean(CONFIRMED, true);
                save(player, data);
                NewSkillSupport.send(player, "Regression Archive sealed: " + pending.size() + " abilities begin their transmission.", ChatFormatting.AQUA);
                RegressorTensuraMenus.openTransmission(player);
            }
            case "priority" -> {
                List<String> pending = DivineBlessingSkill.readStringList(data, PENDING);
                // Moves the chosen pending id to the front so onTick tries it first; an id not in
                // the list returns false.
                if (parts.length < 2 || !pending.remove(parts[1])) return false;
                pending.add(0, parts[1]);
                DivineBlessingSkill.writeStringList(data, PENDING, pending);
                save(player, data);
                RegressorTensuraMenus.openTransmission(player);
            }
            default -> { return false; }
        }
        return true;
    }

    // ---- races

    /** Races that evolve from nothing, by id. */
    private static List<ManasRace> baseRaces(ServerPlayer player) {
        // Sorted by registry id so cycling order is stable; a base race is one that reports no
        // previous evolutions.
        return RaceAPI.getRaceRegistry().getIds().stream().sorted().map(RaceAPI.getRaceRegistry()::get)
                .filter(race -> race != null && race.getPreviousEvolutions(new ManasRaceInstance(race), player).isEmpty()).toList();
    }

    /** The chosen origin race, else the base of the current race's line. */
    private static ManasRace originRace(ServerPlayer player) {
        // A stored id that is missing, unparsable or unregistered falls back to the current race's
        // line.
        ResourceLocation chosen = ResourceLocation.tryParse(data(player).getString(RACE));
        ManasRace race = chosen == null ? null : RaceAPI.getRaceRegistry().get(chosen);
        if (race != null) return race;
        race = RaceAPI.getRaceFrom(player).getRace().map(ManasRaceInstance::getRace).orElse(null);
        // Walks back through first previous evolutions for at most 16 steps; a race two evolutions
        // deep reaches its base in two. The cap bounds the walk even if evolutions loop.
        for (int i = 0; race != null && i < 16; i++) {
            List<ManasRace> previous = race.getPreviousEvolutions(new ManasRaceInstance(race), player);
            if (previous.isEmpty()) break;
            race = previous.get(0);
        }
        return race;
    }

    // ---- the fatal choice

    /** Fatal damage (after the Paid Service began) pauses death until REGRESS or REFUSE; while paused no damage lands. */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Only players with an active Paid Service are affected. A pending refusal is consumed
        // here, so the kill in refuse goes through.
        if (!(entity instanceof ServerPlayer player) || !PaidServiceManager.isActive(player) || REFUSING.remove(player.getUUID())) return true;
        CompoundTag data = data(player);
        // Before the pause, damage below health plus absorption passes; 15 damage at 10 health and
        // 4 absorption counts as fatal.
        if (!data.getBoolean(FATAL) && amount.get() < player.getHealth() + player.getAbsorptionAmount()) return true;
        // From here on, every hit is zeroed, including each hit while the pause lasts.
        amount.set(0F);
        // Only the first fatal hit sets the flag, announces the pause and opens the menu; later
        // hits are just cancelled.
        if (!data.getBoolean(FATAL)) {
            data.putBoolean(FATAL, true);
            save(player, data);
            NewSkillSupport.send(player, "Death pauses. The worldline waits for your choice: REGRESS or REFUSE.", ChatFormatting.DARK_RED);
            openWorldlineArchive(player);
        }
        return false;
    }

    private static void refuse(ServerPlayer player) {
        CompoundTag data = data(player);
        // The flag is cleared first so the kill is not caught by the paused branch, and REFUSING
        // lets it through onTakenDamage. The UUID is removed afterwards in case no damage check
        // consumed it.
        data.remove(FATAL);
        save(player, data);
        REFUSING.add(player.getUUID());
        player.kill();
        REFUSING.remove(player.getUUID());
    }

    private static void regress(ServerPlayer player) {
        CompoundTag data = data(player);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ListTag lines = data.getList(WORLDLINES, Tag.TAG_COMPOUND);
        CompoundTag line = new CompoundTag();
        // Worldlines are numbered from 1 and record the current race id when there is one.
        line.putInt("Number", lines.size() + 1);
        RaceAPI.getRaceFrom(player).getRace().map(ManasRaceInstance::getRaceId).ifPresent(id -> line.putString("Race", id.toString()));
        for (String category : CATEGORIES) {
            List<String> ids = new ArrayList<>();
            for (ManasSkillInstance learned : storage.getLearnedSkills()) {
                // Per category, the record keeps only non-temporary, unprotected learned skills
                // whose category() matches.
                if (!learned.isTemporarySkill() && !TheOldestDreamSkill.isProtectedSkill(learned.getSkillId()) && category.equals(category(learned.getSkill())))
                    ids.add(learned.getSkillId().toString());
            }
            DivineBlessingSkill.writeStringList(line, category, ids);
        }
        lines.add(line);
        data.put(WORLDLINES, lines);
        // Ordinary progression ends: every unprotected ability goes, the origin race (and its base energy) is applied anew.
        for (ManasSkillInstance learned : storage.getLearnedSkills()) if (!TheOldestDreamSkill.isProtectedSkill(learned.getSkillId())) storage.forgetSkill(learned.getSkillId());
        // The origin race is resolved after skills are cleared; a null result leaves the race
        // unchanged.
        ManasRace race = originRace(player);
        if (race != null) RaceAPI.getRaceFrom(player).setRace(race);
        // The target is always the overworld's shared spawn, whatever dimension the player is in.
        ServerLevel overworld = player.getServer().overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        int y = spawn.getY();
        // Scans down from the top of the build height for the highest non-air block in the spawn
        // column and stands on it; if none is found, the spawn Y is kept.
        for (int top = overworld.getMaxBuildHeight() - 1; top > overworld.getMinBuildHeight(); top--) {
            if (!overworld.getBlockState(new BlockPos(spawn.getX(), top, spawn.getZ())).isAir()) { y = top + 1; break; }
        }
        player.teleportTo(overworld, spawn.getX() + 0.5D, y, spawn.getZ() + 0.5D, player.getYRot(), 0F);
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Magicules and aura restart at zero.
        existence.setMagicule(0D);
        existence.setAura(0D);
        existence.markDirty();
        // A 20-tick recovery effect at amplifier 254.
        player.addEffect(new MobEffectInstance(ModEffects.REGRESSION_RECOVERY, 20, 254));
        // Clears the fatal, sealed and pending entries and resets the return counters, but keeps
        // the selections and origin race for the new life.
        data.remove(FATAL);
        data.remove(CONFIRMED);
        data.remove(PENDING);
        data.putInt(UNIQUES, 0);
        data.putInt(ULTIMATES, 0);
        save(player, data);
        // Each new life receives one random ordinary Unique that does not duplicate an archived one.
        List<String> archived = archiveSelection(player, "unique");
        List<ManasSkill> pool = new ArrayList<>(DivineBlessingSkill.ordinaryUniques());
        // Excludes uniques still held (protected ones survived the clearing) and any picked in the
        // archive's unique category.
        pool.removeIf(skill -> storage.getSkill(skill).isPresent() || archived.contains(String.valueOf(skill.getRegistryName())));
        if (!pool.isEmpty()) storage.learnSkill(pool.get(player.getRandom().nextInt(pool.size())).createDefaultInstance(), Component.literal("The new worldline grants a Unique Skill."));
        ReturnerManager.onReincarnation(player);
        // The event carries the new worldline count.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.REGRESSION, player).value(lines.size()).build());
        NewSkillSupport.send(player, "REGRESSION. Worldline " + lines.size() + " has been recorded; a new life begins.", ChatFormatting.DARK_AQUA);
    }

    private static String category(ManasSkill skill) {
        // Resist skills are checked first, then package names of the concrete class, then the
        // Tensura skill type; anything else is null and fits no category.
        String className = skill.getClass().getName();
        if (skill instanceof ResistSkill) return "resistance";
        if (className.contains(".battlewill.")) return "battlewill";
        if (className.contains(".magic.")) return "magic";
        return skill instanceof Skill tensura ? tensura.getType().getSerializedName() : null;
    }

    // ---- each second: the paused death waits; archived abilities return as the new life reaches the thresholds

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs once a second, and only for players.
        if (!(entity instanceof ServerPlayer player) || entity.tickCount % 20 != 0) return;
        CompoundTag data = data(player);
        if (data.getBoolean(FATAL)) {
            // While paused, slowness and weakness at amplifier 127 for 40 ticks, renewed each
            // second, with particles hidden.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 127, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 127, false, false));
            // Every 100 ticks the page reopens if the player closed it; transmission waits until
            // the choice is made.
            if (entity.tickCount % 100 == 0 && !(player.containerMenu instanceof TensuraListMenu)) openWorldlineArchive(player);
            return;
        }
        List<String> pending = DivineBlessingSkill.readStringList(data, PENDING);
        if (pending.isEmpty()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        double maxMp = EnergyHelper.getMaxMagicule(player), ep = EnergyHelper.getMaxEP(player);
        double start = RegressorConfig.threshold("ultimate_start_ep"), all = RegressorConfig.threshold("ultimate_all_ep");
        int uniques = data.getInt(UNIQUES), ultimates = data.getInt(ULTIMATES);
        // The ultimate budget counts those already returned plus those still pending.
        int ultimateTotal = ultimates + (int) pending.stream().filter(id -> "ultimate".equals(category(skill(id)))).count();
        // Allowed ultimates scale between the two thresholds, at least 1 once past the start. With
        // start 100, all 300 and 4 in total, EP 150 gives ceil(4*50/200)=1 and EP 250 gives 3. The
        // max with 1 avoids division by zero.
        int ultimateAllowed = ep >= all ? ultimateTotal : ep >= start ? Math.max(1, (int) Math.ceil(ultimateTotal * (ep - start) / Math.max(1D, all - start))) : 0;
        List<String> left = new ArrayList<>();
        for (String id : pending) {
            ManasSkill skill = skill(id);
            // Unknown or already held skills are dropped from the list without a message.
            if (skill == null || storage.getSkill(skill).isPresent()) continue;
            String category = category(skill);
            // Uniques wait for max Magicules, with a separate threshold for the first; ultimates
            // need room in the allowance; other categories are ready at once. The counters rise
            // within the loop, so a second unique in the same pass faces the later threshold.
            boolean ready = "unique".equals(category) ? maxMp >= RegressorConfig.threshold(uniques == 0 ? "first_unique_max_mp" : "unique_max_mp")
                    : !"ultimate".equals(category) || ultimates < ultimateAllowed;
            // An id that is not ready or fails to learn stays in the list in its original order.
            if (!ready || !storage.learnSkill(skill.createDefaultInstance(), Component.literal("Transmission restored " + skill.getName().getString() + "."))) {
                left.add(id);
                continue;
            }
            if ("unique".equals(category)) uniques++;
            if ("ultimate".equals(category)) ultimates++;
        }
        // If nothing was restored or dropped, nothing is saved.
        if (left.size() == pending.size()) return;
        DivineBlessingSkill.writeStringList(data, PENDING, left);
        data.putInt(UNIQUES, uniques);
        data.putInt(ULTIMATES, ultimates);
        save(player, data);
    }

    private static ManasSkill skill(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null ? null : SkillAPI.getSkillRegistry().get(key);
    }
}
