/*
 * Builds chat components that credit map and model creators and sends them as command feedback.
 * credit and link make a creator name an underlined aqua span that opens a profile page on click
 * and shows hover text. sendAll sends a gold heading, three place credits, two plain lines and
 * three indented inspiration links, in that order.
 */
package com.dramenix.noeabosses;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Clickable credits for map terrain and custom player-visible assets.
 */
public final class MapCreatorCredits {
    public static final String TOP_PLAYER_TAG = "NoeaTopMapMakerOneCreditSeen";

    /**
     * Profile addresses opened by the click events; each is passed to credit or link together with
     * its matching creator name.
     */
    public static final String FABRY_URL = "https://creators.example/member/mapmakerone/";
    public static final String ANSEM_URL = "https://creators.example/member/mapmakertwo/";
    public static final String B_LA_STRIDER_URL = "https://creators.example/member/modelartistone/";
    public static final String FORTNITE_SKINS_URL = "https://creators.example/member/modelartisttwo/";
    public static final String MASTER_JAMBLE_URL = "https://creators.example/member/modelartistthree/";

    public static Component tournamentOfPower() {
        return credit("Tournament of Power - ", "MapMakerOne", FABRY_URL);
    }

    public static Component worldTournament() {
        return credit("World Tournament Stage - ", "MapMakerTwo", ANSEM_URL);
    }

    /**
     * Unlike the other place credits, this line has no link and is entirely gold bold.
     */
    public static Component capsuleCorp() {
        return Component.m_237113_("Capsule Corp - built for Dragon Block Noea by ModAuthor")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    /**
     * Each line is passed as a supplier with the logging flag false, so the feedback goes only to
     * the command source and is not relayed to operators. Returns 1 as the command's result count.
     */
    public static int sendAll(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Dragon Block Noea credits")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        source.m_288197_(MapCreatorCredits::tournamentOfPower, false);
        source.m_288197_(MapCreatorCredits::worldTournament, false);
        source.m_288197_(MapCreatorCredits::capsuleCorp, false);
        source.m_288197_(() -> Component.m_237113_("Character skins - SkinArtist / Planet Minecraft")
                .m_130940_(ChatFormatting.GOLD), false);
        source.m_288197_(() -> Component.m_237113_("Custom Beerus & Whis models/skins - created for Dragon Block Noea; inspired by:")
                .m_130940_(ChatFormatting.GOLD), false);
        source.m_288197_(() -> inspired("ModelArtistOne", B_LA_STRIDER_URL), false);
        source.m_288197_(() -> inspired("ModelArtistTwo", FORTNITE_SKINS_URL), false);
        source.m_288197_(() -> inspired("ModelArtistThree", MASTER_JAMBLE_URL), false);
        return 1;
    }

    /**
     * Joins the gold prefix, the linked creator name and a bold gold suffix in order; appended
     * siblings inherit the prefix's gold wherever they set no colour of their own.
     */
    private static Component credit(String prefix, String creator, String url) {
        MutableComponent linked = Component.m_237113_(creator)
                .m_130938_(style -> style.m_131136_(true)
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Open " + creator + " on Planet Minecraft"))));
        return Component.m_237113_(prefix)
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(linked)
                .m_7220_(Component.m_237113_(" on Planet Minecraft Built it")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    /**
     * Indents each inspiration entry with a dark gray dash placed before the link.
     */
    private static Component inspired(String creator, String url) {
        return Component.m_237113_("  - ")
                .m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(link(creator, url));
    }

    /**
     * Applies the same underlined aqua, click-to-open and hover text as the link built inside
     * credit, and returns a MutableComponent so callers can append to it.
     */
    private static MutableComponent link(String creator, String url) {
        return Component.m_237113_(creator)
                .m_130938_(style -> style.m_131136_(true)
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Open " + creator + " on Planet Minecraft"))));
    }

    private MapCreatorCredits() {
    }
}
