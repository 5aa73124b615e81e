/*
 * Defines one race template per Dokkaebi stage, with each stage's stats, ranges and evolution
 * targets read from the Stage enum. Long-lived progress (hosted counts, chickens eaten, promotion,
 * the King grant, the flight flag) lives in the player's persistent "PlayerPersisted" compound
 * under KEY. Every change to it goes through data() and then save(). Ability cooldowns and the
 * current barrier cell live in the race instance's own tag, which markDirty() persists. The server
 * tick runs flight, throne, cell-expiry and promotion logic once a second, while onActivateAbility
 * turns a key press into sense, cap or a stage-specific enforcement. The King throne is shared
 * server state held by DokkaebiThroneData, and claimThrone, tickThrone and onTick keep one player
 * on it.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** The seven-stage Dokkaebi line: stats, evolution gates, hosting authority, passives and the racial intrinsics. */
public final class DokkaebiRace extends DefaultRace {
    /**
     * The declaration order is the evolution chain: next(), getPreviousEvolutions and every
     * ordinal comparison rely on EGG..KING staying in this order. The "required" columns describe
     * what it takes to reach this stage, because getEvolutionRequirements reads them from the next
     * stage.
     */
    public enum Stage {
        // name, hp, shp, scale, mp min/max, aura min/max, attack, knockback resistance, required EP, required hosted, hosting grade (-1 = none)
        EGG("Dokkaebi Egg", 10, 30, 0.35, 100, 150, 500, 750, 0.5, 0, 0, 0, -1),
        /**
         * Low-grade is the first stage with a hosting grade; reaching it from the Egg needs only
         * 1,000 EP and no hosted scenarios.
         */
        LOW("Low-grade Dokkaebi", 20, 80, 0.5, 700, 950, 1_200, 1_800, 1, 0, 1_000, 0, 2),
        INTERMEDIATE("Intermediate-grade Dokkaebi", 35, 150, 0.7, 2_500, 4_000, 4_000, 6_000, 2, 0, 25_000, 0, 3),
        /**
         * Semi-Advanced is the first target that also demands hosted scenarios (20), and the first
         * stage whose sneak press acts on a target.
         */
        SEMI_ADVANCED("Semi-Advanced-grade Dokkaebi", 60, 300, 1.0, 10_000, 16_000, 15_000, 24_000, 3, 0.1, 150_000, 20, 4),
        ADVANCED("Advanced-grade Dokkaebi", 200, 800, 1.2, 80_000, 200_000, 80_000, 200_000, 5, 0.2, 500_000, 30, 5),
        /**
         * The scale column becomes an added modifier of scale - 1.0: Great adds +1.0, while King
         * adds 0 and so stays at normal size.
         */
        GREAT("Great Dokkaebi", 500, 2_000, 2.0, 500_000, 1_000_000, 400_000, 850_000, 8, 0.4, 1_000_000, 50, 8),
        KING("Dokkaebi King", 1_000, 10_000, 1.0, 4_500_000, 5_500_000, 2_500_000, 4_000_000, 12, 0.5, 10_000_000, 75, 9);

        final String display;
        final double hp, shp, scale, mpMin, mpMax, auraMin, auraMax, attack, knockback, requiredEp;
        final int requiredHosted, grade;
        Stage(String display, double hp, double shp, double scale, double mpMin, double mpMax, double auraMin, double auraMax, double attack,
              double knockback, double requiredEp, int requiredHosted, int grade) {
            this.display = display; this.hp = hp; this.shp = shp; this.scale = scale; this.mpMin = mpMin; this.mpMax = mpMax; this.auraMin = auraMin; this.auraMax = auraMax;
            this.attack = attack; this.knockback = knockback; this.requiredEp = requiredEp; this.requiredHosted = requiredHosted; this.grade = grade;
        }
        /**
         * Returns null for KING, which callers treat as "no further stage".
         */
        Stage next() { return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null; }
        /** The registered race id: "Semi-Advanced-grade Dokkaebi" is jeremis_tensura:semi_advanced_grade_dokkaebi. */
        String id() { return display.toLowerCase(Locale.ROOT).replaceAll("[ -]", "_"); }
    }

