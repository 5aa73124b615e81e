/*
 * Manages hostable personal scenarios defined in a TOML file: built-in [objective.<name>] sections
 * whose amounts and rewards scale with the grade, and saved [custom.<name>] sections with exact
 * amounts, a grade, Favor and commands. host turns a selection into a Scenario through definition
 * and scenario, and add appends it to the target's saved list; startGlobalCustom does the same for
 * each eligible online player. saveCustom parses an admin spec, rewrites the file with the new
 * section and reloads it, so every reader sees it through the shared values object. customResult
 * later pays that section's Favor and runs its commands.
 */
package com.jz.jeremistensura.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

public final class HostingConfig {
    public static final String FILE_NAME = "jeremis_tensura-hosting.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    /**
     * Section-name prefixes; names() strips them, so [objective.hunt] is listed as hunt.
     */
    private static final String OBJECTIVE = "objective.";
    private static final String CUSTOM = "custom.";
    /**
     * Shared by every reader and replaced by load, which saveCustom also calls after writing the
     * file.
     */
    private static ConfigMergeUtil.Values values;

    // A hostable scenario: a built-in [objective.<name>] or a saved [custom.<name>] section.
    public record CustomScenarioDefinition(String name, String title, String type, String target, double amount,
                                           int minutes, String rewardType, double reward, String penaltyType, String penalty) {
    }

