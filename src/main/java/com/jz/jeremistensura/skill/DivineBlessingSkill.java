/*
 * Keeps, in the skill instance's NBT, a small set of Blessings that each halve one family of
 * damage, a survive-a-fatal-hit cooldown, and a timed grant of other Unique Skills. Blessings
 * enter the ACTIVE and ENABLED string lists only through tryGrantBlessing. That happens either
 * from a prayer, which picks a random Blessing not yet held, or when damage whose message id maps
 * through PHENOMENA to an unheld Blessing is taken. onTick drops them once their EXPIRY tick
 * passes, and onTakenDamage reads the same lists to reduce matching hits before running the
 * miracle check. Subclasses change slot count, duration and Inspiration size through the protected
 * hooks.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** Situational protections (Blessings) created by prayer or observed phenomena, miraculous survival and Divine Inspiration. */
public class DivineBlessingSkill extends Skill {
    /**
     * Mode indices shared by getModeId, getMagiculeCost and onPressed; getModes reports exactly
     * these two.
     */
    public static final int MODE_DIVINE_PRAYER = 0, MODE_DIVINE_INSPIRATION = 1;
    /**
     * Names prayer draws from; every Blessing that PHENOMENA can yield is also in this list.
     */
    protected static final List<String> BLESSING_POOL = List.of("flame", "frost", "tide", "storm", "wind", "earth", "venom", "arrow", "blast", "magic", "void", "guard");
    // Damage message id fragment -> the Blessing that protects from it (first match wins).
    private static final String[][] PHENOMENA = {{"fire", "flame"}, {"lava", "flame"}, {"hotfloor", "flame"}, {"freeze", "frost"}, {"drown", "tide"},
            {"lightning", "storm"}, {"fall", "wind"}, {"flyintowall", "wind"}, {"inwall", "earth"}, {"anvil", "earth"}, {"cramming", "earth"},
            {"wither", "venom"}, {"poison", "venom"}, {"explosion", "blast"}, {"firework", "blast"}, {"arrow", "arrow"}, {"trident", "arrow"},
            {"projectile", "arrow"}, {"thrown", "arrow"}, {"magic", "magic"}, {"sonic", "magic"}, {"outofworld", "void"}, {"border", "void"},
            {"mob", "guard"}, {"player", "guard"}, {"sting", "guard"}};
    /**
     * Tag keys. ACTIVE lists held Blessings, ENABLED those that reduce damage, and EXPIRY is a
     * compound mapping a Blessing to the game tick it ends. The two READY keys hold the tick
     * before which that ability is unavailable; a missing key reads as 0, meaning ready.
     */
    private static final String ACTIVE = "DivineBlessingsActive", ENABLED = "DivineBlessingsEnabled", EXPIRY = "DivineBlessingExpiry",
            MIRACLE_READY = "DivineMiracleReadyAt", INSPIRATION_READY = "DivineInspirationReadyAt",
            SURVIVALS = "DivineFatalSurvivals", SEED_KILLS = "DivineSeedKills";

    /**
     * The protected constructor lets subclasses register the same behaviour under another skill
     * type.
     */
    public DivineBlessingSkill() { this(SkillType.UNIQUE); }