    /**
     * HOSTED through KING_GRANT are keys in the persistent player compound. COOLDOWN is a prefix
     * joined with an ability key such as "cap", and COOLDOWN keys, CELL and CELL_UNTIL are written
     * to the race instance tag.
     */
    private static final String KEY = "JeremisDokkaebi", HOSTED = "Hosted", FAILED = "Failed", INCARNATION = "IncarnationScenarios",
            CHICKEN = "RawChickenEaten", PROMOTED = "BureauPromoted", PROMOTION_MINUTES = "PromotionMinutes", KING_GRANT = "KingProbabilityGranted",
            COOLDOWN = "DokkaebiCooldown_", CELL = "DokkaebiCell", CELL_UNTIL = "DokkaebiCellUntil";
    /**
     * Marks that this race turned flight on, so tickThrone only revokes flight it granted itself.
     */
    private static final String FLIGHT = "DokkaebiFlightGranted";
    /**
     * Control effects a King has stripped every second in onTick.
     */
    private static final List<Holder<MobEffect>> CONTROL = List.of(MobEffects.MOVEMENT_SLOWDOWN, MobEffects.DIG_SLOWDOWN, MobEffects.WEAKNESS,
            MobEffects.BLINDNESS, MobEffects.CONFUSION, MobEffects.LEVITATION);

    private final Stage stage;
    private final RaceConfig.Default config;

