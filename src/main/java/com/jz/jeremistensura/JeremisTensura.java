/*
 * Bootstraps the mod in a fixed order when the loader builds it. It reads every config, then
 * registers content on the mod event bus, then starts the runtime managers, and finally attaches
 * listeners and command holders. Setup listeners go on the mod bus. Game-time handlers and the
 * command classes go on the NeoForge game bus. A common-setup callback runs a second
 * reincarnation-pool injection and registers entity-selector filters on the main thread. Client
 * screens, renderers and keybinds are wired up only when running on the physical client.
 */
package com.jz.jeremistensura;

import com.jz.jeremistensura.client.ClientInit;
import com.jz.jeremistensura.client.HubKeybind;
import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.DokkaebiCommand;
import com.jz.jeremistensura.command.EntitySelectorFilters;
import com.jz.jeremistensura.command.JeremisCommand;
import com.jz.jeremistensura.command.NebulaCommand;
import com.jz.jeremistensura.command.NpcSponsorCommand;
import com.jz.jeremistensura.command.ReaderCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.command.ReturnerCommand;
import com.jz.jeremistensura.command.StoryCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.network.HubNetwork;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.registry.ModBlockEntities;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

@Mod(JeremisTensura.MODID)
public final class JeremisTensura {

    public static final String MODID = "jeremis_tensura";

    /**
     * NeoForge passes in the mod's own event bus, which every registry init and setup listener
     * below needs.
     */
    public JeremisTensura(IEventBus modEventBus) {
        // Configs
        FeatureConfig.load();
        // Runs straight after FeatureConfig.load and before skills are registered further down.
        FeatureConfig.initSkillGuards();
        HostingConfig.load();
        ConstellationItemWhitelist.load();
        DomainConfig.load();
        StoryConfig.load();
        ReturnerConfig.load();
        RegressorConfig.load();
        NebulaConfig.load();

        // Registries
        ModGameRules.init();
        // ModGameRules and PaidServiceManager take no bus, while the content registries attach to
        // modEventBus so their entries are registered during the mod bus registration phase.
        ModSkills.init(modEventBus);
        PaidServiceManager.init();
        ModBlocks.init(modEventBus);
        ModBlockEntities.init(modEventBus);
        ModRaces.init(modEventBus);
        ModItems.init(modEventBus);
        ModMenus.init(modEventBus);
        ModSounds.init(modEventBus);
        ModEntities.init(modEventBus);
        ModEffects.init(modEventBus);

        // Network + Rules + Runtime systems
        HubNetwork.init();
        ScenarioManager.init();
        RuleManager.init();
        ReturnByDeathManager.init();
        DawnOfCreationManager.init();
        JudgementManager.init();
        AbyssalAuthorityManager.init();
        OneForAllManager.init();
        DomainManager.init();
        ProjectionManager.init();

        // Injection runs here at construction and again inside onCommonSetup, so the pool is
        // touched both before and after registries are filled.
        ReincarnationPoolInjector.inject();

        // Events
        modEventBus.addListener(JeremisTensura::onCommonSetup);
        JeremisTensuraEvents.registerArchitecturyHooks();

        // Client setup, screen, renderer and keybind listeners are added only on the physical
        // client, so a dedicated server never registers them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(ClientInit::onClientSetup);
            modEventBus.addListener(ClientInit::onRegisterMenuScreens);
            modEventBus.addListener(ClientInit::onRegisterRenderers);
            modEventBus.addListener(HubKeybind::register);
            // Story overlay keybind on the game bus
            NeoForge.EVENT_BUS.register(HubKeybind.class);
        }

        // Registering a Class object subscribes its static handler methods on the game bus.
        NeoForge.EVENT_BUS.register(JeremisTensuraEvents.class);
        // Server commands
        NeoForge.EVENT_BUS.register(ReaderCommand.class);
        NeoForge.EVENT_BUS.register(RegressorCommand.class);
        NeoForge.EVENT_BUS.register(ConstellationCommand.class);
        NeoForge.EVENT_BUS.register(NpcSponsorCommand.class);
        NeoForge.EVENT_BUS.register(JeremisCommand.class);
        NeoForge.EVENT_BUS.register(DokkaebiCommand.class);
        NeoForge.EVENT_BUS.register(StoryCommand.class);
        NeoForge.EVENT_BUS.register(ReturnerCommand.class);
        NeoForge.EVENT_BUS.register(NebulaCommand.class);
    }

    /**
     * enqueueWork defers the lambda to the main thread after the parallel setup handlers, so the
     * second injection and the selector filter registration do not run concurrently with other
     * mods' setup.
     */
    private static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            ReincarnationPoolInjector.inject();
            EntitySelectorFilters.register();
        });
    }
}
