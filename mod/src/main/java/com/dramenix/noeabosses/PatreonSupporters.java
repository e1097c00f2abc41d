/*
 * Provides the supporter chat command: a paged listing of the cached roster and a gated reload.
 * Each server gets one roster, loaded on first use from the config override if that file exists
 * and from the bundled resource otherwise, with the bundled list and then an empty roster as
 * fallbacks. reload swaps the cached roster only when the new list parses, and current and reload
 * are both synchronized on the class so they never interleave.
 */
package com.dramenix.noeabosses;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

/** Lifetime Patreon supporter command with a safe bundled default and administrator override. */
public final class PatreonSupporters {
    /**
     * Five per page with LIMIT 25 gives at most five pages, matching the page argument's range.
     */
    private static final int PAGE_SIZE = 5;
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * Weak keys drop a server's roster once nothing else holds that server.
     */
    private static final Map<MinecraftServer, PatreonRoster> ROSTERS = new WeakHashMap<>();
    public static final String RESOURCE = "/noeabosses/patreon-supporters.json";

    private PatreonSupporters() {}

    /** Administrator replacement for the bundled supporter list. */
    public static Path overridePath() {
        return FMLPaths.CONFIGDIR.get().resolve("noeabosses/patreon-supporters.json");
    }

    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("patreon")
                .executes(context -> show(context.getSource(), 1))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1, 5))
                        .executes(context -> show(context.getSource(), IntegerArgumentType.getInteger(context, "page"))))
                .then(Commands.m_82127_("reload").requires(source -> source.m_6761_(2))
                        .executes(context -> reload(context.getSource())));
    }

    public static synchronized PatreonRoster current(MinecraftServer server) {
        // Whatever this returns is cached, fallbacks included, so a broken override keeps being
        // ignored until a successful reload.
        return ROSTERS.computeIfAbsent(server, s -> {
            try {
                return load();
            } catch (Exception exception) {
                LogUtils.getLogger().warn("Could not load Patreon credits; using bundled credits.", exception);
                try {
                    return bundled();
                } catch (Exception ignored) {
                    return PatreonRoster.empty();
                }
            }
        });
    }

    private static PatreonRoster bundled() throws IOException {
        // Reads at most MAX_BYTES from the resource before parsing.
        try (InputStream in = PatreonSupporters.class.getResourceAsStream("/noeabosses/patreon-supporters.json")) {
            if (in == null) throw new IOException("Bundled supporter list missing");
            return PatreonRoster.parse(new String(in.readNBytes(MAX_BYTES), StandardCharsets.UTF_8));
        }
    }

    private static PatreonRoster load() throws IOException {
        Path path = overridePath();
        if (!Files.exists(path)) return bundled();
        try (InputStream in = Files.newInputStream(path)) {
            // Reading one byte past the limit tells an oversized file from one of exactly 256 KiB:
            // 262145 bytes throws, 262144 is parsed.
            byte[] bytes = in.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) throw new IOException("Supporter list exceeds 256 KiB");
            return PatreonRoster.parse(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /** Transactionally replaces the cached roster; failure keeps the previously valid roster. */
    public static synchronized int reload(CommandSourceStack source) {
        try {
            // Without an override file this loads the bundled list, so removing the override and
            // reloading restores the defaults.
            PatreonRoster next = load();
            ROSTERS.put(source.m_81377_(), next);
            source.m_288197_(() -> Component.m_237113_("Patreon credits reloaded: " + next.names().size() + " supporters."), false);
            return 1;
        } catch (Exception exception) {
            // Any failure, parse errors included, leaves the cache untouched and reports the
            // exception message to the sender.
            source.m_81352_(Component.m_237113_("Patreon credits were not changed. Check config/noeabosses/patreon-supporters.json: " + exception.getMessage()));
            return 0;
        }
    }

    public static int show(CommandSourceStack source, int page) {
        PatreonRoster roster = current(source.m_81377_());
        // Ceiling division: 12 names give (12 + 4) / 5 = 3 pages; an empty roster still gets one
        // page, which shows the being-prepared line.
        int pages = Math.max(1, (roster.names().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page < 1 || page > pages) {
            source.m_81352_(Component.m_237113_("Choose a Patreon page from 1 to " + pages + "."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Dragon Block Noea • All-time Patreon Top 25")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        source.m_288197_(() -> Component.m_237113_("Thank you for supporting Noea! Ranked by lifetime contributions.")
                .m_130940_(ChatFormatting.GRAY), false);
        if (roster.names().isEmpty()) source.m_288197_(() -> Component.m_237113_("The supporter list is being prepared. Thank you to everyone who has supported the mod!"), false);
        // Page 3 of 12 names covers indexes 10 and 11, shown as ranks 11 and 12; ranks 1 to 3 are
        // highlighted.
        for (int index = (page - 1) * PAGE_SIZE; index < Math.min(page * PAGE_SIZE, roster.names().size()); index++) {
            int rank = index + 1;
            String name = roster.names().get(index);
            source.m_288197_(() -> Component.m_237113_("#" + rank + "  " + name).m_130940_(rank <= 3 ? ChatFormatting.YELLOW : ChatFormatting.WHITE), false);
        }
        MutableComponent footer = Component.m_237113_("Page " + page + "/" + pages).m_130940_(ChatFormatting.GRAY);
        // Previous and Next links appear only when that page exists, and clicking one reruns the
        // command with the new page number.
        if (page > 1) footer.m_7220_(pageLink("  [Previous]", page - 1));
        if (page < pages) footer.m_7220_(pageLink("  [Next]", page + 1));
        if (!roster.updated().isEmpty()) footer.m_130946_(" • Updated " + roster.updated());
        source.m_288197_(() -> footer, false);
        source.m_288197_(() -> Component.m_237113_("[Noea on Patreon]").m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://www.patreon.com/c/ExampleCreator"))), false);
        return 1;
    }

    /**
     * Builds a clickable segment that runs the listing command for the given page.
     */
    private static Component pageLink(String text, int page) {
        return Component.m_237113_(text).m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noea patreon " + page)));
    }
}