    private HostingConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.Values.load(PATH, defaults(), "# Added by Jeremi's Tensura without replacing existing hosting settings.");
    }

    public static synchronized void reload() {
        load();
    }

    public static int automaticScenarioCooldownSeconds() { return values().integer("sponsor_scenarios", "automatic_cooldown_seconds", 600); }
    public static int requestScenarioCooldownSeconds() { return values().integer("sponsor_scenarios", "request_cooldown_seconds", 180); }
    public static Collection<String> customScenarioNames() { return names(CUSTOM); }
    public static double sponsorScenario(String key, double fallback) { return values().decimal("sponsor_scenarios", key, fallback); }
    public static int sponsorGiftWeight(String material, int fallback) { return values().integer("sponsor_gifts", material, fallback); }

    public static Optional<CustomScenarioDefinition> customScenario(String name) {
        // Trimmed and lower-cased before the lookup, so " Arena " finds [custom.arena].
        String key = name.trim().toLowerCase(Locale.ROOT);
        return names(CUSTOM).contains(key) ? Optional.of(definition(CUSTOM, key)) : Optional.empty();
    }

    // "random" and the built-in objectives, plus the saved custom names when asked.
    public static Collection<String> dokkaebiScenarioSelections(boolean includeCustom) {
        // random always comes first, then the objective names, then the custom names.
        List<String> out = new ArrayList<>(List.of("random"));
        out.addAll(names(OBJECTIVE));
        if (includeCustom) {
            out.addAll(names(CUSTOM));
        }
        return out;
    }

    /**
     * Host and target are the same player here, so host starts the scenario at once.
     */
    public static int startDokkaebiScenario(ServerPlayer host, String grade, String selection) { return host(host, host, grade, selection); }

    /**
     * If target is the host by UUID, host still starts the scenario instead of offering it.
     */
    public static int offerDokkaebiScenario(ServerPlayer host, ServerPlayer target, String grade, String selection) { return host(host, target, grade, selection); }

    // Starts (host == target) or offers a Dokkaebi-hosted personal scenario; built-in amounts and rewards grow with the grade.
    private static int host(ServerPlayer host, ServerPlayer target, String rawGrade, String selection) {
        if (!FeatureConfig.personalScenariosEnabled()) return fail(host, "Personal scenarios are disabled on this server.");
        Scenario.Difficulty grade = Scenario.grade(Scenario.Difficulty.class, rawGrade);
        if (grade == null) return fail(host, "Unknown grade: " + rawGrade);
        // A blank selection means random.
        String name = selection.isBlank() ? "random" : selection.trim().toLowerCase(Locale.ROOT);
        Optional<CustomScenarioDefinition> custom = customScenario(name);
        List<String> builtIn = names(OBJECTIVE);
        // Custom presets need the dokkaebiUseCustom game rule of the host's level; this check runs
        // before random and unknown-name handling.
        if (custom.isPresent() && !host.level().getGameRules().getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM)) {
            return fail(host, "Custom scenario presets are blocked until /gamerule dokkaebiUseCustom true.");
        }
        // random picks a built-in objective uniformly. A custom section named random takes
        // precedence, and with no objectives at all random falls through to the unknown-selection
        // failure below.
        if (custom.isEmpty() && name.equals("random") && !builtIn.isEmpty()) {
            name = builtIn.get(host.getRandom().nextInt(builtIn.size()));
        }
        if (custom.isEmpty() && !builtIn.contains(name)) {
            return fail(host, "Unknown scenario selection: " + selection);
        }
        // The limit is checked against the target before anything is built, so a full target gets
        // no scenario.
        if (ScenarioManager.activeCount(target) >= ScenarioManager.activeLimit(target)) {
            return fail(host, target.getName().getString() + " already has " + ScenarioManager.activeLimit(target) + " active or offered scenarios.");
        }
        CustomScenarioDefinition definition = custom.isPresent() ? custom.get() : definition(OBJECTIVE, name);
        boolean self = host.getUUID().equals(target.getUUID());
        // Scale is 1 for a custom preset and the grade's ordinal plus one for a built-in one: a
        // grade of ordinal 2 turns hunt's amount 5 and reward 5000 into 15 and 15000. Passing the
        // game time starts the scenario for a self-host; -1 makes it an offer.
        Scenario scenario = scenario(definition, grade, custom.isPresent() ? 1 : grade.ordinal() + 1, self ? target.level().getGameTime() : -1);
        if (scenario == null) return fail(host, "Scenario '" + definition.name() + "' names an unknown type in " + FILE_NAME + ".");
        // These fields mark the scenario as Dokkaebi-hosted by this player; the snapshot stores
        // the host's name as it is at hosting time.
        scenario.sponsor = host.getUUID();
        scenario.dokkaebiHosted = true;
        scenario.sponsorSnapshot = "Dokkaebi " + host.getName().getString();
        add(target, scenario);
        String label = definition.title() + " (" + grade.display() + ")";
        // The short id in each message is what the view, accept and decline commands take.
        if (self) {
            host.sendSystemMessage(Component.literal("[Dokkaebi Channel] Scenario started: " + label + ". View it with /jeremistensura scenario view "
                    + scenario.shortId()).withStyle(ChatFormatting.GOLD));
        } else {
            host.sendSystemMessage(Component.literal("Offered " + label + " to " + target.getName().getString() + ".").withStyle(ChatFormatting.GOLD));
            target.sendSystemMessage(Component.literal("[Dokkaebi Channel] " + host.getName().getString() + " offers you " + label
                    + ". Use /jeremistensura scenario accept " + scenario.shortId() + " or decline " + scenario.shortId() + ".").withStyle(ChatFormatting.GOLD));
        }
        return 1;
    }

    // The definition's scenario, null if it names an unknown type; started now when now >= 0, else offered. Amounts and rewards are multiplied by scale.
    private static Scenario scenario(CustomScenarioDefinition definition, Scenario.Difficulty grade, int scale, long now) {
        // Enum names are matched upper-cased, so "hunt" and "HUNT" both work; any unknown name
        // returns null before the other fields are set.
        Scenario scenario = new Scenario();
        try {
            scenario.type = Scenario.Type.valueOf(definition.type().toUpperCase(Locale.ROOT));
            scenario.rewardType = Scenario.RewardType.valueOf(definition.rewardType().toUpperCase(Locale.ROOT));
            scenario.penaltyType = Scenario.PenaltyType.valueOf(definition.penaltyType().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        scenario.id = UUID.randomUUID();
        scenario.target = definition.target();
        scenario.amount = definition.amount() * scale;
        // minutes times 1200 ticks (20 ticks a second): 20 minutes gives 24000 ticks.
        scenario.timeLimitTicks = definition.minutes() * 1200L;
        // A deadline is set only for a started scenario with a positive limit; 0 minutes or an
        // offer leaves it at 0.
        scenario.deadlineGameTime = now >= 0 && scenario.timeLimitTicks > 0 ? now + scenario.timeLimitTicks : 0L;
        scenario.difficulty = grade;
        scenario.status = now >= 0 ? Scenario.Status.ACTIVE : Scenario.Status.OFFERED;
        scenario.rewardAmount = definition.reward() * scale;
        scenario.penaltyId = definition.penalty();
        // EP_LOSS and MP_LOSS penalties name the amount lost (a DEBUFF names its effect).
        try { scenario.penaltyAmount = Double.parseDouble(definition.penalty()); } catch (NumberFormatException ignored) { }
        scenario.customName = definition.name();
        scenario.customTitle = definition.title();
        return scenario;
    }

    private static void add(ServerPlayer player, Scenario scenario) {
        // Reads, appends and saves back the whole list, so the new scenario is stored alongside
        // the player's existing ones.
        List<Scenario> scenarios = ScenarioManager.scenarios(player);
        scenarios.add(scenario);
        ScenarioManager.save(player, scenarios);
    }

    /** A global custom start: the saved scenario at its saved grade for every eligible online player, offer-free and with one shared deadline. */
    public static int startGlobalCustom(CommandSourceStack source, String name) {
        Optional<CustomScenarioDefinition> custom = customScenario(name);
        if (custom.isEmpty()) return fail(source, "No custom scenario '" + name + "' is saved in " + FILE_NAME + ".");
        // The grade comes from the section's grade key, defaulting to F, and an unknown grade name
        // also falls back to F.
        Scenario.Difficulty grade = Objects.requireNonNullElse(Scenario.grade(Scenario.Difficulty.class, values().text(CUSTOM + custom.get().name(), "grade", "F")), Scenario.Difficulty.F);
        // One overworld game time for all players gives them a shared deadline.
        long now = source.getServer().overworld().getGameTime();
        int started = 0;
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            // Each player gets a fresh Scenario with its own id, built before the eligibility
            // check; an unknown type aborts on the first player, before anyone is started.
            Scenario scenario = scenario(custom.get(), grade, 1, now);
            if (scenario == null) return fail(source, "Scenario '" + name + "' names an unknown type in " + FILE_NAME + ".");
            // A player is skipped silently unless their paid service is active, personal scenarios
            // are enabled and they are below their scenario limit.
            if (!PaidServiceManager.isActive(player) || !FeatureConfig.personalScenariosEnabled() || ScenarioManager.activeCount(player) >= ScenarioManager.activeLimit(player)) continue;
            scenario.sponsorSnapshot = "The Star Stream";
            add(player, scenario);
            player.sendSystemMessage(Component.literal("[Star Stream] Scenario started: " + scenario.title() + " (" + grade.display() + "). View it with /jeremistensura scenario view "
                    + scenario.shortId()).withStyle(ChatFormatting.GOLD));
            started++;
        }
        // Copied into an effectively final local for the success-message lambda; with nobody
        // online the result is 0, still with a success message.
        int count = started;
        source.sendSuccess(() -> Component.literal("Started " + custom.get().title() + " for " + count + " player(s).").withStyle(ChatFormatting.GOLD), true);
        return count;
    }

    /**
     * admin scenario custom: {@code "<name>" "<title>" <type> <type variables> <minutes> <reward Favor> "<reward command>"... <failure Favor> "<failure command>"...}
     * saves or replaces [custom.<name>]. Commands are quoted; the variables are a target and/or a closing amount.
     */
    public static int saveCustom(CommandSourceStack source, String rawGrade, String spec) {
        Scenario.Difficulty grade = Scenario.grade(Scenario.Difficulty.class, rawGrade);
        if (grade == null) return fail(source, "Unknown grade: " + rawGrade);
        List<String> tokens = new ArrayList<>();
        List<Boolean> quoted = new ArrayList<>();
        // Each token is either a quoted run without inner quotes or a bare run of non-space
        // characters, and quoted records which form it took.
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(spec);
        while (matcher.find()) { quoted.add(matcher.group(1) != null); tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)); }
        // The spec is read from the end: trailing quoted tokens are failure commands, the token
        // before them is the failure Favor, the quoted run before that is the reward commands,
        // then come reward Favor and minutes. Example: "arena" "Arena Trial" hunt minecraft:zombie
        // 10 30 50 "say hi" 20 "kill @s" has ten tokens, giving failureFavor 8, end 7, rewardFavor
        // 6 and minutes 5.
        int end = tokens.size();
        while (end > 0 && quoted.get(end - 1)) end--;
        int failureFavor = --end;
        while (end > 0 && quoted.get(end - 1)) end--;
        int rewardFavor = end - 1, minutes = end - 2;
        try {
            List<String> failure = tokens.subList(failureFavor + 1, tokens.size()), reward = tokens.subList(end, failureFavor);
            // minutes of at least 3 leaves room for the quoted name, the quoted title and the
            // type, and a blank name is refused too. Any RuntimeException here, such as an index
            // error from a short spec or a bad number, ends in the usage message.
            if (minutes < 3 || !quoted.get(0) || !quoted.get(1) || tokens.get(0).isBlank()) throw new IllegalArgumentException();
            String type = Scenario.Type.valueOf(tokens.get(2).toUpperCase(Locale.ROOT)).name();
            // The variables sit between the type and minutes; in the example they are
            // minecraft:zombie and 10.
            List<String> variables = tokens.subList(3, minutes);
            // A last variable made of digits and dots is the amount, and the rest, joined by
            // spaces, is the target. The example gives target minecraft:zombie and amount 10.0;
            // without such a number the amount is 1.
            boolean counted = !variables.isEmpty() && variables.getLast().matches("[0-9.]+");
            // The name is lower-cased with spaces turned into underscores, so "My Arena" is saved
            // as my_arena.
            String target = String.join(" ", counted ? variables.subList(0, variables.size() - 1) : variables), name = tokens.get(0).trim().toLowerCase(Locale.ROOT).replace(' ', '_');
            List<String> section = new ArrayList<>(List.of("[" + CUSTOM + name + "]", "title = " + quote(tokens.get(1)), "grade = " + quote(grade.name()), "type = " + quote(type)));
            // An empty target writes no target key, so definition later falls back to hostile.
            if (!target.isEmpty()) section.add("target = " + quote(target));
            section.addAll(List.of("amount = " + (counted ? Double.parseDouble(variables.getLast()) : 1), "minutes = " + Integer.parseInt(tokens.get(minutes)),
                    "reward_favor = " + Integer.parseInt(tokens.get(rewardFavor)), "reward_commands = [" + String.join(", ", reward.stream().map(HostingConfig::quote).toList()) + "]",
                    "failure_favor = " + Integer.parseInt(tokens.get(failureFavor)), "failure_commands = [" + String.join(", ", failure.stream().map(HostingConfig::quote).toList()) + "]"));
            List<String> lines = new ArrayList<>();
            boolean skipping = false;
            // Copies the current file but drops any old section of the same name, from its header
            // up to the next header; the new section is then appended at the end. A missing file
            // fails as an IOException.
            for (String line : Files.readAllLines(PATH, StandardCharsets.UTF_8)) {
                if (line.trim().startsWith("[")) skipping = line.trim().equalsIgnoreCase("[" + CUSTOM + name + "]");
                if (!skipping) lines.add(line);
            }
            lines.add("");
            lines.addAll(section);
            Files.write(PATH, lines, StandardCharsets.UTF_8);
            // Reloading makes the new section visible to the getters at once.
            load();
            source.sendSuccess(() -> Component.literal("Saved custom scenario " + name + " in " + FILE_NAME + ".").withStyle(ChatFormatting.GOLD), true);
            return 1;
        } catch (IOException e) {
            return fail(source, "Could not write " + FILE_NAME + ": " + e.getMessage());
        } catch (RuntimeException e) {
            return fail(source, "Use custom <grade> \"<internal name>\" \"<display title>\" <type> <type variables> <minutes> <reward Favor> \"<reward command>\"... <failure Favor> \"<failure command>\"...");
        }
    }

    /** A saved custom scenario's Favor and commands on its clear or failure; the commands run as the server, at the player (@s). */
    public static void customResult(ServerPlayer player, String name, boolean success) {
        String section = CUSTOM + name;
        // A name with no saved custom section, including a built-in objective name, does nothing.
        if (!values().sections().contains(section)) return;
        String prefix = success ? "reward" : "failure";
        int favor = values().integer(section, prefix + "_favor", 0);
        // failure_favor is stored as a positive loss and negated here: failure_favor = 20 takes 20
        // Favor, and 0 skips the call.
        if (favor != 0) NpcSponsorManager.addFavor(player, success ? favor : -favor);
        // Commands run from the player's command source at permission level 4 with output
        // suppressed, so @s is the player; a missing list runs nothing.
        for (String command : values().list(section, prefix + "_commands", List.of()))
            player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4).withSuppressedOutput(), command);
    }

    private static String quote(String text) { return "\"" + text + "\""; }

    private static CustomScenarioDefinition definition(String prefix, String name) {
        String section = prefix + name;
        // The third arguments are per-key fallbacks: the title falls back to the section name, and
        // the rest to a HUNT of hostile, amount 1, 20 minutes, an EP reward of 0 and a weakness
        // DEBUFF.
        return new CustomScenarioDefinition(name, values().text(section, "title", name), values().text(section, "type", "HUNT"), values().text(section, "target", "hostile"),
                values().decimal(section, "amount", 1.0), values().integer(section, "minutes", 20), values().text(section, "reward_type", "EP"),
                values().decimal(section, "reward", 0.0), values().text(section, "penalty_type", "DEBUFF"), values().text(section, "penalty", "minecraft:weakness"));
    }

    private static List<String> names(String prefix) {
        // Keeps the sections with the prefix and strips it; other sections, such as
        // [sponsor_gifts], are ignored.
        return values().sections().stream().filter(section -> section.startsWith(prefix)).map(section -> section.substring(prefix.length())).toList();
    }

    /**
     * Both fail forms return 0 as the command result; the player form sends its message in red.
     */
    private static int fail(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    // Loads the file lazily on first access.
    private static ConfigMergeUtil.Values values() {
        if (values == null) load();
        return values;
    }

    private static String defaults() {
        // The defaults text; it holds no [custom.*] sections, which are only added by saveCustom.
        return """
                # NPC Sponsor personal scenarios; a world's jeremis_tensura_sponsor.properties overrides these.
                [sponsor_scenarios]
                automatic_cooldown_seconds = 600
                request_cooldown_seconds = 180
                # Chance that a Sponsor scenario rewards maximum MP instead of EP; the reward grows with the grade (F 1x ... Mythical 10x).
                mp_reward_chance = 0.0
                reward_amount = 5000
                # Favor for a cleared scenario by grade, and the Favor lost for a failed or refused one.
                favor_gain = 50
                narrative_favor_gain = 75
                mythical_favor_gain = 100
                failure_favor_loss = 20
                refusal_favor_loss = 10

                # Weights of the gear material a 250-Favor Sponsor gift is drawn from.
                [sponsor_gifts]
                low_magisteel = 40
                high_magisteel = 30
                mithril = 20
                orichalcum = 10

                # Built-in Dokkaebi scenarios, one [objective.<name>] each. amount and reward are multiplied by the grade
                # (F 1x, E 2x ... Mythical 10x). type, reward_type and penalty_type name the scenario's types.
                [objective.hunt]
                title = "Dokkaebi Scenario - Hunt"
                type = "HUNT"
                target = "hostile"
                amount = 5
                minutes = 20
                reward_type = "EP"
                reward = 5000
                penalty_type = "DEBUFF"
                penalty = "minecraft:weakness"

                [objective.collection]
                title = "Dokkaebi Scenario - Collection"
                type = "COLLECTION"
                target = "minecraft:iron_ingot"
                amount = 8
                minutes = 20
                reward_type = "EP"
                reward = 5000
                penalty_type = "DEBUFF"
                penalty = "minecraft:weakness"

                [objective.exploration]
                title = "Dokkaebi Scenario - Exploration"
                type = "EXPLORATION"
                target = "blocks"
                amount = 500
                minutes = 15
                reward_type = "EP"
                reward = 4000
                penalty_type = "DEBUFF"
                penalty = "minecraft:weakness"

                # Saved custom scenarios use the same keys in [custom.<internal name>] sections, with exact amounts, plus their grade,
                # the Favor a clear gives (reward_favor) or a failure takes (failure_favor) and the commands each runs at the player.
                """;
    }
}