    protected DivineBlessingSkill(SkillType type) { super(type); }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/divine_blessing.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 100_000D; }
    @Override public int getMaxMastery() { return 1000; }
    @Override public int getModes(ManasSkillInstance instance) { return 2; }
    /**
     * Ticking must stay on, or timed Blessings would never be removed.
     */
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == MODE_DIVINE_INSPIRATION ? "divine_blessing.divine_inspiration" : "divine_blessing.divine_prayer";
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Inspiration costs 50,000 magicules; prayer and any other mode cost 10,000.
        return mode == MODE_DIVINE_INSPIRATION ? 50_000D : 10_000D;
    }

    /**
     * With 3 slots and 12 pool names, prayer fills the slots and then reports every further prayer
     * as unanswered.
     */
    protected int maxBlessingSlots() { return 3; }
    /** Ticks a new Blessing lasts; 0 or less = permanent. */
    protected long blessingDuration() { return 6_000L; }
    /**
     * Number of distinct skills one Inspiration tries to grant; the loop stops early if the pool
     * runs out.
     */
    protected int inspirationSkillCount() { return 1; }
    /**
     * Passed on as ticks (×20), so 30 s becomes 600 ticks.
     */
    protected int inspirationDurationSeconds() { return 30; }

    /** Unique Skills Divine Inspiration may grant. */
    protected List<ManasSkill> uniqueSkillPool() { return ordinaryUniques(); }

    /** Ordinary Unique Skills: no protected, progression-only or evolved addon forms (of this mod, only the starter pool), none disabled. */
    static List<ManasSkill> ordinaryUniques() {
        // Rebuilt on every call by scanning each registered skill id.
        List<ManasSkill> pool = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            // Kept only if it is a Skill of type UNIQUE, not protected per TheOldestDreamSkill,
            // and enabled per FeatureConfig. Ids in this mod's namespace must also be listed in
            // starterUniques, while other namespaces pass that check unconditionally.
            if (SkillAPI.getSkillRegistry().get(id) instanceof Skill skill && skill.getType() == SkillType.UNIQUE && !TheOldestDreamSkill.isProtectedSkill(id)
                    && FeatureConfig.skillEnabled(id) && (!id.getNamespace().equals("jeremis_tensura") || ReincarnationPoolInjector.starterUniques().contains(id))) pool.add(skill);
        }
        return pool;
    }

    public static List<String> readStringList(CompoundTag tag, String key) {
        List<String> out = new ArrayList<>();
        // A missing key gives an empty list, so callers can read before anything was written.
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) out.add(list.getString(i));
        return out;
    }

    public static void writeStringList(CompoundTag tag, String key, List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        // Replaces the whole list under the key rather than appending.
        tag.put(key, list);
    }

    /** Ticks left on a Blessing; negative = permanent. */
    public static long remainingBlessingTicks(CompoundTag tag, String blessing, long gameTime) {
        // A missing EXPIRY compound reads as empty, so every Blessing then counts as permanent.
        CompoundTag expiry = tag.getCompound(EXPIRY);
        // Example: expiry 12,000 at game time 11,000 gives 1,000; at 13,000 it is clamped to 0,
        // expired but not yet removed by onTick; no entry gives -1.
        return expiry.contains(blessing) ? Math.max(0L, expiry.getLong(blessing) - gameTime) : -1L;
    }

    public static String pretty(String blessing) {
        // "frost" becomes "Blessing of Frost"; underscores turn into spaces; null or empty falls
        // back to "Blessing".
        return blessing == null || blessing.isEmpty() ? "Blessing" : "Blessing of " + Character.toUpperCase(blessing.charAt(0)) + blessing.substring(1).replace('_', ' ');
    }

    /** Stores (and enables) a Blessing if a slot is free; an active one is only refreshed. */
    protected boolean tryGrantBlessing(ManasSkillInstance instance, LivingEntity entity, String blessing, boolean announce) {
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readStringList(tag, ACTIVE);
        CompoundTag expiry = tag.getCompound(EXPIRY);
        // The deadline is game time plus duration, for example 1,000 + 6,000 = 7,000; a
        // non-positive duration sets none, so the Blessing never expires.
        if (blessingDuration() > 0L) expiry.putLong(blessing, entity.level().getGameTime() + blessingDuration());
        // A slot is taken only for a Blessing not yet held while fewer than maxBlessingSlots are
        // held; otherwise the method returns false, which onPressed reports as unanswered.
        boolean fresh = !active.contains(blessing) && active.size() < maxBlessingSlots();
        if (fresh) {
            active.add(blessing);
            writeStringList(tag, ACTIVE, active);
            // New Blessings start enabled, so they reduce damage at once.
            List<String> enabled = readStringList(tag, ENABLED);
            enabled.add(blessing);
            writeStringList(tag, ENABLED, enabled);
            if (announce) send(entity, "A Divine Blessing descended: " + pretty(blessing) + ".", ChatFormatting.GOLD);
        }
        // A Blessing already held also reaches here with fresh false, so its deadline is refreshed
        // without using a slot.
        if (active.contains(blessing)) tag.put(EXPIRY, expiry);
        instance.markDirty();
        return fresh;
    }

    protected String classifyBlessingFromDamage(DamageSource source) {
        // Lower-cased message id is matched by substring in PHENOMENA order and the first hit
        // wins, e.g. "drown" gives "tide". No match returns null, and callers then skip all
        // Blessing handling.
        String id = source.getMsgId().toLowerCase(Locale.ROOT);
        for (String[] phenomenon : PHENOMENA) if (id.contains(phenomenon[0])) return phenomenon[1];
        return null;
    }

    protected static void applyShortEffect(LivingEntity entity, Holder<MobEffect> effect, int duration, int amplifier) {
        // The two false flags make the effect non-ambient and hide its particles; duration is in
        // ticks.
        entity.addEffect(new MobEffectInstance(effect, duration, amplifier, false, false));
    }

    protected static void send(LivingEntity entity, String message, ChatFormatting color) { NewSkillSupport.send(entity, message, color); }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Server side only; all tag changes happen there.
        if (entity.level().isClientSide()) return;
        if (mode == MODE_DIVINE_INSPIRATION) { useDivineInspiration(instance, entity); return; }
        // Candidates are pool names not already held, and one is chosen uniformly.
        List<String> missing = new ArrayList<>(BLESSING_POOL);
        missing.removeAll(readStringList(instance.getOrCreateTag(), ACTIVE));
        // An empty candidate list (all 12 held) and a full slot count both produce the same
        // refusal.
        if (missing.isEmpty() || !tryGrantBlessing(instance, entity, missing.get(entity.getRandom().nextInt(missing.size())), true)) {
            send(entity, "Your prayer went unanswered: every Blessing slot is occupied.", ChatFormatting.GRAY);
        }
        // Mastery and the cooldown apply even when the prayer went unanswered.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(60, MODE_DIVINE_PRAYER);
    }

    /** Temporarily grants inspirationSkillCount() Unique Skills from the pool; five-minute recovery. */
    protected void useDivineInspiration(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // A missing key reads 0, so the first use is always allowed. Remaining time is shown in
        // whole seconds, truncated: 130 ticks shows 6s.
        if (tag.getLong(INSPIRATION_READY) > now) {
            send(entity, "Divine Inspiration recovers in " + (tag.getLong(INSPIRATION_READY) - now) / 20L + "s.", ChatFormatting.GRAY);
            return;
        }
        List<ManasSkill> pool = new ArrayList<>(uniqueSkillPool());
        // Skills the entity already holds are excluded.
        pool.removeIf(skill -> SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent());
        List<String> granted = new ArrayList<>();
        while (granted.size() < inspirationSkillCount() && !pool.isEmpty()) {
            // Each pick is removed from the pool, so a skill that ReaderSkill.write refuses is not
            // retried in the same use.
            ManasSkill gift = pool.remove(entity.getRandom().nextInt(pool.size()));
            if (ReaderSkill.write(entity, gift, inspirationDurationSeconds() * 20)) granted.add(gift.getName().getString());
        }
        // Recovery time and mastery apply only when at least one skill was granted.
        if (granted.isEmpty()) { send(entity, "No eligible Unique Skill answered Divine Inspiration.", ChatFormatting.GRAY); return; }
        // 6,000 ticks is five minutes at 20 ticks per second.
        tag.putLong(INSPIRATION_READY, now + 6_000L);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        send(entity, "Divine Inspiration granted " + String.join(", ", granted) + " for " + inspirationDurationSeconds() + "s.", ChatFormatting.AQUA);
    }

    // Expired Blessings leave the archive.
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs once every 20 entity ticks and skips instances without a tag, where nothing can
        // have expired.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0 || instance.getTag() == null) return;
        CompoundTag tag = instance.getTag(), expiry = tag.getCompound(EXPIRY);
        long now = entity.level().getGameTime();
        // Only Blessings whose EXPIRY entry is at or before now expire; those without an entry
        // stay.
        List<String> active = readStringList(tag, ACTIVE), expired = active.stream().filter(b -> expiry.contains(b) && expiry.getLong(b) <= now).toList();
        if (expired.isEmpty()) return;
        active.removeAll(expired);
        List<String> enabled = readStringList(tag, ENABLED);
        // Keeps ENABLED a subset of ACTIVE.
        enabled.retainAll(active);
        expired.forEach(expiry::remove);
        writeStringList(tag, ACTIVE, active);
        writeStringList(tag, ENABLED, enabled);
        tag.put(EXPIRY, expiry);
        instance.markDirty();
        // One message per pass names only the first expired Blessing.
        send(entity, pretty(expired.get(0)) + (expired.size() > 1 ? " and others" : "") + " faded.", ChatFormatting.GRAY);
    }

    /** Enabled Blessings halve their phenomenon (an elevated one nullifies it); a new phenomenon is recorded; fatal blows may become miracles. */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // The Blessing steps run only for classified damage; the miracle check below runs for all
        // damage.
        String blessing = classifyBlessingFromDamage(source);
        if (blessing != null) {
            // While the stored OdLagunaNullification name matches and its until-tick lies ahead,
            // the hit becomes 0 and the method returns before the halving and the miracle check.
            if (blessing.equals(tag.getString("OdLagunaNullification")) && tag.getLong("OdLagunaNullificationUntil") > now) {
                amount.set(0F);
                return false;
            }
            // Enabled Blessings halve the hit, so 10 becomes 5. Otherwise an unheld phenomenon is
            // recorded as a new Blessing if a slot is free; this hit itself is not reduced.
            if (readStringList(tag, ENABLED).contains(blessing)) amount.set(amount.get() * 0.5F);
            else if (!readStringList(tag, ACTIVE).contains(blessing)) tryGrantBlessing(instance, entity, blessing, true);
        }
        // Fatal means the current amount reaches health plus absorption. Example: 12 health + 4
        // absorption against 20 damage sets 15, leaving 1; a total under 1 clamps to 0. The next
        // miracle is ready 6,000 ticks later.
        if (amount.get() >= entity.getHealth() + entity.getAbsorptionAmount() && tag.getLong(MIRACLE_READY) <= now) {
            amount.set(Math.max(0F, entity.getHealth() + entity.getAbsorptionAmount() - 1F));
            tag.putLong(MIRACLE_READY, now + 6_000L);
            tag.putInt(SURVIVALS, tag.getInt(SURVIVALS) + 1);
            instance.addMasteryPoint(entity);
            instance.markDirty();
            send(entity, "A miracle: Divine Blessing let you survive a fatal blow (" + tag.getInt(SURVIVALS) + " recorded).", ChatFormatting.GOLD);
        }
        return true;
    }

    // Defeating Demon Lord Seeds is recorded for the evolution.
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Counted when this hit's amount reaches the target's current health (absorption not
        // included) while it is alive and marked as a Demon Lord Seed; the count is taken before
        // the damage is applied.
        if (amount.get() >= target.getHealth() && target.isAlive() && TensuraStorages.getExistenceFrom(target).isDemonLordSeed()) {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putInt(SEED_KILLS, tag.getInt(SEED_KILLS) + 1);
            instance.addMasteryPoint(user);
            instance.markDirty();
        }
        // Never blocks the hit.
        return true;
    }
}
