/*
 * Defines a server-driven humanoid mob that is rolled once with a random or preset identity, then
 * chases targets and casts abilities on its own. generate or applyPreset set the identity, stats,
 * energy and starting skills. Skin, race and the divine flag reach clients through synched entity
 * data. Name, class, personality, Sponsor, scenario binding, betrayal target and bestowed Unique
 * Skills stay on the server and round-trip through the save tag. hurt records grudges that
 * hostileTo and aiStep read to pick and drop targets. aiStep paces its once-a-second work on
 * tickCount, and cast is paced by nextCast in game time.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A fake-player-like Incarnation: rolled name, race, class, personality, skin and Sponsor; fights by its personality and casts on cooldowns. */
public class NpcIncarnationEntity extends PathfinderMob {
    /**
     * Synched so clients can render the skin; the defaults set in defineSynchedData are
     * overwritten by generate, applyPreset or readAdditionalSaveData.
     */
    private static final EntityDataAccessor<String> SKIN = SynchedEntityData.defineId(NpcIncarnationEntity.class, EntityDataSerializers.STRING);
    /**
     * True only for grades at or above S, as set in generate, and restored from the save tag.
     */
    private static final EntityDataAccessor<Boolean> DIVINE = SynchedEntityData.defineId(NpcIncarnationEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> RACE = SynchedEntityData.defineId(NpcIncarnationEntity.class, EntityDataSerializers.STRING);
    // Abilities that write into the world or only draw circles are never cast autonomously.
    private static final String EXCLUDED = ".*(barrier|domain|prison|seal|circle).*";

    /**
     * Server-only identity fields; sponsor holds a constellation id that hostileTo compares for
     * SPONSOR_FANATIC, and presetId stays empty unless applyPreset ran.
     */
    private String name = "Incarnation", presetId = "", sponsor = "";
    /**
     * The class and personality defaults remain when the save tag holds names the enums don't
     * know; see readAdditionalSaveData.
     */
    private NpcIncarnationData.ClassType classType = NpcIncarnationData.ClassType.WARRIOR;
    private NpcIncarnationData.Personality personality = NpcIncarnationData.Personality.LOYAL_DEFENDER;
    /**
     * A null scenarioId means unbound; betrayed is set once by a BETRAYER and from then on always
     * counts as hostile.
     */
    private UUID scenarioId, betrayed;
    /**
     * Both are in level game ticks: lastActive feeds the manager's idle despawn, and nextCast
     * gates cast in aiStep.
     */
    private long lastActive, nextCast;
    /**
     * String forms of the ids granted through grantBestowedUnique; being a set, the same id never
     * counts twice.
     */
    private final Set<String> bestowed = new HashSet<>();
    /**
     * Maps attacker UUID to the game tick its grudge ends, with Long.MAX_VALUE for a grudge that
     * never expires; it is not saved, so grudges start empty after a reload.
     */
    private final Map<UUID, Long> grudges = new HashMap<>();

    public NpcIncarnationEntity(EntityType<? extends NpcIncarnationEntity> type, Level level) {
        super(type, level);
    }

    /**
     * These bases match what generate sets for grade ordinal 0; generate overwrites health,
     * spiritual health and attack damage per grade.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 500D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 2_500D)
                .add(Attributes.ATTACK_DAMAGE, 20D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.ARMOR, 10D)
                .add(Attributes.FOLLOW_RANGE, 48D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKIN, "skin_bravo").define(DIVINE, false).define(RACE, "Human");
    }

    @Override
    protected void registerGoals() {
        // Only floating and idle goals are registered; chasing, striking and casting are driven
        // from aiStep rather than from the goal selector.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    // ---- identity

    public String incarnationName() { return name; }
    public NpcIncarnationData.ClassType classType() { return classType; }
    public String skinName() { return entityData.get(SKIN); }
    public boolean divineKi() { return entityData.get(DIVINE); }
    public String raceName() { return entityData.get(RACE); }
    public String customPresetId() { return presetId; }
    public Optional<UUID> scenarioId() { return Optional.ofNullable(scenarioId); }
    public long lastActive() { return lastActive; }

    /** Rolls a fresh Incarnation for the grade: at least 1,000,000 EP, 500 HP and 2,500 SHP, more for higher grades. */
    public void generate(WorldScenarioManager.Grade grade) {
        var random = getRandom();
        // Name, skin, race, class, personality and sponsor are each drawn uniformly from their
        // list or enum values.
        name = NpcIncarnationData.NAMES.get(random.nextInt(NpcIncarnationData.NAMES.size()));
        entityData.set(SKIN, NpcIncarnationData.SKINS.get(random.nextInt(NpcIncarnationData.SKINS.size())));
        entityData.set(RACE, NpcIncarnationData.RACES.get(random.nextInt(NpcIncarnationData.RACES.size())));
        classType = NpcIncarnationData.ClassType.values()[random.nextInt(NpcIncarnationData.ClassType.values().length)];
        personality = NpcIncarnationData.Personality.values()[random.nextInt(NpcIncarnationData.Personality.values().length)];
        sponsor = NpcConstellation.values()[random.nextInt(NpcConstellation.values().length)].id();
        // Starts the idle clock at spawn, so a natural wanderer isn't discarded on the manager's
        // first check.
        lastActive = level().getGameTime();
        // Example for grade ordinal 2: scale 3 gives 3,000,000 base max EP, and the lines below
        // give health 1,000, spiritual health 5,000 and attack damage 40.
        double scale = 1D + grade.ordinal();
        base(Attributes.MAX_HEALTH, 500D * (1D + grade.ordinal() * 0.5D));
        base(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 2_500D * (1D + grade.ordinal() * 0.5D));
        base(Attributes.ATTACK_DAMAGE, 20D + 10D * grade.ordinal());
        // Heals to the new maximum so the raised health cap takes effect from spawn.
        setHealth(getMaxHealth());
        EnergyHelper.setBaseMaxEP(this, 1_000_000D * scale);
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        // The maxima are read only after setBaseMaxEP and written back as current values, so the
        // Incarnation starts full; markDirty flags the storage as changed.
        existence.setMagicule(EnergyHelper.getMaxMagicule(this));
        existence.setAura(EnergyHelper.getMaxAura(this));
        existence.setSpiritualHealth(getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();
        // Real Tensura abilities for the class: two random common/extra/intrinsic skills.
        List<ResourceLocation> pool = SkillAPI.getSkillRegistry().getIds().stream().filter(id -> id.getNamespace().equals("tensura")
                && SkillAPI.getSkillRegistry().get(id) instanceof Skill skill && skill.getType().ordinal() <= Skill.SkillType.INTRINSIC.ordinal()).toList();
        // The two draws may repeat the same id, and an empty pool grants nothing.
        for (int i = 0; i < 2 && !pool.isEmpty(); i++) grantScenarioSkill(pool.get(random.nextInt(pool.size())), "Incarnation class");
        // From grade S upward, divine ki is granted and switched on at once.
        boolean divine = grade.ordinal() >= WorldScenarioManager.Grade.S.ordinal();
        entityData.set(DIVINE, divine);
        if (divine) {
            ResourceLocation ki = ResourceLocation.fromNamespaceAndPath("tensura", "divine_ki_release");
            grantScenarioSkill(ki, "Divine Incarnation");
            // The toggle is set directly so the ability runs without ever being pressed.
            SkillAPI.getSkillsFrom(this).getSkill(ki).ifPresent(instance -> { instance.setToggled(true); instance.onToggleOn(this); });
        }
        setCustomName(Component.literal(name).withStyle(ChatFormatting.DARK_AQUA));
        setCustomNameVisible(true);
    }

    /**
     * Relies on the attribute being registered on this entity, which createAttributes does for the
     * three used here.
     */
    private void base(Holder<Attribute> attribute, double value) { getAttribute(attribute).setBaseValue(value); }

    public void applyPreset(NpcIncarnationData.CustomPreset preset, WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        // generate runs first to roll stats, energy, skills and sponsor; the preset then overrides
        // only the identity fields.
        generate(grade);
        presetId = preset.id();
        name = preset.displayName;
        entityData.set(SKIN, preset.skin);
        entityData.set(RACE, preset.race);
        classType = preset.classType;
        personality = preset.personality;
        setCustomName(Component.literal(name).withStyle(ChatFormatting.DARK_AQUA));
        // Preset Incarnations persist even when no scenario id is given.
        setPersistenceRequired();
        bindToScenario(grade, scope, scenarioId);
    }

    // Only the scenario's id matters to the Incarnation; a bound one persists until its scenario cleans it up.
    public void bindToScenario(WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        this.scenarioId = scenarioId;
        // Unbound Incarnations keep the default persistence; natural ones are removed by the
        // manager's idle check instead.
        if (scenarioId != null) setPersistenceRequired();
    }

    public boolean grantScenarioSkill(ResourceLocation id, String reason) {
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        // Returns false when the id is null or unregistered, or when learnSkill refuses.
        return skill != null && SkillAPI.getSkillsFrom(this).learnSkill(skill.createDefaultInstance(), Component.literal(reason));
    }

    // ---- Unique Skills bestowed by player Constellations (at most two)

    public int bestowedUniqueCount() { return bestowed.size(); }

    /**
     * Ids are compared as strings, which matches how they are stored and saved.
     */
    public boolean hasBestowedUnique(ResourceLocation id) { return bestowed.contains(id.toString()); }

    public boolean grantBestowedUnique(ServerPlayer sponsor, ResourceLocation id) {
        // The id is recorded only after learning succeeds, so a failed grant takes no slot.
        if (!grantScenarioSkill(id, "Bestowed by " + sponsor.getGameProfile().getName())) return false;
        bestowed.add(id.toString());
        return true;
    }

    // ---- behaviour

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Grudges and retargeting happen only when damage actually landed; self-inflicted damage
        // and non-living sources are ignored.
        boolean hurt = super.hurt(source, amount);
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            setTarget(attacker);
            // Example: a non-aggressive personality with a grudgeTicks of 600, hit at tick 1,000,
            // keeps the grudge until tick 1,600; aggressive personalities never forget.
            grudges.put(attacker.getUUID(), personality.aggressive() ? Long.MAX_VALUE : level().getGameTime() + personality.grudgeTicks);
        }
        return hurt;
    }