    /**
     * Each stage is a separate registered race instance built from its Stage; only the Egg uses
     * HARD difficulty.
     */
    public DokkaebiRace(Stage stage) {
        super(stage == Stage.EGG ? Difficulty.HARD : Difficulty.INTERMEDIATE);
        this.stage = stage;
        this.config = new StageConfig(stage);
        // The modifier id is per stage, e.g. "dokkaebi_semi_advanced".
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "dokkaebi_" + stage.name().toLowerCase(Locale.ROOT));
        // Vanilla scale starts at 1.0, so an Egg adds 0.35 - 1.0 = -0.65 and ends at 0.35.
        addAttributeModifier(Attributes.SCALE, id, stage.scale - 1.0, AttributeModifier.Operation.ADD_VALUE);
    }

    // ---- static queries

    public static Stage currentStage(ServerPlayer player) {
        // Null when the player has no race or a race that is not a DokkaebiRace.
        return RaceAPI.getRaceFrom(player).getRace()
                .map(i -> i.getRace() instanceof DokkaebiRace race ? race.stage : null).orElse(null);
    }

    /** The highest {@code Scenario.Difficulty.level} the player may host; -1 when it cannot host (not a Dokkaebi, or an Egg). */
    public static int maximumScenarioGrade(ServerPlayer player) {
        Stage stage = currentStage(player);
        return stage == null ? -1 : stage.grade;
    }

    /**
     * Missing NBT ints read as 0, so a player who never hosted returns 0.
     */
    public static int exactlyTrackedHostedScenarios(ServerPlayer player) { return data(player).getInt(HOSTED); }

    /** Evolution progress: the Dokkaebi-only counter, or legacy Sponsor completions from older worlds when higher. */
    public static int hostedScenarios(ServerPlayer player) { return Math.max(exactlyTrackedHostedScenarios(player), ConstellationData.completedQuests(player)); }

    public static int failedHostedScenarios(ServerPlayer player) { return data(player).getInt(FAILED); }

    /**
     * Reads the target stage's column: an Intermediate player gets 20 (Semi-Advanced), while a
     * King or a non-Dokkaebi gets 0.
     */
    public static int requiredHostedForNext(ServerPlayer player) {
        Stage stage = currentStage(player);
        return stage == null || stage.next() == null ? 0 : stage.next().requiredHosted;
    }

    /** A Dokkaebi-hosted scenario ended; a successful one run for another player also counts as an Incarnation scenario. */
    public static void recordHostedScenario(ServerPlayer host, ServerPlayer incarnation, boolean success) {
        // Counters go to the host only: a success adds to HOSTED, a failure to FAILED, and
        // INCARNATION rises only for a success whose incarnation has a different UUID from the
        // host.
        CompoundTag data = data(host);
        data.putInt(success ? HOSTED : FAILED, data.getInt(success ? HOSTED : FAILED) + 1);
        if (success && !incarnation.getUUID().equals(host.getUUID())) data.putInt(INCARNATION, data.getInt(INCARNATION) + 1);
        save(host, data);
    }

    /** Hook (an item was eaten): an Egg that ate exactly 32 raw chicken may evolve into a Chicken. */
    public static void onItemEaten(ServerPlayer player, ItemStack stack) {
        // Counts raw chicken only while the eater is an Egg; other stages and other foods leave
        // the counter alone.
        if (currentStage(player) != Stage.EGG || !stack.is(Items.CHICKEN)) return;
        CompoundTag data = data(player);
        data.putInt(CHICKEN, data.getInt(CHICKEN) + 1);
        save(player, data);
        // The notice fires only on the step from 31 to 32. A 33rd chicken moves the count past 32,
        // and ateChicken then no longer offers the Chicken evolution.
        if (data.getInt(CHICKEN) == 32) player.sendSystemMessage(Component.literal("Something strange stirs inside the Egg... (Chicken evolution available)").withStyle(ChatFormatting.YELLOW));
    }

    // ---- race template

    @Override public RaceConfig.Default getDefaultConfig() { return config; }
    @Override public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(stage.mpMin, stage.mpMax); }
    @Override public Pair<Double, Double> getBaseAuraRange() { return Pair.of(stage.auraMin, stage.auraMax); }
    @Override public MutableComponent getName() { return Component.literal(stage.display); }
    @Override public ResourceLocation getRaceIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/" + stage.id()); }
    @Override public MutableComponent getRaceDescription() {
        // A negative grade (the Egg) selects the "cannot host" wording.
        return Component.literal(stage.display + " of the Star Stream's channel. " + (stage.grade < 0 ? "Cannot host scenarios yet." : "Hosts scenarios up to its rank's authority."));
    }

    /**
     * Offers the next stage (none for KING) and, for an Egg at exactly 32 chickens, the Chicken
     * race as a branch.
     */
    @Override public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> out = new ArrayList<>();
        if (stage.next() != null) out.add(race(stage.next()));
        if (ateChicken(entity)) out.add(ModRaces.CHICKEN.get());
        return out;
    }

    @Override public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // The previous race is the stage one ordinal lower; the Egg has none.
        return stage == Stage.EGG ? List.of() : List.of(race(Stage.values()[stage.ordinal() - 1]));
    }

    @Override public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return stage.next() == null ? null : race(stage.next()); }

    /**
     * Each requirement is checked against the target stage's thresholds. For a KING or a
     * non-player entity the map comes back empty.
     */
    @Override public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        Map<EvolutionRequirement, Float> out = new LinkedHashMap<>();
        Stage next = stage.next();
        if (next == null || !(entity instanceof ServerPlayer p)) return out;
        // Progress is the max-EP ratio in percent, capped at 100: 12,500 EP toward Intermediate's
        // 25,000 gives 50. The "%,.0f" format prints the threshold as "25,000".
        requirement(out, "Reach " + String.format(Locale.ROOT, "%,.0f", next.requiredEp) + " EP", (float) Math.min(100, EnergyHelper.getMaxEP(p) * 100 / next.requiredEp));
        if (next.requiredHosted > 0) requirement(out, "Host and complete " + next.requiredHosted + " scenarios (" + hostedScenarios(p) + ")", Math.min(100F, hostedScenarios(p) * 100F / next.requiredHosted));
        // Each Incarnation scenario is worth 20%, so 5 reach 100.
        if (next == Stage.ADVANCED) requirement(out, "Complete 5 Incarnation scenarios (" + data(p).getInt(INCARNATION) + ")", Math.min(100F, data(p).getInt(INCARNATION) * 20F));
        if (next == Stage.GREAT) requirement(out, "Receive Bureau promotion", data(p).getBoolean(PROMOTED) ? 100F : 0F);
        // Progress is all-or-nothing: 100 when the throne has no owner or this player already owns
        // it.
        if (next == Stage.KING) requirement(out, "Find the world throne unclaimed", throneFree(p) ? 100F : 0F);
        return out;
    }

    /**
     * The Chicken branch is judged only by the chicken count; any other race that is not this
     * stage's direct successor scores 0.
     */
    @Override public float getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, ManasRace evolution) {
        if (evolution == ModRaces.CHICKEN.get()) return ateChicken(entity) ? 100F : 0F;
        if (!(evolution instanceof DokkaebiRace target) || target.stage != stage.next()) return 0F;
        // Starting at 100 and taking the minimum makes the slowest requirement decide: EP at 50
        // and hosted at 80 gives 50.
        float progress = 100F;
        for (float value : getEvolutionRequirements(instance, entity).values()) progress = Math.min(progress, value);
        return progress;
    }

    /**
     * Covers a King race set directly, e.g. by command, as opposed to reached by evolution.
     */
    @Override public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        super.onRaceSet(instance, entity);
        if (entity instanceof ServerPlayer p && stage == Stage.KING) claimThrone(p);
    }

    @Override public void onRaceEvolution(ManasRaceInstance instance, LivingEntity entity, ManasRaceInstance evolution) {
        super.onRaceEvolution(instance, entity, evolution);
        // Only evolving into KING claims the throne; the check uses the race being evolved into,
        // not this stage.
        if (entity instanceof ServerPlayer p && evolution.getRace() instanceof DokkaebiRace next && next.stage == Stage.KING) claimThrone(p);
    }

    @Override public boolean canTick(ManasRaceInstance instance, LivingEntity entity) { return entity instanceof ServerPlayer; }

    @Override public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        // Everything below runs once every 20 ticks, i.e. once a second.
        if (!(entity instanceof ServerPlayer p) || p.tickCount % 20 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        // From Intermediate on, flight is switched on whenever it is off, and FLIGHT records that
        // this race did it.
        if (stage.ordinal() >= Stage.INTERMEDIATE.ordinal() && !p.getAbilities().mayfly) {
            p.getAbilities().mayfly = true; p.onUpdateAbilities();
            CompoundTag flight = data(p);
            flight.putBoolean(FLIGHT, true); save(p, flight);
        }
        if (stage == Stage.KING) {
            // Re-claims the throne every second. If someone else holds it, this King is demoted
            // and the rest of the tick is skipped.
            if (!DokkaebiThroneData.get(p.getServer()).claim(p.getUUID())) { demote(p); return; }
            CONTROL.forEach(p::removeEffect);
        }
        // Only timed cells (Bureau Detention) carry CELL_UNTIL, and they are torn down once game
        // time reaches it.
        if (tag.contains(CELL_UNTIL) && p.level().getGameTime() >= tag.getLong(CELL_UNTIL)) clearCell(p.level(), tag);
        // 1200 ticks is one minute, matching the per-minute counter that promotionRoll keeps; 1200
        // is a multiple of 20, so the one-second gate never hides it.
        if (stage == Stage.ADVANCED && p.tickCount % 1200 == 0) promotionRoll(p);
    }

    @Override public boolean onHurt(ManasRaceInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!amount.isPresent()) return true;
        // An Egg takes 20% more from hits that have a direct entity.
        if (stage == Stage.EGG && source.getDirectEntity() != null) amount.set(amount.get() * 1.2F);
        // Great takes 80% of incoming damage and King 65%, so 10 damage becomes 8 or 6.5.
        if (stage == Stage.GREAT || stage == Stage.KING) amount.set(amount.get() * (stage == Stage.KING ? 0.65F : 0.8F));
        return true;
    }

    /** Sense; sneak: Dokkaebi Cap, or the stage's enforcement on a target; sprint+sneak at Great/King: Bureau Detention. */
    @Override public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
        // Three gates come first: server side only, then the feature switch, then an active paid
        // service. A press without sneaking just senses.
        if (!(entity instanceof ServerPlayer p) || p.level().isClientSide()) return;
        if (!FeatureConfig.dokkaebiEnabled()) { say(p, "The Dokkaebi package is disabled by server config.", ChatFormatting.RED); return; }
        if (!PaidServiceManager.requireActive(p, "Dokkaebi authority")) return;
        if (!p.isShiftKeyDown()) { sense(p); return; }
        // Picks the entity the player is looking at within 24 blocks.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(p, 24, false);
        CompoundTag tag = instance.getOrCreateTag();
        // With no target, or below Semi-Advanced, sneaking works the Cap. An Egg is refused, and
        // an untimed cell already standing is toggled off. Otherwise a half-size-3 room is built
        // around the player after a 60 s cooldown. Because one cell is stored per instance,
        // building a Cap replaces a running Detention cell.
        if (target == null || stage.ordinal() < Stage.SEMI_ADVANCED.ordinal()) {
            if (stage == Stage.EGG) say(p, "An Egg has no channel authority yet.", ChatFormatting.GRAY);
            else if (tag.contains(CELL) && !tag.contains(CELL_UNTIL)) { clearCell(p.level(), tag); say(p, "Dokkaebi Cap dismissed.", ChatFormatting.GRAY); }
            else if (ready(p, tag, "cap", 60)) { buildCell(p.level(), tag, p.blockPosition(), 3, 0L); say(p, "Dokkaebi Cap: a barrier room closes around you.", ChatFormatting.LIGHT_PURPLE); }
            // Persists the cooldown and cell entries written into the instance tag.
            instance.markDirty();
            return;
        }
        boolean king = stage == Stage.KING;
        // Sprinting while sneaking at Great or King locks the target in a timed cell. The cooldown
        // equals the duration: 30 s with a half-size-2 cell for Great, 60 s with a half-size-3
        // cell for King.
        if (p.isSprinting() && stage.ordinal() >= Stage.GREAT.ordinal()) {
            // ready() leaves the tag untouched when it refuses, so these early returns skip
            // markDirty without losing anything.
            if (!ready(p, tag, "detention", king ? 60 : 30)) return;
            int seconds = king ? 60 : 30;
            // The expiry is absolute game time: 30 s means now + 600 ticks, which onTick compares
            // against.
            buildCell(p.level(), tag, target.blockPosition(), king ? 3 : 2, p.level().getGameTime() + seconds * 20L);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, seconds * 20, king ? 6 : 4));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, seconds * 20, king ? 2 : 1));
            say(p, (king ? "Executive Bureau Detention" : "Bureau Detention") + " seals " + target.getName().getString() + " for " + seconds + " seconds.", ChatFormatting.LIGHT_PURPLE);
        } else switch (stage) {
            case SEMI_ADVANCED -> {
                if (!ready(p, tag, "enforce", 120)) return;
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 1));
                target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 1));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
                target.hurt(p.damageSources().magic(), 20F);
                say(p, "Probability Enforcement suppresses " + target.getName().getString() + ".", ChatFormatting.LIGHT_PURPLE);
            }
            case ADVANCED -> {
                if (!ready(p, tag, "punish", 120)) return;
                target.hurt(p.damageSources().magic(), 80F);
                // Takes 10% of the target's maximum spiritual health off its current value,
                // floored at 0: with a maximum of 500, 50 is removed.
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                existence.setSpiritualHealth(Math.max(0, existence.getSpiritualHealth() - target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.1));
                existence.markDirty();
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 300, 1));
                say(p, "Enforcer's Punishment strikes " + target.getName().getString() + ".", ChatFormatting.LIGHT_PURPLE);
            }
            case GREAT -> {
                if (!ready(p, tag, "judgment", 120)) return;
                // Spends up to 10,000 of the caster's Probability. Damage is 100 + spent / 50, so
                // 10,000 spent deals 300 and an empty balance deals 100.
                double spent = Math.min(ConstellationData.probability(p), 10_000);
                ConstellationData.addProbability(p, -spent);
                target.hurt(p.damageSources().magic(), (float) (100 + spent / 50));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 2));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 400, 2));
                say(p, "Probability Judgment spends " + Math.round(spent) + " Probability on " + target.getName().getString() + ".", ChatFormatting.LIGHT_PURPLE);
            }
            // Only KING reaches this branch, because lower stages returned earlier and the three
            // named cases cover the rest. It applies Glowing (amplifier 0) plus Weakness and
            // Slowness at amplifier 2, each for 1200 ticks (60 s).
            default -> {
                if (!ready(p, tag, "royal", 60)) return;
                for (Holder<MobEffect> effect : List.of(MobEffects.GLOWING, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN))
                    target.addEffect(new MobEffectInstance(effect, 1200, effect == MobEffects.GLOWING ? 0 : 2));
                say(p, "Royal Enforcement marks " + target.getName().getString() + " as a Star Stream violator.", ChatFormatting.GOLD);
            }
        }
        instance.markDirty();
    }

    // ---- helpers

    /** An Egg that ate exactly 32 raw chicken may become a Chicken. */
    private boolean ateChicken(LivingEntity entity) { return stage == Stage.EGG && entity instanceof ServerPlayer p && data(p).getInt(CHICKEN) == 32; }

    private void sense(ServerPlayer p) {
        int ordinary = 0, sponsored = 0, manifestations = 0;
        // A block-sized box inflated by 32 on every side covers roughly 65 blocks across; the
        // caster and dead entities are excluded.
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(p.blockPosition()).inflate(32), e -> e != p && e.isAlive())) {
            // Every counted being glows for 10 s; the last two flags mark the effect as
            // non-ambient with its particles hidden.
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false));
            // Classification order matters: a manifestation is counted first. A player holding a
            // sponsor contract or an NPC Incarnation counts as sponsored, and everything else as
            // ordinary.
            if (e instanceof ConstellationManifestationEntity) manifestations++;
            else if (e instanceof ServerPlayer other && ConstellationData.data(other).hasUUID(ConstellationData.CONTRACT_SPONSOR)
                    || e.getType() == ModEntities.NPC_INCARNATION.get()) sponsored++;
            else ordinary++;
        }
        say(p, "Star Stream Sense: " + ordinary + " ordinary beings, " + sponsored + " sponsored Incarnations, " + manifestations + " Constellation manifestations.", ChatFormatting.AQUA);
    }

    /**
     * Cooldowns are stored as the absolute game tick at which they end. A successful check starts
     * the new cooldown right away, so callers must call this just before acting.
     */
    private static boolean ready(ServerPlayer p, CompoundTag tag, String key, int seconds) {
        long now = p.level().getGameTime();
        if (tag.getLong(COOLDOWN + key) > now) {
            // Remaining seconds round up: 21 ticks left gives (21 + 19) / 20 = 2 s.
            say(p, "On cooldown for " + (tag.getLong(COOLDOWN + key) - now + 19) / 20 + " s.", ChatFormatting.RED);
            return false;
        }
        tag.putLong(COOLDOWN + key, now + seconds * 20L);
        return true;
    }

    /** A hollow barrier box of the given half-size around a point; its positions are kept so it can be removed again. */
    private static void buildCell(Level level, CompoundTag tag, BlockPos center, int half, long until) {
        clearCell(level, tag);
        List<Long> placed = new ArrayList<>();
        for (int x = -half; x <= half; x++) for (int y = -1; y <= 2 * half; y++) for (int z = -half; z <= half; z++) {
            BlockPos pos = center.offset(x, y, z);
            boolean shell = Math.abs(x) == half || Math.abs(z) == half || y == -1 || y == 2 * half;
            if (shell && level.getBlockState(pos).isAir()) { level.setBlock(pos, ModBlocks.DOKKAEBI_BARRIER.get().defaultBlockState(), 3); placed.add(pos.asLong()); }
        }
        tag.putLongArray(CELL, placed.stream().mapToLong(Long::longValue).toArray());
        if (until > 0) tag.putLong(CELL_UNTIL, until); else tag.remove(CELL_UNTIL);
    }

    /**
     * Removes only recorded positions that still hold the barrier block, so anything placed there
     * since survives; both cell keys are then dropped.
     */
    private static void clearCell(Level level, CompoundTag tag) {
        for (long packed : tag.getLongArray(CELL)) {
            BlockPos pos = BlockPos.of(packed);
            if (level.getBlockState(pos).is(ModBlocks.DOKKAEBI_BARRIER.get())) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        tag.remove(CELL);
        tag.remove(CELL_UNTIL);
    }

    /**
     * Runs once a minute for an Advanced Dokkaebi. Nothing happens until max EP reaches Great's
     * 1,000,000 and hosted scenarios reach 50. Each eligible minute then has a 10% chance, and the
     * 60th eligible minute promotes for certain. The counter is saved every time.
     */
    private static void promotionRoll(ServerPlayer p) {
        CompoundTag data = data(p);
        if (data.getBoolean(PROMOTED) || EnergyHelper.getMaxEP(p) < Stage.GREAT.requiredEp || hostedScenarios(p) < Stage.GREAT.requiredHosted) return;
        int minutes = data.getInt(PROMOTION_MINUTES) + 1;
        data.putInt(PROMOTION_MINUTES, minutes);
        if (minutes >= 60 || p.getRandom().nextDouble() < 0.10) {
            data.putBoolean(PROMOTED, true);
            say(p, "[Bureau] You have been promoted. Great Dokkaebi evolution is open.", ChatFormatting.GOLD);
        }
        save(p, data);
    }

    /** Player tick hook (once a second): a King who no longer has the King's race (a race change, a character reset) gives up the throne. */
    public static void tickThrone(ServerPlayer p) {
        if (!(RaceAPI.getRaceFrom(p).getRace().map(ManasRaceInstance::getRace).orElse(null) instanceof DokkaebiRace race && race.stage == Stage.KING)
                && DokkaebiThroneData.get(p.getServer()).release(p.getUUID())) say(p, "You gave up the Dokkaebi throne; it stands unclaimed.", ChatFormatting.GRAY);
        Stage now = currentStage(p);
        CompoundTag data = data(p);
        // Flight is revoked only when this race granted it and the player is now below
        // Intermediate or not a Dokkaebi. Creative and spectator players keep their abilities, but
        // the flag is still cleared.
        if ((now == null || now.ordinal() < Stage.INTERMEDIATE.ordinal()) && data.getBoolean(FLIGHT)) {
            data.remove(FLIGHT);
            save(p, data);
            if (!p.isCreative() && !p.isSpectator()) { p.getAbilities().mayfly = false; p.getAbilities().flying = false; p.onUpdateAbilities(); }
        }
    }

    private static boolean throneFree(ServerPlayer p) {
        var owner = DokkaebiThroneData.get(p.getServer()).owner();
        return owner == null || owner.equals(p.getUUID());
    }

    /**
     * If the claim fails, the player is demoted. The 10,000,000,000 Probability grant is guarded
     * by KING_GRANT, so it happens once per player even across demotion and a later re-claim.
     */
    private static void claimThrone(ServerPlayer p) {
        if (!DokkaebiThroneData.get(p.getServer()).claim(p.getUUID())) { demote(p); return; }
        CompoundTag data = data(p);
        if (data.getBoolean(KING_GRANT)) return;
        data.putBoolean(KING_GRANT, true);
        save(p, data);
        ConstellationData.addProbabilityRaw(p, 10_000_000_000D);
        say(p, "The Dokkaebi throne is yours. 10,000,000,000 Probability was granted.", ChatFormatting.GOLD);
    }

    private static void demote(ServerPlayer p) {
        // The King stage is replaced by Great; as a result the next onTick no longer runs the
        // throne check.
        RaceAPI.getRaceFrom(p).setRace(race(Stage.GREAT));
        say(p, "Another Dokkaebi King holds the throne; you were demoted to Great Dokkaebi.", ChatFormatting.RED);
    }

    /**
     * Relies on each stage being registered under its id(), e.g. jeremis_tensura:dokkaebi_king.
     */
    private static ManasRace race(Stage stage) { return RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", stage.id())); }

    /**
     * Each requirement holds the progress computed at build time, so a fresh map must be built to
     * see new values.
     */
    private static void requirement(Map<EvolutionRequirement, Float> out, String text, float progress) {
        out.put(new EvolutionRequirement() {
            @Override public float getProgress(ManasRaceInstance i, LivingEntity e) { return progress; }
            @Override public Component getRequirementComponent(ManasRaceInstance i, LivingEntity e) { return Component.literal(text); }
        }, progress);
    }

    private static void say(Player p, String text, ChatFormatting color) { p.sendSystemMessage(Component.literal(text).withStyle(color)); }

    private static CompoundTag data(ServerPlayer player) {
        // A missing compound reads as a new empty tag that is not attached to the player, which is
        // why every change is followed by save().
        return player.getPersistentData().getCompound("PlayerPersisted").getCompound(KEY);
    }

    /**
     * Writes both layers back so that changes survive even when "PlayerPersisted" did not exist
     * yet.
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        persisted.put(KEY, data);
        player.getPersistentData().put("PlayerPersisted", persisted);
    }

    /**
     * Most values come from the Stage. Attack speed 4, movement speed 0.1, swim speed 0 and size 0
     * are the same for all seven stages.
     */
    private static final class StageConfig extends RaceConfig.Default {
        private final Stage s;
        private StageConfig(Stage s) { this.s = s; }
        @Override public double getMinAura() { return s.auraMin; }
        @Override public double getMaxAura() { return s.auraMax; }
        @Override public double getMinMagicule() { return s.mpMin; }
        @Override public double getMaxMagicule() { return s.mpMax; }
        @Override public double getSize() { return 0; }
        @Override public double getMaxHealth() { return s.hp; }
        @Override public double getMaxSpiritualHealth() { return s.shp; }
        @Override public double getAttack() { return s.attack; }
        @Override public double getAttackSpeed() { return 4; }
        @Override public double getKnockbackResistance() { return s.knockback; }
        @Override public double getMovementSpeed() { return 0.1; }
        @Override public double getSwimSpeed() { return 0; }
    }
}
