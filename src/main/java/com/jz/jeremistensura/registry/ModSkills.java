/*
 * Registers the mod's skills in ManasCore's skill registry under the jeremis_tensura namespace
 * through a NeoForge DeferredRegister. Each public DeferredHolder pairs a registry name with a
 * constructor reference. A holder resolves to its skill instance only after the registry event has
 * fired, so get() must not be called before then. init adds one ConstellationStigmaSkill entry per
 * Kind constant, which have no holder field and are reached by id only. It then attaches the
 * register to the mod event bus, and is meant to be called once.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.AdvancedDomainSkill;
import com.jz.jeremistensura.skill.ArmedZoneSkill;
import com.jz.jeremistensura.skill.AvatarSkill;
import com.jz.jeremistensura.skill.BeastTamerSkill;
import com.jz.jeremistensura.skill.ChronosLordOfStoppedTimeSkill;
import com.jz.jeremistensura.skill.CollectorSkill;
import com.jz.jeremistensura.skill.CombatRecordSkill;
import com.jz.jeremistensura.skill.ConstellationStigmaSkill;
import com.jz.jeremistensura.skill.DawnOfCreationSkill;
import com.jz.jeremistensura.skill.DisasterOfFloodsSkill;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.ElectrificationSkill;
import com.jz.jeremistensura.skill.EmptyDomainSkill;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.FalseMirageSkill;
import com.jz.jeremistensura.skill.HadalLordOfTheAbyssSkill;
import com.jz.jeremistensura.skill.HeavenlyAccelerationSkill;
import com.jz.jeremistensura.skill.JackpotFeverLordOfFortuneSkill;
import com.jz.jeremistensura.skill.JanusLordOfExchangeSkill;
import com.jz.jeremistensura.skill.JudgementSkill;
import com.jz.jeremistensura.skill.LastJudgementSkill;
import com.jz.jeremistensura.skill.MadeInHeavenLordOfAccelerationSkill;
import com.jz.jeremistensura.skill.NewHeavenKingOfUniversalAccelerationSkill;
import com.jz.jeremistensura.skill.OceanMemorySkill;
import com.jz.jeremistensura.skill.OdLagunaLordOfDivineProtectionSkill;
import com.jz.jeremistensura.skill.OneForAllSkill;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.skill.RedFireCannonSkill;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.ReturnByDeathSkill;
import com.jz.jeremistensura.skill.ReturnerSkill;
import com.jz.jeremistensura.skill.RulebookSkill;
import com.jz.jeremistensura.skill.SovereignOfTheFalseCrownSkill;
import com.jz.jeremistensura.skill.StoryCollectionSkill;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.TheLawLordOfCommandmentsSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.skill.TheWorldOverHeavenKingOfTemporalDominionSkill;
import com.jz.jeremistensura.skill.TheWorldSkill;
import com.jz.jeremistensura.skill.ThousandSpiritsPoisonSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Locale;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registry fields. Loading the class creates every explicit entry, which happens
 * no later than the first call to init.
 */
public final class ModSkills {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ModSkills() {}

