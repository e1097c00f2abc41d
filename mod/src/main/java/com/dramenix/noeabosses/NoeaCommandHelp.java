/*
 * Builds the help subcommand tree and prints a paginated, clickable command list that is read once
 * from a bundled JSON resource. Entries are loaded into ENTRIES when the class initialises.
 * visible filters them by category, by legacy flag, and by whether the caller can reach every node
 * of the entry's path in the server's live command tree. index and show render that filtered list:
 * category and navigation links run their command on click, while command rows only place text in
 * the chat box.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/** Paginated clickable command reference sourced from the packaged JSON data file. */
public final class NoeaCommandHelp {
        /**
         * One JSON object per command: path is the space-separated node route used for permission
         * checks and for the click suggestion, usage is the displayed text, and legacy entries are
         * never listed.
         */
        public record Entry(String path, String usage, String description, String category, boolean legacy) {
        }

        /**
         * Order here is the order of the index links and of the help subcommands; "all" is matched
         * specially by visible.
         */
        private static final String[] CATEGORIES = {"player", "combat", "world", "admin", "testing", "all"};
        private static final int PAGE_SIZE = 7;
        /**
         * Loaded during class initialisation, so a missing or unreadable resource surfaces as an
         * initialisation error the first time the class is used.
         */
        private static final List<Entry> ENTRIES = load();

        private static List<Entry> load() {
                try (InputStream in = NoeaCommandHelp.class.getResourceAsStream("/noeabosses/command-help.json")) {
                        if (in == null) {
                                throw new IllegalStateException("Missing command reference");
                        }
                        // Gson maps each JSON object onto an Entry record by component name, and
                        // List.of yields an unmodifiable list.
                        return List.of(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Entry[].class));
                } catch (IOException e) {
                        throw new IllegalStateException("Cannot read command reference", e);
                }
        }

        public static List<Entry> entries() { return ENTRIES; }

        public static LiteralArgumentBuilder<CommandSourceStack> branch() {
                LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("help")
                                .executes(c -> index(c.getSource()));
                for (String category : CATEGORIES) {
                        // Each category works with no argument (page 1) or with an integer page of
                        // at least 1; the loop variable is captured per iteration, so each lambda
                        // keeps its own category.
                        root.then(Commands.m_82127_(category).executes(c -> show(c.getSource(), category, 1))
                                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                                        .executes(c -> show(c.getSource(), category,
                                                                        IntegerArgumentType.getInteger(c, "page")))));
                }
                return root;
        }

        public static boolean allowed(CommandSourceStack source, Entry entry) {
                // Starts at the root of the server's command dispatcher, so the check follows
                // whatever requirements the registered nodes enforce.
                CommandNode<CommandSourceStack> node = source.m_81377_().m_129892_().m_82094_().getRoot();
                for (String token : entry.path().split(" ")) {
                        // Angle brackets are stripped because argument nodes are named without
                        // them; a path such as noea help all <page> walks noea, help, all, then
                        // page.
                        node = node.getChild(token.replace("<", "").replace(">", ""));
                        // Fails at the first token that has no node or that the caller cannot use,
                        // so a command that is not registered also hides its entry.
                        if (node == null || !node.canUse(source)) {
                                return false;
                        }
                }
                return true;
        }

        public static List<Entry> visible(CommandSourceStack source, String category) {
                return ENTRIES.stream().filter(e -> !e.legacy() && (category.equals("all") || e.category().equals(category)) && allowed(source, e)).toList();
        }

        public static int index(CommandSourceStack source) {
                source.m_288197_(() -> Component.m_237113_("Dragon Block Noea • Commands").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
                source.m_288197_(() -> Component.m_237113_("Choose a category. Hover for details; click a command to prepare it in chat."), false);
                for (String category : CATEGORIES) {
                        // A category link appears only if the caller would see at least one entry,
                        // which costs a full visible pass per category.
                        if (!visible(source, category).isEmpty()) {
                                source.m_288197_(() -> link("[" + category + "]", "/noea help " + category, true), false);
                        }
                }
                return 1;
        }

        public static int show(CommandSourceStack source, String category, int page) {
                List<Entry> entries = visible(source, category);
                // Ceiling division, clamped to at least one page: 15 entries give (15 + 6) / 7 = 3
                // pages, and an empty list gives 1, so page 1 still prints the empty notice.
                int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
                if (page < 1 || page > pages) {
                        // Returns 0 after the failure message, so an out-of-range page counts as
                        // unsuccessful.
                        source.m_81352_(Component.m_237113_("Choose a page from 1 to " + pages + "."));
                        return 0;
                }
                source.m_288197_(() -> Component.m_237113_("Noea • " + category + " • " + page + "/" + pages).m_130940_(ChatFormatting.GOLD), false);
                if (entries.isEmpty()) {
                        source.m_288197_(() -> Component.m_237113_("No commands in this category are available to you."), false);
                }
                // With 15 entries, page 3 covers only index 14, since the upper bound is min(21,
                // 15).
                for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, entries.size()); i++) {
                        Entry entry = entries.get(i);
                        // The suggestion cuts the path at its first argument and adds a space, so
                        // noea help all <page> suggests "/noea help all " ready for typing.
                        MutableComponent row = link("/" + entry.usage(), "/" + entry.path().split(" <", 2)[0] + " ", false)
                                        .m_130938_(s -> s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                                        Component.m_237113_(entry.description()))));
                        // Sources without an entity (console) cannot hover, so the description is printed inline
                        if (source.m_81373_() == null) {
                                row.m_7220_(Component.m_237113_(" — " + entry.description()).m_130940_(ChatFormatting.GRAY));
                        }
                        source.m_288197_(() -> row, false);
                }
                // The footer always links back to the index and adds Previous or Next only where
                // such a page exists.
                MutableComponent footer = link("[Categories]", "/noea help", true);
                if (page > 1) footer.m_7220_(link("  [Previous]", "/noea help " + category + " " + (page - 1), true));
                if (page < pages) footer.m_7220_(link("  [Next]", "/noea help " + category + " " + (page + 1), true));
                source.m_288197_(() -> footer, false);
                return 1;
        }

        /**
         * navigate true runs the command on click; false only fills the chat input.
         */
        private static MutableComponent link(String text, String command, boolean navigate) {
                return Component.m_237113_(text).m_130938_(s -> s.m_131140_(ChatFormatting.AQUA)
                                .m_131142_(new ClickEvent(navigate ? ClickEvent.Action.RUN_COMMAND : ClickEvent.Action.SUGGEST_COMMAND, command)));
        }

        private NoeaCommandHelp() {
        }
}