    // Whom this personality wants to fight: grudges, the betrayed player, threats to players it protects, scenario bosses.
    private boolean hostileTo(LivingEntity other, long now) {
        // Creative and spectator players are never hostile targets, not even for grudges or
        // betrayal.
        if (other == this || !other.isAlive() || other instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        // Betrayal and live grudges take precedence over the personality rules below.
        if (other.getUUID().equals(betrayed) || grudges.getOrDefault(other.getUUID(), 0L) > now) return true;
        // Checked before the personality switch, so a boss ignores its personality entirely.
        if (getPersistentData().getBoolean(ScenarioManager.BOSS_TAG)) return other instanceof Player; // a scenario boss hunts its players
        return switch (personality) {
            // Attacks any mob, other than another Incarnation, that currently targets a player.
            case LOYAL_DEFENDER -> other instanceof Mob mob && !(mob instanceof NpcIncarnationEntity) && mob.getTarget() instanceof Player;
            // Protects only players whose NPC Sponsor id equals this Incarnation's; a player
            // without a sponsor compares as an empty id.
            case SPONSOR_FANATIC -> other instanceof Mob mob && mob.getTarget() instanceof ServerPlayer player
                    && NpcSponsorManager.sponsor(player).map(NpcConstellation::id).orElse("").equals(sponsor);
            case BOSS_HUNTER, LAST_HIT_THIEF -> ScenarioManager.isScenarioBoss(other) || WorldScenarioManager.isScenarioBoss(other);
            // COWARD and BETRAYER fall here, so they pick targets only through grudges or
            // betrayal.
            default -> false;
        };
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below runs only on the server.
        if (!(level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        LivingEntity target = getTarget();
        // A target is kept until it dies or leaves survival, or until a non-aggressive grudge against it runs out.
        if (target != null && (!target.isAlive() || target instanceof Player p && (p.isCreative() || p.isSpectator())
                || grudges.getOrDefault(target.getUUID(), Long.MAX_VALUE) <= now)) {
            // Example: a grudge ending at tick 1,600 drops its target on the first tick at or
            // after 1,600; a target without a grudge entry maps to Long.MAX_VALUE and is kept.
            grudges.remove(target.getUUID());
            // The local variable is cleared too, so the scan below can choose a new target in the
            // same tick.
            setTarget(target = null);
        }
        // Runs once per 20 ticks: registers with the manager, tracks activity, picks a betrayal
        // victim and searches for a target.
        if (tickCount % 20 == 0) {
            NpcIncarnationManager.track(this);
            // Any living player within 32 blocks counts as activity, including one in creative
            // mode.
            List<? extends Player> near = level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(32D), Player::isAlive);
            if (!near.isEmpty()) lastActive = now;
            // A BETRAYER picks, once, the first non-creative player within 16 blocks (256 squared)
            // at or below 35% health, for example 7 of 20 HP.
            if (personality == NpcIncarnationData.Personality.BETRAYER && betrayed == null)
                near.stream().filter(p -> !p.isCreative() && distanceToSqr(p) < 256D && p.getHealth() <= p.getMaxHealth() * 0.35F).findFirst().ifPresent(p -> betrayed = p.getUUID());
            if (target == null) {
                // Picks the nearest hostile living entity within 16 blocks, comparing squared
                // distances.
                target = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(16D), e -> hostileTo(e, now)).stream()
                        .min((a, b) -> Double.compare(distanceToSqr(a), distanceToSqr(b))).orElse(null);
                setTarget(target);
            }
        }
        if (target == null) return;
        // Having a target counts as activity, so a fighting Incarnation never idles out.
        lastActive = now;
        // Below 30% health a COWARD flees instead of striking or casting.
        if (personality == NpcIncarnationData.Personality.COWARD && getHealth() < getMaxHealth() * 0.3F) {
            // Heads to the point mirrored through itself from the target: at x 10 with the target
            // at x 14, it moves toward x 6 and keeps its own y.
            getNavigation().moveTo(2 * getX() - target.getX(), getY(), 2 * getZ() - target.getZ(), 1.4D);
            return;
        }
        double distance = distanceToSqr(target);
        // 6.25 is 2.5 blocks squared: beyond it the Incarnation closes in, and within it it
        // strikes once a second for its full attack damage.
        if (distance > 6.25D) getNavigation().moveTo(target, 1.2D);
        else if (tickCount % 20 == 0) target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        // A cast needs the cooldown to have passed and the target within 16 blocks; a
        // LAST_HIT_THIEF also waits until the target is at or below a quarter of its max health.
        if (now >= nextCast && distance <= 256D && (personality != NpcIncarnationData.Personality.LAST_HIT_THIEF || target.getHealth() <= target.getMaxHealth() * 0.25F)) cast(target, now);
    }

    // A cast every 5-10 s: one of its own usable abilities, then the class's functional fallback.
    private void cast(LivingEntity target, long now) {
        // The next cast is set 100 to 199 ticks ahead before anything else, so the timing holds
        // whether or not a skill fires.
        nextCast = now + 100L + getRandom().nextInt(100);
        // Keeps only learned abilities that have an id, don't match the excluded pattern and are
        // off cooldown for mode 0.
        List<ManasSkillInstance> usable = SkillAPI.getSkillsFrom(this).getLearnedSkills().stream()
                .filter(i -> i.getSkillId() != null && !i.getSkillId().getPath().matches(EXCLUDED) && !i.onCoolDown(0)).toList();
        if (!usable.isEmpty()) {
            ManasSkillInstance instance = usable.get(getRandom().nextInt(usable.size()));
            // Pressed in mode 0, then given a cooldown of 5 for mode 0, so the same ability can
            // come up again soon.
            instance.getSkill().onPressed(instance, this, 0, 0);
            instance.setCoolDown(5, 0);
        }
        // The class effect follows whether or not a skill fired; with attack damage 40, a WARRIOR
        // deals 80 and a MAGE 60.
        float power = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        switch (classType) {
            case WARRIOR -> target.hurt(damageSources().mobAttack(this), power * 2F);
            case MAGE -> target.hurt(damageSources().mobAttack(this), power * 1.5F);
            // A HEALER heals itself by 20% of its max health, for example 200 of 1,000.
            case HEALER -> heal(getMaxHealth() * 0.2F);
            // A CONTROLLER gives the target one of five debuffs, chosen uniformly, for 100 ticks
            // at amplifier 1.
            case CONTROLLER -> target.addEffect(new MobEffectInstance(List.of(MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WEAKNESS, MobEffects.BLINDNESS,
                    MobEffects.CONFUSION, MobEffects.DARKNESS).get(getRandom().nextInt(5)), 100, 1), this);
        }
    }

    // ---- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Writes identity and binding only; grudges and nextCast aren't written, so both start
        // over after a reload.
        super.addAdditionalSaveData(tag);
        tag.putString("IncarnationName", name);
        tag.putString("Skin", skinName());
        tag.putString("Race", raceName());
        tag.putBoolean("Divine", divineKi());
        tag.putString("ClassType", classType.name());
        tag.putString("Personality", personality.name());
        tag.putString("Preset", presetId);
        tag.putString("Sponsor", sponsor);
        // Optional UUIDs are written only when set, and readAdditionalSaveData restores them as
        // null when absent.
        if (scenarioId != null) tag.putUUID("Scenario", scenarioId);
        if (betrayed != null) tag.putUUID("Betrayed", betrayed);
        tag.putLong("LastActive", lastActive);
        CompoundTag uniques = new CompoundTag();
        // Bestowed ids are saved as keys of a compound with true values and read back from its key
        // set.
        bestowed.forEach(id -> uniques.putBoolean(id, true));
        tag.put("BestowedUniques", uniques);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        name = tag.getString("IncarnationName");
        entityData.set(SKIN, tag.getString("Skin"));
        entityData.set(RACE, tag.getString("Race"));
        // Synched fields are set through entityData so the loaded values reach clients.
        entityData.set(DIVINE, tag.getBoolean("Divine"));
        // Both enums share one try, so when ClassType fails to parse, Personality isn't read and
        // keeps its current value.
        try {
            classType = NpcIncarnationData.ClassType.valueOf(tag.getString("ClassType"));
            personality = NpcIncarnationData.Personality.valueOf(tag.getString("Personality"));
        } catch (IllegalArgumentException ignored) {
            // Older or partial data keeps the defaults.
        }
        presetId = tag.getString("Preset");
        sponsor = tag.getString("Sponsor");
        scenarioId = tag.hasUUID("Scenario") ? tag.getUUID("Scenario") : null;
        betrayed = tag.hasUUID("Betrayed") ? tag.getUUID("Betrayed") : null;
        lastActive = tag.getLong("LastActive");
        bestowed.addAll(tag.getCompound("BestowedUniques").getAllKeys());
    }
}