    /**
     * Every name registered below becomes jeremis_tensura:<name>, and names must be unique within
     * this register.
     */
    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "jeremis_tensura");

    /**
     * register stores the supplier, so AvatarSkill::new runs only when the registry event fires,
     * giving one shared instance per id. The holder is typed with the subclass, so get() returns
     * AvatarSkill without a cast.
     */
    public static final DeferredHolder<ManasSkill, AvatarSkill> AVATAR =
            SKILLS.register("avatar", AvatarSkill::new);
    public static final DeferredHolder<ManasSkill, CollectorSkill> COLLECTOR =
            SKILLS.register("collector", CollectorSkill::new);
    public static final DeferredHolder<ManasSkill, FalseMirageSkill> FALSE_MIRAGE =
            SKILLS.register("false_mirage", FalseMirageSkill::new);
    public static final DeferredHolder<ManasSkill, PridefulMirrageSkill> PRIDEFUL_MIRRAGE =
            SKILLS.register("prideful_mirrage", PridefulMirrageSkill::new);
    /**
     * The field name is shorter than the id, so lookups by id must use the full string
     * "sovereign_of_the_false_crown".
     */
    public static final DeferredHolder<ManasSkill, SovereignOfTheFalseCrownSkill> SOVEREIGN_OF_THE_FALSE_CROWN =
            SKILLS.register("sovereign_of_the_false_crown", SovereignOfTheFalseCrownSkill::new);
    public static final DeferredHolder<ManasSkill, HeavenlyAccelerationSkill> HEAVENLY_ACCELERATION =
            SKILLS.register("heavenly_acceleration", HeavenlyAccelerationSkill::new);
    public static final DeferredHolder<ManasSkill, MadeInHeavenLordOfAccelerationSkill> MADE_IN_HEAVEN_LORD_OF_ACCELERATION =
            SKILLS.register("made_in_heaven_lord_of_acceleration", MadeInHeavenLordOfAccelerationSkill::new);
    public static final DeferredHolder<ManasSkill, NewHeavenKingOfUniversalAccelerationSkill> NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION =
            SKILLS.register("new_heaven_king_of_universal_acceleration", NewHeavenKingOfUniversalAccelerationSkill::new);
    public static final DeferredHolder<ManasSkill, TheWorldSkill> THE_WORLD =
            SKILLS.register("the_world", TheWorldSkill::new);
    public static final DeferredHolder<ManasSkill, ChronosLordOfStoppedTimeSkill> CHRONOS_LORD_OF_STOPPED_TIME =
            SKILLS.register("chronos_lord_of_stopped_time", ChronosLordOfStoppedTimeSkill::new);
    /**
     * The field name and the registry id differ here: code that looks the skill up by id needs
     * "the_world_over_heaven_king_of_temporal_dominion", not the field name.
     */
    public static final DeferredHolder<ManasSkill, TheWorldOverHeavenKingOfTemporalDominionSkill> THE_WORLD_OVER_HEAVEN =
            SKILLS.register("the_world_over_heaven_king_of_temporal_dominion", TheWorldOverHeavenKingOfTemporalDominionSkill::new);
    public static final DeferredHolder<ManasSkill, RestlessGamblerSkill> RESTLESS_GAMBLER =
            SKILLS.register("restless_gambler", RestlessGamblerSkill::new);
    public static final DeferredHolder<ManasSkill, JackpotFeverLordOfFortuneSkill> JACKPOT_FEVER_LORD_OF_FORTUNE =
            SKILLS.register("jackpot_fever_lord_of_fortune", JackpotFeverLordOfFortuneSkill::new);
    public static final DeferredHolder<ManasSkill, RulebookSkill> RULEBOOK =
            SKILLS.register("rulebook", RulebookSkill::new);
    public static final DeferredHolder<ManasSkill, TheLawLordOfCommandmentsSkill> THE_LAW_LORD_OF_COMMANDMENTS =
            SKILLS.register("the_law_lord_of_commandments", TheLawLordOfCommandmentsSkill::new);
    public static final DeferredHolder<ManasSkill, JudgementSkill> JUDGEMENT =
            SKILLS.register("judgement", JudgementSkill::new);
    public static final DeferredHolder<ManasSkill, LastJudgementSkill> LAST_JUDGEMENT =
            SKILLS.register("last_judgement", LastJudgementSkill::new);
    public static final DeferredHolder<ManasSkill, OneForAllSkill> ONE_FOR_ALL =
            SKILLS.register("one_for_all", OneForAllSkill::new);
    /**
     * ReturnerManager uses this holder's id to keep Returner out of skill wipes, vault sealing and
     * gift pools, and uses get() to grant the skill on a reincarnation.
     */
    public static final DeferredHolder<ManasSkill, ReturnerSkill> RETURNER =
            SKILLS.register("returner", ReturnerSkill::new);
    /**
     * Learned by ReturnerManager.breakSeals when the final seal breaks, and forgotten by
     * resetSeals when the phase falls back.
     */
    public static final DeferredHolder<ManasSkill, DisasterOfQuestionsSkill> DISASTER_OF_QUESTIONS =
            SKILLS.register("disaster_of_questions", DisasterOfQuestionsSkill::new);
    public static final DeferredHolder<ManasSkill, RedFireCannonSkill> RED_FIRE_CANNON =
            SKILLS.register("red_fire_cannon", RedFireCannonSkill::new);
    public static final DeferredHolder<ManasSkill, ReturnByDeathSkill> RETURN_BY_DEATH =
            SKILLS.register("return_by_death", ReturnByDeathSkill::new);
    public static final DeferredHolder<ManasSkill, RegressorSkill> REGRESSOR =
            SKILLS.register("regressor", RegressorSkill::new);
    public static final DeferredHolder<ManasSkill, ReaderSkill> READER =
            SKILLS.register("reader", ReaderSkill::new);
    public static final DeferredHolder<ManasSkill, TheOldestDreamSkill> THE_OLDEST_DREAM =
            SKILLS.register("the_oldest_dream", TheOldestDreamSkill::new);
    public static final DeferredHolder<ManasSkill, DivineBlessingSkill> DIVINE_BLESSING =
            SKILLS.register("divine_blessing", DivineBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, OdLagunaLordOfDivineProtectionSkill> OD_LAGUNA_LORD_OF_DIVINE_PROTECTION =
            SKILLS.register("od_laguna_lord_of_divine_protection", OdLagunaLordOfDivineProtectionSkill::new);
    public static final DeferredHolder<ManasSkill, AdaptorSkill> ADAPTOR =
            SKILLS.register("adaptor", AdaptorSkill::new);
    /**
     * Field and id differ: the id is the full "sword_divergent_sila_divine_general_of_adaption".
     */
    public static final DeferredHolder<ManasSkill, SwordDivergentSilaDivineGeneralOfAdaptionSkill> SWORD_DIVERGENT_SILA =
            SKILLS.register("sword_divergent_sila_divine_general_of_adaption", SwordDivergentSilaDivineGeneralOfAdaptionSkill::new);
    public static final DeferredHolder<ManasSkill, EquivalentExchangeSkill> EQUIVALENT_EXCHANGE =
            SKILLS.register("equivalent_exchange", EquivalentExchangeSkill::new);
    public static final DeferredHolder<ManasSkill, JanusLordOfExchangeSkill> JANUS_LORD_OF_EXCHANGE =
            SKILLS.register("janus_lord_of_exchange", JanusLordOfExchangeSkill::new);
    public static final DeferredHolder<ManasSkill, BeastTamerSkill> BEAST_TAMER =
            SKILLS.register("beast_tamer", BeastTamerSkill::new);
    public static final DeferredHolder<ManasSkill, DisasterOfFloodsSkill> DISASTER_OF_FLOODS =
            SKILLS.register("disaster_of_floods", DisasterOfFloodsSkill::new);
    public static final DeferredHolder<ManasSkill, OceanMemorySkill> OCEAN_MEMORY =
            SKILLS.register("ocean_memory", OceanMemorySkill::new);
    public static final DeferredHolder<ManasSkill, HadalLordOfTheAbyssSkill> HADAL_LORD_OF_THE_ABYSS =
            SKILLS.register("hadal_lord_of_the_abyss", HadalLordOfTheAbyssSkill::new);
    public static final DeferredHolder<ManasSkill, ElectrificationSkill> ELECTRIFICATION =
            SKILLS.register("electrification", ElectrificationSkill::new);
    public static final DeferredHolder<ManasSkill, EmptyDomainSkill> EMPTY_DOMAIN =
            SKILLS.register("empty_domain", EmptyDomainSkill::new);
    /**
     * The field and id are plural while the class is AdvancedDomainSkill; lookups must use
     * "advanced_domains".
     */
    public static final DeferredHolder<ManasSkill, AdvancedDomainSkill> ADVANCED_DOMAINS =
            SKILLS.register("advanced_domains", AdvancedDomainSkill::new);
    public static final DeferredHolder<ManasSkill, DawnOfCreationSkill> DAWN_OF_CREATION =
            SKILLS.register("dawn_of_creation", DawnOfCreationSkill::new);
    public static final DeferredHolder<ManasSkill, StoryCollectionSkill> STORY_COLLECTION =
            SKILLS.register("story_collection", StoryCollectionSkill::new);
    /**
     * These three stigma_ ids use their own classes, while init generates further stigma_<kind>
     * ids. A Kind whose lowercased name equals combat_record, armed_zone or
     * thousand_spirits_poison would register a duplicate name in the same register.
     */
    public static final DeferredHolder<ManasSkill, CombatRecordSkill> STIGMA_COMBAT_RECORD =
            SKILLS.register("stigma_combat_record", CombatRecordSkill::new);
    public static final DeferredHolder<ManasSkill, ArmedZoneSkill> STIGMA_ARMED_ZONE =
            SKILLS.register("stigma_armed_zone", ArmedZoneSkill::new);
    public static final DeferredHolder<ManasSkill, ThousandSpiritsPoisonSkill> STIGMA_THOUSAND_SPIRITS_POISON =
            SKILLS.register("stigma_thousand_spirits_poison", ThousandSpiritsPoisonSkill::new);

    /**
     * The loop must run before SKILLS.register(eventBus) so the generated entries are in the
     * register when registration fires. The static holders already exist because the class is
     * initialised before this method body runs.
     */
    public static void init(IEventBus eventBus) {
        // One Stigma skill per Constellation Stigma kind, as stigma_<kind>.
        for (ConstellationStigmaSkill.Kind kind : ConstellationStigmaSkill.Kind.values()) {
            // Locale.ROOT keeps the lowercasing independent of the server's default locale; a
            // constant named A_B becomes stigma_a_b. The lambda captures the loop's kind, so each
            // supplier constructs its own kind.
            SKILLS.register("stigma_" + kind.name().toLowerCase(Locale.ROOT), () -> new ConstellationStigmaSkill(kind));
        }
        // Hands the register to the mod bus; no entries can be added after registration has fired.
        SKILLS.register(eventBus);
    }
}
