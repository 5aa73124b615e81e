/*
 * Builds the Nebula pages of a server-side list menu and routes the clicks made on them. Each page
 * method looks up the player's Nebula through NebulaManager.membership, turns its state into Entry
 * rows, and passes them to TensuraListMenu.open under Kind.NEBULA. Each row carries a
 * pipe-separated action string such as "nebula|kick|<uuid>". When such a row is clicked, handle
 * splits the action into prefix, verb and argument, calls the matching manager (NebulaManager,
 * NebulaDiplomacyManager or NebulaWarManager), and redraws a page so the result is visible at
 * once. The only state kept here is a per-player draft scenario difficulty, held between the
 * "difficulty" and "host" clicks. Pages that need membership fall back to open when the player has
 * no Nebula.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The Nebula pages of the no-slot list menu (Kind.NEBULA); clicks come back through handle. */
public final class NebulaMenus {
    /**
     * Scenario difficulty picked on the scenario page before hosting, keyed by player UUID. It
     * lives in a concurrent map because every player's menu writes here. Nothing in this class
     * ever removes an entry. When no entry exists, reads fall back to HISTORICAL.
     */
    private static final Map<UUID, NebulaScenario.Difficulty> DRAFT_DIFFICULTY = new ConcurrentHashMap<>();

    /**
     * Holds static members only, so it is never instantiated.
     */
    private NebulaMenus() {}

