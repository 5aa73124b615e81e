/*
 * Holds the client-side event handlers that bind this mod's four entity types to their renderers,
 * start the judgement client networking during setup, and bind its two menu types to screen
 * factories. Each handler reacts only to the event it receives and keeps no state of its own.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModMenus;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class ClientInit {
    private ClientInit() {
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.CONSTELLATION_MANIFESTATION.get(), ConstellationManifestationRenderer::new);
        event.registerEntityRenderer(ModEntities.NPC_INCARNATION.get(), NpcIncarnationRenderer::new);
        event.registerEntityRenderer(ModEntities.DEMON_LORD.get(), DemonLordRenderer::new);
        // The avatar renderer is registered through a helper, but in the same event pass as the
        // other three renderers.
        registerAvatarRenderer(event);
    }
    private static void registerAvatarRenderer(EntityRenderersEvent.RegisterRenderers event) { event.registerEntityRenderer(ModEntities.AVATAR.get(), AvatarRenderer::new); }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the network setup to the main client thread, because setup events can
        // run on parallel loading threads.
        event.enqueueWork(JudgementClient::initNetwork);
    }

    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Each factory gets the menu, inventory and title the game supplies when the matching menu
        // opens.
        event.register(ModMenus.TENSURA_LIST_MENU.get(), (menu, playerInventory, title) -> new TensuraListScreen(menu, playerInventory, title));
        event.register(ModMenus.SCENARIO_REWARD_MENU.get(), (menu, playerInventory, title) -> new ScenarioRewardScreen(menu, playerInventory, title));
    }
}
