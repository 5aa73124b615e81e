/*
 * Runs the client half of two server-driven effects: a quick-time prompt where the player presses
 * W, A, S or D, and a timed cutscene overlay. initNetwork registers receivers that queue beginQte
 * and updateCutscene through the network context, the tick handler counts both timers down and
 * sends the first fresh key press back through HubNetwork, and the render handler draws whichever
 * effect is active. All three share the static fields below, and a qteSerial of -1 marks that no
 * prompt is open.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.HubNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import dev.architectury.networking.NetworkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "jeremis_tensura", value = Dist.CLIENT)
public final class JudgementClient {
    private static final int[] KEYS = {GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D};
    private static final String[] LABELS = {"W", "A", "S", "D"};

    private static boolean networkInitialized;
    /**
     * Serial of the open prompt, echoed back in the answer; -1 means no prompt is waiting.
     */
    private static int qteSerial = -1;
    private static int qteExpected;
    /**
     * Ticks left before the prompt expires, counted down from qteDuration; the ratio of the two
     * drives the shrinking ring.
     */
    private static int qteRemaining;
    private static int qteDuration;
    /**
     * Key state from the previous tick, indexed like KEYS, so a key held since before the prompt
     * does not count as an answer.
     */
    private static final boolean[] keyWasDown = new boolean[4];
    private static int cutsceneScene;
    private static int cutsceneRemaining;
    private static String cutsceneText = "";

    private JudgementClient() {
    }

    public static void initNetwork() {
        // Guards against registering the same receivers twice if this is called again.
        if (networkInitialized) return;
        networkInitialized = true;
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, HubNetwork.JudgementQteStart.TYPE,
                HubNetwork.JudgementQteStart.CODEC, (payload, context) -> context.queue(() ->
                        beginQte(payload.serial(), payload.expectedKey(), payload.durationTicks())));
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, HubNetwork.JudgementCutsceneVisual.TYPE,
                HubNetwork.JudgementCutsceneVisual.CODEC, (payload, context) -> context.queue(() ->
                        updateCutscene(payload.scene(), payload.durationTicks(), payload.text())));
    }

    public static void beginQte(int serial, int expectedKey, int durationTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        qteSerial = serial;
        // floorMod folds any index into 0..3, so -1 becomes 3 (D) and 5 becomes 1 (A).
        qteExpected = Math.floorMod(expectedKey, KEYS.length);
        // At least one tick, so the prompt is always shown and progress never divides by zero.
        qteDuration = Math.max(1, durationTicks);
        qteRemaining = qteDuration;
        long window = minecraft.getWindow().getWindow();
        // Remember keys already held so only fresh presses count as an answer
        for (int i = 0; i < KEYS.length; i++) keyWasDown[i] = InputConstants.isKeyDown(window, KEYS[i]);
    }

    public static void updateCutscene(int scene, int durationTicks, String text) {
        cutsceneScene = scene;
        // A negative duration becomes 0, which leaves the overlay hidden; scene 0 also clears the
        // text.
        cutsceneRemaining = Math.max(0, durationTicks);
        cutsceneText = text == null ? "" : text;
        if (scene == 0) cutsceneText = "";
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The cutscene timer runs even with no player, and reaching zero resets scene and text so
        // rendering stops.
        if (cutsceneRemaining > 0 && --cutsceneRemaining == 0) { cutsceneScene = 0; cutsceneText = ""; }
        if (qteRemaining <= 0 || qteSerial < 0 || minecraft.player == null) return;
        long window = minecraft.getWindow().getWindow();
        for (int i = 0; i < KEYS.length; i++) {
            boolean down = InputConstants.isKeyDown(window, KEYS[i]);
            // The first newly pressed key answers with its own index, right or wrong; the prompt
            // then closes locally, and keys after it keep last tick's state.
            if (down && !keyWasDown[i]) {
                HubNetwork.answerJudgementQte(qteSerial, i);
                qteRemaining = 0;
                qteSerial = -1;
                keyWasDown[i] = true;
                return;
            }
            keyWasDown[i] = down;
        }
        // A prompt that runs out sends nothing and simply closes.
        if (--qteRemaining <= 0) qteSerial = -1;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        if (cutsceneRemaining > 0) renderCutscene(graphics, minecraft, width, height);
        if (qteRemaining > 0 && qteSerial >= 0) renderQte(graphics, minecraft, width, height);
    }

    private static void renderQte(GuiGraphics graphics, Minecraft minecraft, int width, int height) {
        int cx = width / 2;
        // Centres the prompt above mid-screen by height/7 clamped to 58..82 and keeps it at least
        // 52 down; at height 480 the offset is 68, giving cy 172.
        int cy = Math.max(52, height / 2 - Math.max(58, Math.min(82, height / 7)));
        // Progress rises from 0 to 1 as time runs out; with duration 20 and 10 ticks left it is
        // 0.5, so the approach ring has radius 51, between 75 and 27.
        double progress = 1.0D - ((double) qteRemaining / Math.max(1, qteDuration));
        int targetRadius = 27;
        int approachRadius = (int) Math.round(75.0D + (targetRadius - 75.0D) * progress);
        graphics.fill(cx - 43, cy - 43, cx + 43, cy + 43, 0x8800061A);
        drawRing(graphics, cx, cy, targetRadius, 0xFFFFFFFF, 72);
        drawRing(graphics, cx, cy, targetRadius - 3, 0xFF1A87FF, 72);
        // Clamping to the target radius keeps the approach ring from drawing inside the target
        // rings.
        drawRing(graphics, cx, cy, Math.max(targetRadius, approachRadius), 0xFF68D8FF, 96);
        String label = LABELS[Math.floorMod(qteExpected, LABELS.length)];
        int x = cx - minecraft.font.width(label) / 2;
        graphics.drawString(minecraft.font, label, x, cy - 4, 0xFFFFFFFF, true);
        String prompt = "DODGE — press before the rings meet";
        graphics.drawString(minecraft.font, prompt, cx - minecraft.font.width(prompt) / 2, cy + 50, 0xFFBDEFFF, true);
    }

    private static void renderCutscene(GuiGraphics graphics, Minecraft minecraft, int width, int height) {
        // Scene 4 is a near-opaque blackout, scene 6 a blue tint, and any other scene a light dim.
        if (cutsceneScene == 4) graphics.fill(0, 0, width, height, 0xF8000000);
        else if (cutsceneScene == 6) graphics.fill(0, 0, width, height, 0x661E9BFF);
        else graphics.fill(0, 0, width, height, 0x28000000);
        // Letterbox bars are a ninth of the height but never thinner than 18.
        int bar = Math.max(18, height / 9);
        graphics.fill(0, 0, width, bar, 0xEE000000);
        graphics.fill(0, height - bar, width, height, 0xEE000000);
        if (!cutsceneText.isBlank()) {
            int x = width / 2 - minecraft.font.width(cutsceneText) / 2;
            // Scene 6 centres its text on screen; other scenes place it just above the bottom bar.
            int y = cutsceneScene == 6 ? height / 2 - 4 : height - bar - 18;
            graphics.drawString(minecraft.font, cutsceneText, x, y, cutsceneScene == 6 ? 0xFFFFFFFF : 0xFFD9EEFF, true);
        }
    }

    /**
     * Approximates a ring with small 3x3 squares at evenly spaced angles; more segments give a
     * denser outline.
     */
    private static void drawRing(GuiGraphics graphics, int cx, int cy, int radius, int color, int segments) {
        if (radius <= 0) return;
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2.0D * i / segments;
            int x = cx + (int) Math.round(Math.cos(angle) * radius);
            int y = cy + (int) Math.round(Math.sin(angle) * radius);
            graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
        }
    }
}