    /**
     * Every row is label, detail text, action string and an item id used as the icon. The action
     * "noop" marks an informational row that handle does not recognise.
     */
    private static TensuraListMenu.Entry entry(String label, String detail, String action, String icon) { return new TensuraListMenu.Entry(label, detail, action, icon); }
    /**
     * Sub-pages end with this row, which routes back through handle's "open" case to the overview
     * or landing page.
     */
    private static TensuraListMenu.Entry back() { return entry("Back", "Return to the Nebula overview.", "nebula|open", "minecraft:arrow"); }
    /**
     * Every page opens under Kind.NEBULA, so its clicks reach handle. The context string names the
     * page being shown.
     */
    private static void show(ServerPlayer player, String title, String subtitle, String context, List<TensuraListMenu.Entry> entries) {
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, title, subtitle, context, entries);
    }

    /**
     * Shows the landing page to players without a Nebula and the overview to members.
     */
    public static void open(ServerPlayer player) {
        // When the feature is off, the player gets a failure message and no menu opens; membership
        // is not even read.
        if (!FeatureConfig.nebulasEnabled()) { NebulaManager.fail(player, "Nebulas are disabled on this server."); return; }
        Nebula nebula = NebulaManager.membership(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        if (nebula == null) {
            entries.add(entry("Found a Nebula", "Open the creation form: name, tag, emblem, colors, recruitment, side and first base.", "nebula|create", "minecraft:nether_star"));
            // founderChecks yields label-to-met pairs. Each pair becomes an unclickable row tagged
            // "[met]" with a lime icon or "[missing]" with a gray one.
            NebulaManager.founderChecks(player).forEach((label, met) -> entries.add(entry((met ? "[met] " : "[missing] ") + label, "Founder requirement.", "noop", met ? "minecraft:lime_dye" : "minecraft:gray_dye")));
            // Scans every Nebula on the server. A player invited by several gets one Join/Decline
            // pair per Nebula, and the action argument is the short tag.
            for (Nebula invited : NebulaManager.all(player.getServer())) if (invited.invitations.contains(player.getUUID())) {
                entries.add(entry("Join " + invited.name() + " [" + invited.shortTag() + "]", "Accept the invitation.", "nebula|accept|" + invited.shortTag(), "minecraft:writable_book"));
                entries.add(entry("Decline " + invited.name(), "Decline the invitation.", "nebula|reject|" + invited.shortTag(), "minecraft:barrier"));
            }
            entries.add(entry("Browse Nebulas", "Open, application and closed Nebulas.", "nebula|browse", "minecraft:spyglass"));
            show(player, "Nebulas", "You do not belong to a Nebula.", "landing", entries);
            return;
        }
        // Index 0 of the summary lines becomes the row label and index 1 its detail text.
        List<String> summary = NebulaManager.summary(player.getServer(), nebula);
        entries.add(entry(summary.getFirst(), summary.get(1), "noop", nebula.emblem));
        entries.add(entry("Members " + nebula.members.size() + "/" + nebula.memberLimit(), nebula.applications.size() + " application(s); roles and moderation.", "nebula|members", "minecraft:player_head"));
        entries.add(entry("Treasury", nebula.coins + " Coins, " + nebula.storyAuthority + " Story Authority, " + nebula.items.size() + " stack(s).", "nebula|treasury", "minecraft:gold_ingot"));
        entries.add(entry("Headquarters", nebula.headquarters.size() + " base(s); building radius " + NebulaManager.buildRadius(nebula.level) + ".", "nebula|headquarters", "minecraft:lodestone"));
        entries.add(entry("Tasks", nebula.completedTasks.size() + " of " + NebulaTasks.all().size() + " complete this period.", "nebula|tasks", "minecraft:writable_book"));
        // The "/3" cap is fixed text; it matches the "at most three" note on the stories page.
        entries.add(entry("Nebula Stories", nebula.unlockedStories.size() + " unlocked, " + nebula.equippedStories.size() + "/3 equipped.", "nebula|stories", "minecraft:enchanted_book"));
        entries.add(entry("Authorities", "Assemble, Shared Resolve, Emergency Treasury, Story Resonance, Call, Last Stand.", "nebula|authorities", "minecraft:beacon"));
        entries.add(entry("Nebula Scenario", "Host, join and follow cooperative scenarios.", "nebula|scenario", "minecraft:filled_map"));
        entries.add(entry("Diplomacy", "Alliances, rivalries, neutrality and war declarations.", "nebula|diplomacy", "minecraft:white_banner"));
        // The War row also reports a war that belongs to an ally, not just one involving this
        // Nebula.
        entries.add(entry("War", NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula) == null ? "No war is prepared or active." : "A war is prepared or active.", "nebula|war", "minecraft:iron_sword"));
        entries.add(entry("Rankings", "Nebulas by Prestige.", "nebula|rankings", "minecraft:gold_block"));
        entries.add(entry("Activity Log", "Recent actions and transactions.", "nebula|log", "minecraft:book"));
        entries.add(entry("Settings", "Recruitment, side and your tag.", "nebula|settings", "minecraft:comparator"));
        entries.add(entry("Leave Nebula", "Leaders transfer first; leaving during war marks a deserter.", "nebula|leave", "minecraft:barrier"));
        show(player, nebula.name() + " [" + nebula.shortTag() + "]", "Your organization, territory, tasks, treasury and wars.", "overview", entries);
    }

    /**
     * Returns false when the action does not start with "nebula" or has an unknown verb, so the
     * caller can try other handlers; any matched case returns true. For example,
     * "nebula|deposit|coins|1000" splits into "nebula", "deposit" and "coins|1000".
     */
    public static boolean handle(ServerPlayer player, String action) {
        // The limit of 3 leaves any further pipes inside the argument, so cases such as deposit
        // and scenario_op can split it again.
        String[] parts = action.split("\\|", 3);
        if (parts.length < 2 || !parts[0].equals("nebula")) return false;
        String arg = parts.length > 2 ? parts[2] : "";
        // Membership is read once, before the action runs. The accept and reject cases use this
        // earlier value to choose a page. An invited player who had no Nebula returns to open. A
        // member handling an application returns to members.
        Nebula nebula = NebulaManager.membership(player);
        switch (parts[1]) {
            case "open" -> open(player);
            // The create page opens with an empty entry list under context "create"; this class
            // adds no rows to it.
            case "create" -> show(player, "Found a Nebula", "Costs are taken only after every check passes.", "create", List.of());
            // Browse and rankings share one listing; the only difference is that rankings prefixes
            // each row with a rank number.
            case "browse", "rankings" -> browse(player, parts[1].equals("rankings"));
            case "apply" -> { NebulaManager.apply(player, arg); open(player); }
            case "accept" -> { NebulaManager.accept(player, arg); if (nebula == null) open(player); else members(player); }
            case "reject" -> { NebulaManager.reject(player, arg); if (nebula == null) open(player); else members(player); }
            case "members" -> members(player);
            case "member" -> member(player, Nebula.uuid(arg));
            // Changes the role, then redraws the same member page. That page falls back to the
            // member list if the target is gone.
            case "promote", "demote" -> { role(player, Nebula.uuid(arg), parts[1].equals("promote")); member(player, Nebula.uuid(arg)); }
            case "kick" -> { NebulaManager.kick(player, arg); members(player); }
            case "transfer" -> { NebulaManager.transfer(player, arg); members(player); }
            // Toggles by passing the opposite of the target's current muted flag. Without a Nebula
            // or a known target, no mute call is made and the page just redraws.
            case "mute" -> { Nebula.Member target = nebula == null ? null : nebula.member(Nebula.uuid(arg)); if (target != null) NebulaManager.mute(player, arg, !target.muted); member(player, Nebula.uuid(arg)); }
            case "treasury" -> treasury(player);
            // For "coins|1000", p[0] is "coins" and the amount is 1000.0. For "item", p has length
            // 1, so 0 is passed. Item withdrawals use the second part as the 1-based treasury slot
            // instead, e.g. "item|3" passes 3.0.
            case "deposit" -> { String[] p = arg.split("\\|"); NebulaManager.contribute(player, p[0], null, p.length > 1 ? Double.parseDouble(p[1]) : 0D); treasury(player); }
            case "withdraw" -> { String[] p = arg.split("\\|"); NebulaManager.withdraw(player, p[0], null, p.length > 1 ? Double.parseDouble(p[1]) : 0D); treasury(player); }
            case "headquarters" -> headquarters(player);
            // Closes the menu after teleporting, because the player leaves the spot where it was
            // opened.
            case "tp" -> { NebulaManager.home(player, arg); player.closeContainer(); }
            case "establish" -> { NebulaManager.headquarters(player, "establish", arg, null); headquarters(player); }
            case "tasks" -> tasks(player);
            case "stories" -> stories(player);
            // Flips the equipped state: an equipped story is unequipped, any other is equipped.
            case "story" -> { boolean equipped = nebula != null && nebula.equippedStories.contains(arg); NebulaManager.equipStory(player, arg, !equipped); stories(player); }
            case "authorities" -> authorities(player);
            case "authority" -> { NebulaManager.authority(player, arg); authorities(player); }
            // Unlike most cases, this one redraws no page.
            case "assemble" -> NebulaManager.assembleAccept(player);
            case "scenario" -> scenario(player);
            // Cycles to the next difficulty constant, wrapping at the end. With no stored draft,
            // the step starts from the first constant: with three constants, ordinal 0 gives
            // ordinal 1, and ordinal 2 gives 0.
            case "difficulty" -> { NebulaScenario.Difficulty[] all = NebulaScenario.Difficulty.values();
                DRAFT_DIFFICULTY.put(player.getUUID(), all[(DRAFT_DIFFICULTY.getOrDefault(player.getUUID(), all[0]).ordinal() + 1) % all.length]); scenario(player); }
            // Hosts with the draft difficulty's name, or HISTORICAL if the player never changed
            // it. The fourth argument is always "contribution".
            case "host" -> { NebulaManager.hostScenario(player, arg, DRAFT_DIFFICULTY.getOrDefault(player.getUUID(), NebulaScenario.Difficulty.HISTORICAL).name(), "contribution"); scenario(player); }
            // "team|SOLO" passes "team" and "SOLO". "join" passes "join" and an empty string.
            case "scenario_op" -> { String[] p = arg.split("\\|", 2); NebulaManager.scenario(player, p[0], p.length > 1 ? p[1] : ""); scenario(player); }
            case "diplomacy" -> diplomacy(player);
            case "relation" -> relation(player, arg);
            case "ally" -> { NebulaDiplomacyManager.proposeAlliance(player, arg); relation(player, arg); }
            case "ally_accept" -> { NebulaDiplomacyManager.acceptAlliance(player, arg); relation(player, arg); }
            case "rival" -> { NebulaDiplomacyManager.rival(player, arg); relation(player, arg); }
            case "neutral" -> { NebulaDiplomacyManager.neutral(player, arg); relation(player, arg); }
            // The declaration always uses the configured preparation hours; the menu offers no
            // choice.
            case "declare" -> { NebulaWarManager.declare(player, arg, NebulaConfig.preparationHours()); war(player); }
            case "war" -> war(player);
            // The menu closes because the player is moved into the battle staging area.
            case "war_join" -> { NebulaWarManager.join(player); player.closeContainer(); }
            case "war_objective" -> { NebulaWarManager.objective(player); war(player); }
            case "war_ally" -> { NebulaWarManager.joinAsAlly(player, arg); war(player); }
            case "war_surrender" -> { NebulaWarManager.surrender(player); war(player); }
            case "log" -> log(player);
            case "settings" -> settings(player);
            case "recruitment" -> { Nebula.RecruitmentMode[] all = Nebula.RecruitmentMode.values();
                // Sends the name of the next recruitment mode, wrapping from the last back to the
                // first.
                if (nebula != null) NebulaManager.setting(player, "recruitment", all[(nebula.recruitment.ordinal() + 1) % all.length].name()); settings(player); }
            // Only two sides exist here: constellations is switched to demon_lords, and anything
            // else is switched to constellations.
            case "alignment" -> { if (nebula != null) NebulaManager.setting(player, "alignment", nebula.alignment == Nebula.Alignment.CONSTELLATIONS ? "demon_lords" : "constellations"); settings(player); }
            // Passes the player's current tagHidden flag to NebulaManager.tag.
            case "tag" -> { if (nebula != null) NebulaManager.tag(player, nebula.member(player.getUUID()).tagHidden); settings(player); }
            // A confirmation page sits in front of leaving. The disband row appears for every
            // member; its text is the only place leadership is mentioned.
            case "leave" -> show(player, "Leave " + (nebula == null ? "" : nebula.name()) + "?", "Leaving during a war marks you a deserter; a Leader transfers or disbands.", "leave",
                    List.of(entry("Confirm leaving", "Leave the Nebula now.", "nebula|leave_confirm", "minecraft:barrier"),
                            entry("Disband the Nebula", "Leader only: deletes the Nebula after a safety snapshot.", "nebula|disband_confirm", "minecraft:tnt"), back()));
            case "leave_confirm" -> { NebulaManager.leave(player); open(player); }
            case "disband_confirm" -> { NebulaManager.disband(player); open(player); }
            // Unknown verbs report false so the click is not treated as handled.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Lists every Nebula not set to HIDDEN, highest prestige first. Non-members get an apply
     * action on each row; members get "noop".
     */
    private static void browse(ServerPlayer player, boolean rankings) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        boolean member = NebulaManager.membership(player) != null;
        // Increased only when building the rankings label, so numbering runs 1, 2, 3 in sorted
        // order.
        int rank = 1;
        // reversed() applies only to the prestige comparison. The tie-breaker is chained after it,
        // so war victories are negated to also sort highest first. Two Nebulas with 500 Prestige
        // and 3 and 1 victories list the 3-victory one first.
        for (Nebula nebula : NebulaManager.all(player.getServer()).stream().filter(n -> n.recruitment != Nebula.RecruitmentMode.HIDDEN)
                .sorted(Comparator.comparingLong(Nebula::prestige).reversed().thenComparing(n -> -n.warVictories)).toList())
            entries.add(entry((rankings ? "#" + rank++ + " " : "") + nebula.name() + " [" + nebula.shortTag() + "]", "Level " + nebula.level + ", " + nebula.prestige + " Prestige, "
                    + nebula.members.size() + "/" + nebula.memberLimit() + " members, " + nebula.recruitment.name().toLowerCase(Locale.ROOT) + (member ? "" : " - click to apply"),
                    member ? "noop" : "nebula|apply|" + nebula.shortTag(), nebula.emblem));
        // The placeholder is added before the Back row, so an empty listing still shows a message.
        if (entries.isEmpty()) entries.add(entry("No Nebulas yet", "Found the first one.", "noop", "minecraft:gray_dye"));
        entries.add(back());
        show(player, rankings ? "Nebula Rankings" : "Browse Nebulas", "Hidden Nebulas are not listed.", "browse", entries);
    }

    /**
     * Sorts members by rank, highest first, and breaks ties by name. Pending applications follow
     * as Accept/Reject pairs.
     */
    private static void members(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        nebula.members.values().stream().sorted(Comparator.comparingInt((Nebula.Member m) -> -nebula.rank(m.playerId)).thenComparing(m -> m.name)).forEach(m -> entries.add(entry(
                m.name + " (" + m.role + ")" + (m.muted ? " [muted]" : ""), "Contribution " + m.contribution + ", joined " + date(m.joinedMillis) + ".", "nebula|member|" + m.playerId, "minecraft:player_head")));
        // Only the applicant value is used: it shows in the label and becomes the accept or reject
        // argument. The map key is ignored.
        nebula.applications.forEach((id, applicant) -> {
            entries.add(entry("Accept application: " + applicant, "Add them as a Recruit.", "nebula|accept|" + applicant, "minecraft:lime_dye"));
            entries.add(entry("Reject application: " + applicant, "Decline the application.", "nebula|reject|" + applicant, "minecraft:red_dye"));
        });
        entries.add(back());
        // The subtitle lists role ids straight from the roles map keys.
        show(player, "Members", "Roles: " + String.join(", ", nebula.roles.keySet()), "members", entries);
    }

    /**
     * Shows a member's actions, or falls back to the member list when the target is no longer in
     * the player's Nebula. Every action row appears regardless of the viewer's role, and the
     * managers decide whether the click succeeds.
     */
    private static void member(ServerPlayer player, UUID target) {
        Nebula nebula = NebulaManager.membership(player);
        Nebula.Member member = nebula == null ? null : nebula.member(target);
        if (member == null) { members(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry(member.name + " - " + member.role, "Contribution " + member.contribution + ", war victories " + member.warVictories + ".", "noop", "minecraft:player_head"));
        entries.add(entry("Promote", "Give the next higher role below yours.", "nebula|promote|" + target, "minecraft:emerald"));
        entries.add(entry("Demote", "Give the next lower role.", "nebula|demote|" + target, "minecraft:redstone"));
        entries.add(entry(member.muted ? "Unmute" : "Mute", "Nebula chat moderation.", "nebula|mute|" + target, "minecraft:bell"));
        entries.add(entry("Remove from the Nebula", "Kick a lower-ranked member.", "nebula|kick|" + target, "minecraft:barrier"));
        // Here nebula is non-null, because a null nebula would have left member null and returned
        // already.
        if (player.getUUID().equals(nebula.leader)) entries.add(entry("Transfer leadership", "Make them the Leader.", "nebula|transfer|" + target, "minecraft:golden_helmet"));
        entries.add(entry("Back", "Return to the member list.", "nebula|members", "minecraft:arrow"));
        show(player, member.name, "Member actions.", "member", entries);
    }

    /**
     * Chooses the nearest rank above (promote) or below (demote) the target's current rank, never
     * offering the founder or leader role. With ranks 1, 2 and 3 plus a leader, promoting rank 2
     * picks 3. Demoting rank 3 picks 2, because the minimum of the negated ranks 1 and 2 is the 2.
     */
    private static void role(ServerPlayer player, UUID target, boolean promote) {
        Nebula nebula = NebulaManager.membership(player);
        Nebula.Member member = nebula == null ? null : nebula.member(target);
        // Returns silently when the target is gone; the caller redraws the member page, which then
        // falls back to the list.
        if (member == null) return;
        int current = nebula.rank(target);
        nebula.roles.values().stream().filter(r -> !r.id.equals("founder") && !r.id.equals("leader") && (promote ? r.rank > current : r.rank < current))
                .min(Comparator.comparingInt(r -> promote ? r.rank : -r.rank)).ifPresentOrElse(r -> NebulaManager.setRole(player, member.name, r.id),
                        () -> NebulaManager.fail(player, "There is no " + (promote ? "higher" : "lower") + " role to give."));
    }

    private static void treasury(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Reads the treasury line from the summary. It sits at index 2, or at index 3 when the
        // Nebula has a description, because that entry shifts the later lines by one.
        entries.add(entry(NebulaManager.summary(player.getServer(), nebula).get(nebula.description.isEmpty() ? 2 : 3), "Reserve " + nebula.coinReserve + " Coins; locked: "
                + (nebula.lockedCategories.isEmpty() ? "none" : String.join(", ", nebula.lockedCategories)), "noop", "minecraft:gold_ingot"));
        // The deposit and withdraw rows use a fixed 1,000 Coins; other amounts are not offered in
        // this menu.
        entries.add(entry("Deposit 1,000 Coins", "From your wallet (" + CoinManager.balance(player) + " Coins).", "nebula|deposit|coins|1000", "minecraft:emerald"));
        entries.add(entry("Deposit the held item stack", "Stored exactly, with all its data.", "nebula|deposit|item", "minecraft:chest"));
        entries.add(entry("Withdraw 1,000 Coins", "Daily limit " + NebulaConfig.dailyWithdrawLimit() + " Coins.", "nebula|withdraw|coins|1000", "minecraft:gold_nugget"));
        // Each stored stack is parsed back from its tag so the row can show its count, name and
        // item icon. The withdraw argument is the 1-based slot: index 0 sends "item|1".
        for (int i = 0; i < nebula.items.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), nebula.items.getCompound(i));
            entries.add(entry("Withdraw " + stack.getCount() + "x " + stack.getHoverName().getString(), "Treasury slot " + (i + 1) + ".",
                    "nebula|withdraw|item|" + (i + 1), BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        }
        // The count per fragment key is shown, with the label taken from the key up to its last
        // pipe; "x|y" shows "x". The row is informational, and withdrawal goes through the command
        // named in its text.
        nebula.fragments.forEach((key, count) -> entries.add(entry(count + " fragment(s) of " + key.substring(0, key.lastIndexOf('|')), "Withdraw with /jeremistensura nebula withdraw fragments.", "noop", "minecraft:paper")));
        entries.add(back());
        show(player, "Treasury", "Coins, EP, MP, Probability, Story Authority, items and fragments.", "treasury", entries);
    }

    /**
     * Lists one travel row per existing base. Establish rows appear only at level 4 or above while
     * fewer than two bases exist, one for each dimension without a base.
     */
    private static void headquarters(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The travel action carries the dimension id, and handle passes it on to
        // NebulaManager.home.
        nebula.headquarters.forEach((dimension, hq) -> entries.add(entry("Travel to " + dimension.display(), "Plot " + hq.plot + " at " + hq.x + ", " + hq.y + ", " + hq.z + ".",
                "nebula|tp|" + dimension.id(), "minecraft:ender_pearl")));
        if (nebula.level >= 4 && nebula.headquarters.size() < 2)
            for (Nebula.Dimension dimension : Nebula.Dimension.values()) if (nebula.headquarters(dimension) == null)
                entries.add(entry("Establish a base in " + dimension.display(), "Level 4 second base.", "nebula|establish|" + dimension.id(), "minecraft:lodestone"));
        entries.add(entry(nebula.headquartersGuests.size() + " guest(s)", "Manage with /jeremistensura nebula headquarters guest.", "noop", "minecraft:oak_door"));
        entries.add(back());
        show(player, "Headquarters", "Closed 300-block fields; building radius " + NebulaManager.buildRadius(nebula.level) + ".", "headquarters", entries);
    }

    /**
     * Lists every task template with its period. Progress defaults to 0 when nothing is recorded,
     * and completed tasks get the "[done]" prefix and a lime icon.
     */
    private static void tasks(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (NebulaTasks.Template task : NebulaTasks.all())
            entries.add(entry((nebula.completedTasks.contains(task.id()) ? "[done] " : "") + task.name() + " (" + task.period().name().toLowerCase(Locale.ROOT) + ")",
                    task.description() + " " + task.progressText(nebula.taskProgress.getOrDefault(task.id(), 0D)), "noop",
                    nebula.completedTasks.contains(task.id()) ? "minecraft:lime_dye" : "minecraft:paper"));
        entries.add(back());
        show(player, "Nebula Tasks", "Rewards: Prestige, treasury Coins and Story Authority.", "tasks", entries);
    }

    /**
     * Lists every story template. Only unlocked ones are clickable, and each click toggles the
     * story through the "story" case.
     */
    private static void stories(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (NebulaStories.Template story : NebulaStories.all()) {
            boolean unlocked = nebula.unlockedStories.contains(story.id()), equipped = nebula.equippedStories.contains(story.id());
            // The prefix checks equipped first, so an equipped story never also shows "[locked]".
            entries.add(entry((equipped ? "[equipped] " : unlocked ? "" : "[locked] ") + story.name() + " (" + story.grade().display() + ")",
                    story.effect() + " Progress " + nebula.storyProgress.getOrDefault(story.trigger(), 0L) + "/" + story.target() + ".",
                    unlocked ? "nebula|story|" + story.id() : "noop", unlocked ? "minecraft:enchanted_book" : "minecraft:book"));
        }
        entries.add(back());
        show(player, "Nebula Stories", "Click an unlocked Story to equip or unequip it (at most three).", "stories", entries);
    }

    /**
     * Shows one row per authority with its cost and the shared cooldown. A final row answers a
     * pending Assemble.
     */
    private static void authorities(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        // The remaining cooldown is in whole minutes, rounded down, and clamped at zero once it
        // has passed. With 150,000 ms left this gives 2. With 30,000 ms left it gives 0, which
        // shows "ready".
        long wait = Math.max(0L, nebula.authorityCooldownUntil - System.currentTimeMillis()) / 60_000L;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String authority : NebulaManager.AUTHORITIES)
            entries.add(entry(authority.replace('_', ' '), (authority.equals("emergency_treasury") ? NebulaConfig.emergencyTreasuryCoins() + " treasury Coins" : NebulaConfig.authorityCost() + " Story Authority")
                    + (wait > 0 ? "; shared cooldown " + wait + " min" : "; ready"), "nebula|authority|" + authority, "minecraft:beacon"));
        entries.add(entry("Answer an Assemble", "Accept a pending Assemble request.", "nebula|assemble", "minecraft:ender_eye"));
        entries.add(back());
        show(player, "Authorities", nebula.storyAuthority + " Story Authority available.", "authorities", entries);
    }

    /**
     * With an active scenario, shows its status, its participants and the host controls. Otherwise
     * shows the draft difficulty and one Host row per scenario type. Up to six past scenarios
     * follow in either case.
     */
    private static void scenario(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The active scenario is matched by Nebula id; when none exists, the draft branch is used.
        NebulaScenario active = NebulaManager.data(player.getServer()).activeScenario(nebula.id()).orElse(null);
        if (active != null) {
            entries.add(entry(active.type().display() + " (" + active.difficulty().display() + ") - " + active.state().name().toLowerCase(Locale.ROOT),
                    "Progress " + Math.round(active.progress()) + "/" + Math.round(active.target()) + ", reward " + active.rewardMode().name().toLowerCase(Locale.ROOT)
                            + ", teams " + active.teamStructure().name().toLowerCase(Locale.ROOT), "noop", "minecraft:filled_map"));
            for (UUID id : active.participants()) {
                Nebula.Member member = nebula.member(id);
                // Participants who are not members of this Nebula are shown by their raw UUID.
                entries.add(entry((member == null ? id.toString() : member.name) + " - team " + active.team(id), "Contribution score " + Math.round(active.contribution(id).score()) + ".", "noop", "minecraft:player_head"));
            }
            entries.add(entry("Join", "Join while recruiting.", "nebula|scenario_op|join", "minecraft:lime_dye"));
            entries.add(entry("Leave", "Leave while recruiting.", "nebula|scenario_op|leave", "minecraft:red_dye"));
            for (NebulaScenario.TeamStructure team : NebulaScenario.TeamStructure.values())
                entries.add(entry("Teams: " + team.name().toLowerCase(Locale.ROOT).replace('_', ' '), "Host only, while recruiting.", "nebula|scenario_op|team|" + team.name(), "minecraft:white_banner"));
            for (NebulaScenario.RewardMode mode : NebulaScenario.RewardMode.values())
                entries.add(entry("Rewards: " + mode.name().toLowerCase(Locale.ROOT).replace('_', ' '), "Host only, while recruiting.", "nebula|scenario_op|reward|" + mode.name(), "minecraft:gold_nugget"));
            entries.add(entry("Cancel", "Host only, while recruiting.", "nebula|scenario_op|cancel", "minecraft:barrier"));
        } else {
            // The default matches the one used by the "host" case, so the label shows the
            // difficulty that will be sent.
            NebulaScenario.Difficulty difficulty = DRAFT_DIFFICULTY.getOrDefault(player.getUUID(), NebulaScenario.Difficulty.HISTORICAL);
            entries.add(entry("Difficulty: " + difficulty.display(), "Click to change the difficulty of the next scenario.", "nebula|difficulty", "minecraft:clock"));
            for (NebulaScenario.Type type : NebulaScenario.Type.values())
                entries.add(entry("Host " + type.display(), "Recruits members for 60 seconds (Level 3+).", "nebula|host|" + type.name(), "minecraft:compass"));
        }
        // The active scenario is dropped from history by reference, which leaves the earlier runs
        // in stored order.
        List<NebulaScenario> history = NebulaManager.data(player.getServer()).scenarios().stream().filter(s -> s.nebulaId().equals(nebula.id()) && s != active).toList();
        // Keeps the last six entries: with 10 in history this shows indices 4 to 9, and with 3 it
        // shows all of them.
        history.subList(Math.max(0, history.size() - 6), history.size()).forEach(s -> entries.add(entry("History: " + s.type().display() + " - " + s.state().name().toLowerCase(Locale.ROOT),
                s.difficulty().display() + ", " + s.participants().size() + " participant(s).", "noop", "minecraft:map")));
        entries.add(back());
        show(player, "Nebula Scenario", "Configuration, reward mode, teams, participants and recent history.", "scenario", entries);
    }

    /**
     * Lists every other Nebula with its current relation, and notes any alliance proposal waiting
     * from it.
     */
    private static void diplomacy(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Skips the player's own Nebula by comparing ids.
        for (Nebula other : NebulaManager.all(player.getServer())) if (!other.id().equals(nebula.id()))
            entries.add(entry(other.name() + " [" + other.shortTag() + "]", nebula.diplomacy(other.id()).name().toLowerCase(Locale.ROOT).replace('_', ' ')
                    + (nebula.incomingAllianceRequests.contains(other.id()) ? " - alliance proposal waiting" : ""), "nebula|relation|" + other.shortTag(), other.emblem));
        if (entries.isEmpty()) entries.add(entry("No other Nebulas", "Diplomacy needs another Nebula.", "noop", "minecraft:gray_dye"));
        entries.add(back());
        show(player, "Diplomacy", "Relations are symmetric and logged.", "diplomacy", entries);
    }

    /**
     * Resolves the other Nebula from the short tag in the action. If it, or the player's own
     * Nebula, cannot be found, the diplomacy list is shown instead.
     */
    private static void relation(ServerPlayer player, String tag) {
        Nebula nebula = NebulaManager.membership(player), other = NebulaManager.find(player.getServer(), tag);
        if (nebula == null || other == null) { diplomacy(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry(other.name() + ": " + nebula.diplomacy(other.id()).name().toLowerCase(Locale.ROOT).replace('_', ' '), "Level " + other.level + ", " + other.members.size() + " members.", "noop", other.emblem));
        // Offers accept when the other side has already proposed; otherwise offers a new proposal.
        if (nebula.incomingAllianceRequests.contains(other.id())) entries.add(entry("Accept alliance", "Form the proposed alliance.", "nebula|ally_accept|" + tag, "minecraft:lime_banner"));
        else entries.add(entry("Propose alliance", "Send an alliance proposal.", "nebula|ally|" + tag, "minecraft:light_blue_banner"));
        entries.add(entry("Declare rivalry", "Mark the Nebulas rivals.", "nebula|rival|" + tag, "minecraft:red_banner"));
        entries.add(entry("Return to neutrality", "Clear the relation.", "nebula|neutral|" + tag, "minecraft:white_banner"));
        entries.add(entry("Declare war", NebulaConfig.preparationHours() + " preparation hour(s); costs " + NebulaConfig.declarationCoinCost() + " treasury Coins.", "nebula|declare|" + tag, "minecraft:iron_sword"));
        // The argument is the other Nebula's tag, passed to joinAsAlly.
        entries.add(entry("Support their war", "Commit as an ally to their preparing war.", "nebula|war_ally|" + tag, "minecraft:shield"));
        entries.add(entry("Back", "Return to diplomacy.", "nebula|diplomacy", "minecraft:arrow"));
        show(player, other.name(), "Diplomatic actions need the matching role permission.", "relation", entries);
    }

    /**
     * Shows the war involving this Nebula or an ally, with its score, lives and timing, plus the
     * battle actions; otherwise one info row.
     */
    private static void war(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        NebulaWar war = NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula);
        if (war == null) entries.add(entry("No war", "Declare one from Diplomacy (Level " + NebulaConfig.minimumWarLevel() + "+).", "noop", "minecraft:gray_dye"));
        else {
            // The attacker and defender are looked up by id. A missing one is shown as "?" rather
            // than breaking the row.
            Nebula attacker = NebulaManager.data(player.getServer()).byId(war.attacker()), defender = NebulaManager.data(player.getServer()).byId(war.defender());
            entries.add(entry((attacker == null ? "?" : attacker.name()) + " vs " + (defender == null ? "?" : defender.name()), war.state().name().toLowerCase(Locale.ROOT) + " in "
                    + war.dimension().display() + "; " + war.objective().display() + "; score " + war.attackerScore() + "-" + war.defenderScore() + "; lives " + war.attackerLives() + "/" + war.defenderLives()
                    + (war.state() == NebulaWar.State.PREPARING ? "; begins " + date(war.startsAtMillis()) : "; ends " + date(war.endsAtMillis())), "noop", "minecraft:iron_sword"));
            entries.add(entry("Join the battle", "Enter the staging area of your side.", "nebula|war_join", "minecraft:ender_pearl"));
            entries.add(entry("Score the objective", "Within 12 blocks of an objective.", "nebula|war_objective", "minecraft:beacon"));
            entries.add(entry("Surrender", "Authorized principal officers only.", "nebula|war_surrender", "minecraft:white_banner"));
        }
        entries.add(back());
        show(player, "Nebula War", "Scheduled, objective-based battles with shared lives.", "war", entries);
    }

    /**
     * Shows up to the 30 newest log lines, newest first. Each line has the form millis|actor
     * uuid|action|text.
     */
    private static void log(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Walks backward from the end. With 50 lines, i runs from 49 down to 20.
        for (int i = nebula.log.size() - 1; i >= Math.max(0, nebula.log.size() - 30); i--) {
            // The limit of 4 keeps any pipes in the free text as part of the last field.
            String[] parts = nebula.log.get(i).split("\\|", 4);
            // Lines with fewer than four fields are skipped rather than shown.
            if (parts.length < 4) continue;
            Nebula.Member actor = nebula.member(Nebula.uuid(parts[1]));
            // The actor is named only while still a member; otherwise only the date shows.
            entries.add(entry(parts[2].replace('_', ' ') + ": " + parts[3], date(Long.parseLong(parts[0])) + (actor == null ? "" : " by " + actor.name), "noop", "minecraft:paper"));
        }
        entries.add(back());
        show(player, "Activity Log", "Newest first.", "log", entries);
    }

    /**
     * Shows recruitment mode, side and the player's tag visibility. Each row's click cycles or
     * toggles that setting through handle.
     */
    private static void settings(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) { open(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Recruitment: " + nebula.recruitment.name().toLowerCase(Locale.ROOT), "Click to cycle Closed, Application, Open and Hidden.", "nebula|recruitment", "minecraft:oak_door"));
        entries.add(entry("Side: " + nebula.alignment.name().toLowerCase(Locale.ROOT).replace('_', ' '), "Click to switch.", "nebula|alignment", "minecraft:nether_star"));
        entries.add(entry("Your tag: " + (nebula.member(player.getUUID()).tagHidden ? "hidden" : "visible"), "Shown with your name, in chat and above you.", "nebula|tag", "minecraft:name_tag"));
        entries.add(back());
        show(player, "Settings", "Other settings: /jeremistensura nebula settings <key> <value>.", "settings", entries);
    }

    /**
     * A new formatter is built on each call, since SimpleDateFormat instances are not thread-safe.
     * Times use the JVM's default time zone.
     */
    private static String date(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(millis)); }
}
