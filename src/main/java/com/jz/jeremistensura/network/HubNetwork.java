/*
 * Defines the mod's custom network payloads and wires them to server-side menus and managers
 * through Architectury's NetworkManager. init registers the server-bound receivers, each of which
 * moves its work onto the server thread with context.queue before calling HubMenus, NebulaMenus,
 * NebulaManager, ScenarioDrafts or JudgementManager. The static helpers that call sendToServer
 * build a payload and send it to the server. sendJudgementQte and sendJudgementCutscene instead
 * push the two judgement payloads to one ServerPlayer. Each payload record pairs a TYPE id in the
 * "jeremis_tensura" namespace with a codec whose write order and read order must match field for
 * field.
 */
package com.jz.jeremistensura.network;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.scenario.ScenarioDrafts;
import com.jz.jeremistensura.skill.JudgementManager;

import dev.architectury.networking.NetworkManager;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class HubNetwork {
    /**
     * Set by the first init call, so later calls return early and never register the same payload
     * types or receivers a second time.
     */
    private static boolean initialized;

    private HubNetwork() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // On a dedicated server the two server-to-client payloads are registered here by type and
        // codec only, with no receiver. In any other environment this method registers no
        // server-to-client types.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            NetworkManager.registerS2CPayloadType(JudgementQteStart.TYPE, JudgementQteStart.CODEC);
            NetworkManager.registerS2CPayloadType(JudgementCutsceneVisual.TYPE, JudgementCutsceneVisual.CODEC);
        }
        // Every receiver below follows the same shape: context.queue defers the work to the main
        // server thread, and the instanceof check drops the payload when the sender is not a
        // ServerPlayer.
        NetworkManager.registerReceiver(
                NetworkManager.Side.C2S,
                OpenPlayerHub.TYPE,
                OpenPlayerHub.CODEC,
                (payload, context) -> context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player) {
                        HubMenus.openPlayer(player);
                    }
                })
        );
        NetworkManager.registerReceiver(
                NetworkManager.Side.C2S,
                OpenAdminHub.TYPE,
                OpenAdminHub.CODEC,
                (payload, context) -> context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player) {
                        HubMenus.openAdmin(player);
                    }
                })
        );
        NetworkManager.registerReceiver(
                NetworkManager.Side.C2S,
                OpenNebulaHub.TYPE,
                OpenNebulaHub.CODEC,
                (payload, context) -> context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player) {
                        NebulaMenus.open(player);
                    }
                })
        );
        NetworkManager.registerReceiver(
                NetworkManager.Side.C2S,
                CreateNebula.TYPE,
                CreateNebula.CODEC,
                (payload, context) -> context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player) {
                        // The Nebula menu is reopened only when create returns a value above zero.
                        // For a zero or negative result this handler opens nothing.
                        if (NebulaManager.create(player, payload.name, payload.shortTag, payload.description, payload.emblem, payload.primary, payload.secondary, payload.mode, payload.alignment, payload.dimension) > 0) {
                            NebulaMenus.open(player);
                        }
                    }
                })
        );
        NetworkManager.registerReceiver(
                NetworkManager.Side.C2S,
                SetScenarioNumbers.TYPE,
                SetScenarioNumbers.CODEC,
                (payload, context) -> context.queue(() -> {
                    // The server is needed to look up the target by UUID, so a sponsor without a
                    // server is ignored.
                    if (context.getPlayer() instanceof ServerPlayer sponsor && sponsor.getServer() != null) {
                        // Only online players are found, so a target UUID for an offline player
                        // yields null and the request is dropped.
                        ServerPlayer target = sponsor.getServer().getPlayerList().getPlayer(payload.target());
                        // Both checks must pass before any numbers are stored. A sender who is not
                        // the target's sponsor gets no change and no reply from this handler.
                        if (target != null && RegressorCommand.isSponsorOf(sponsor, target)) {
                            // The five numbers are passed on exactly as decoded; no range check
                            // happens in this handler. The scenario menu is then reopened for the
                            // same sponsor and target pair.
                            ScenarioDrafts.setExactNumbers(sponsor, target, payload.amount(), payload.seconds(), payload.reward(), payload.penalty(), payload.lives());
                            ScenarioTensuraMenus.open(sponsor, target);
                        }
                    }
                })
        );
        NetworkManager.registerReceiver(
                NetworkManager.Side.C2S,
                SubmitCommandArgument.TYPE,
                SubmitCommandArgument.CODEC,
                (payload, context) -> context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player) {
                        // The value has already been capped at 2048 characters by
                        // SubmitCommandArgument's codec.
                        HubMenus.submitCommandArgument(player, payload.value());
                    }
                })
        );
        NetworkManager.registerReceiver(
                NetworkManager.Side.C2S,
                JudgementQteAnswer.TYPE,
                JudgementQteAnswer.CODEC,
                (payload, context) -> context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player) {
                        // The serial is echoed from the matching JudgementQteStart, so
                        // JudgementManager can tie this answer to the prompt it sent.
                        JudgementManager.handleQteAnswer(player, payload.serial, payload.pressedKey);
                    }
                })
        );
    }

    public static void requestPlayerHub() {
        NetworkManager.sendToServer(new OpenPlayerHub());
    }

    public static void requestAdminHub() {
        NetworkManager.sendToServer(new OpenAdminHub());
    }

    public static void requestNebulaHub() {
        NetworkManager.sendToServer(new OpenNebulaHub());
    }

    /**
     * Each string must fit the limit in CreateNebula's codec, for example at most 8 characters for
     * shortTag and 160 for description. A longer value makes encoding fail on this side instead of
     * reaching the server.
     */
    public static void createNebula(
            String name,
            String shortTag,
            String description,
            String emblem,
            String primary,
            String secondary,
            String mode,
            String alignment,
            String dimension
    ) {
        NetworkManager.sendToServer(new CreateNebula(name, shortTag, description, emblem, primary, secondary, mode, alignment, dimension));
    }

    public static void setScenarioNumbers(UUID target, double amount, long seconds, double reward, double penalty, int lives) {
        NetworkManager.sendToServer(new SetScenarioNumbers(target, amount, seconds, reward, penalty, lives));
    }

    public static void submitCommandArgument(String value) {
        // A null value is turned into an empty string so the UTF codec always receives a string to
        // write.
        NetworkManager.sendToServer(new SubmitCommandArgument(value == null ? "" : value));
    }


    /**
     * Server-side call that starts a quick-time prompt on one player's client. The serial ties the
     * later JudgementQteAnswer back to this prompt.
     */
    public static void sendJudgementQte(ServerPlayer player, int serial, int expectedKey, int durationTicks) {
        NetworkManager.sendToPlayer(player, new JudgementQteStart(serial, expectedKey, durationTicks));
    }

    public static void answerJudgementQte(int serial, int pressedKey) {
        NetworkManager.sendToServer(new JudgementQteAnswer(serial, pressedKey));
    }

    public static void sendJudgementCutscene(ServerPlayer player, int scene, int durationTicks, String text) {
        // A null text is sent as an empty string. Non-null text must stay within the 256-character
        // limit of JudgementCutsceneVisual's codec.
        NetworkManager.sendToPlayer(player, new JudgementCutsceneVisual(scene, durationTicks, text == null ? "" : text));
    }

    /**
     * Carries no fields. StreamCodec.unit writes no bytes and decodes every packet to the single
     * instance given here.
     */
    public record OpenPlayerHub() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPlayerHub> TYPE =
                new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "open_player_hub"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPlayerHub> CODEC =
                StreamCodec.unit(new OpenPlayerHub());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OpenAdminHub() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenAdminHub> TYPE =
                new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "open_admin_hub"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenAdminHub> CODEC =
                StreamCodec.unit(new OpenAdminHub());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OpenNebulaHub() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenNebulaHub> TYPE =
                new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "open_nebula_hub"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenNebulaHub> CODEC =
                StreamCodec.unit(new OpenNebulaHub());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CreateNebula(
            String name,
            String shortTag,
            String description,
            String emblem,
            String primary,
            String secondary,
            String mode,
            String alignment,
            String dimension
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CreateNebula> TYPE =
                new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "create_nebula"));
        /**
         * The writer and the reader list the same nine fields in the same order with the same
         * maximum lengths. Changing one side without the other shifts every later field or rejects
         * valid input. readUtf fails on a string longer than its limit, so the server never builds
         * a CreateNebula with an over-long field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateNebula> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUtf(payload.name, 64);
                    buf.writeUtf(payload.shortTag, 8);
                    buf.writeUtf(payload.description, 160);
                    buf.writeUtf(payload.emblem, 96);
                    buf.writeUtf(payload.primary, 7);
                    buf.writeUtf(payload.secondary, 7);
                    buf.writeUtf(payload.mode, 16);
                    buf.writeUtf(payload.alignment, 24);
                    buf.writeUtf(payload.dimension, 16);
                },
                buf -> new CreateNebula(
                        buf.readUtf(64),
                        buf.readUtf(8),
                        buf.readUtf(160),
                        buf.readUtf(96),
                        buf.readUtf(7),
                        buf.readUtf(7),
                        buf.readUtf(16),
                        buf.readUtf(24),
                        buf.readUtf(16)
                )
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent by a sponsor's client to set the exact scenario values for the target player, who is
     * identified by UUID.
     */
    public record SetScenarioNumbers(UUID target, double amount, long seconds, double reward, double penalty, int lives) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetScenarioNumbers> TYPE =
                new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "set_scenario_numbers"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetScenarioNumbers> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.target());
                    buf.writeDouble(payload.amount());
                    // seconds is written as a full 8-byte long, while amount, reward and penalty
                    // each take 8 bytes as doubles.
                    buf.writeLong(payload.seconds());
                    buf.writeDouble(payload.reward());
                    buf.writeDouble(payload.penalty());
                    // lives is a VarInt, so small counts are cheap: 3 takes one byte, while any
                    // negative int takes five.
                    buf.writeVarInt(payload.lives());
                },
                buf -> new SetScenarioNumbers(
                        buf.readUUID(),
                        buf.readDouble(),
                        buf.readLong(),
                        buf.readDouble(),
                        buf.readDouble(),
                        buf.readVarInt()
                )
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SubmitCommandArgument(String value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SubmitCommandArgument> TYPE =
                new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "submit_command_argument"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitCommandArgument> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeUtf(payload.value(), 2048),
                buf -> new SubmitCommandArgument(buf.readUtf(2048))
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * expectedKey and durationTicks are VarInts; the client gets the key to press and the length
     * of the prompt in ticks.
     */
    public record JudgementQteStart(int serial, int expectedKey, int durationTicks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JudgementQteStart> TYPE =
                new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "judgement_qte_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, JudgementQteStart> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.serial());
                    buf.writeVarInt(payload.expectedKey());
                    buf.writeVarInt(payload.durationTicks());
                },
                buf -> new JudgementQteStart(buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * pressedKey is the client's answer and serial must match the one from JudgementQteStart.
     * Checking the answer is left to JudgementManager.
     */
    public record JudgementQteAnswer(int serial, int pressedKey) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JudgementQteAnswer> TYPE =
                new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "judgement_qte_answer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, JudgementQteAnswer> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.serial());
                    buf.writeVarInt(payload.pressedKey());
                },
                buf -> new JudgementQteAnswer(buf.readVarInt(), buf.readVarInt())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * scene and durationTicks are VarInts, and text is capped at 256 characters in both
     * directions.
     */
    public record JudgementCutsceneVisual(int scene, int durationTicks, String text) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JudgementCutsceneVisual> TYPE =
                new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "judgement_cutscene_visual"));
        public static final StreamCodec<RegistryFriendlyByteBuf, JudgementCutsceneVisual> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.scene());
                    buf.writeVarInt(payload.durationTicks());
                    buf.writeUtf(payload.text(), 256);
                },
                buf -> new JudgementCutsceneVisual(buf.readVarInt(), buf.readVarInt(), buf.readUtf(256))
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
