/*
 * A two-choice link screen, opened for either community invites or creator support. A static init
 * handler watches title and pause screens and replaces the matching link buttons with copies that
 * open this screen. The screen offers two link buttons and a Back button. Each link passes through
 * a confirmation screen and then comes back here, and Back returns to the screen that opened it.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.gui.buttons.DiscordTitleButton;
import com.dragonminez.client.gui.buttons.IconButton;
import com.dragonminez.client.gui.buttons.PatreonTitleButton;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CommunityLinksScreen extends Screen {
    /**
     * The screen that opened this one; onClose returns to it.
     */
    private final Screen parent;
    /**
     * Selects the title, the link pair and the label set: true for community invites, false for
     * support pages.
     */
    private final boolean discord;

    public CommunityLinksScreen(Screen parent, boolean discord) {
        super(Component.literal(discord ? "Join our communities" : "Support the creators"));
        this.parent = parent;
        this.discord = discord;
    }

    // Swaps the Discord/Patreon buttons on the title and pause screens for ones opening this chooser
    @SubscribeEvent
    public static void init(ScreenEvent.Init.Post event) {
        // Only title and pause screens are rewritten.
        if (!(event.getScreen() instanceof PauseScreen) && !(event.getScreen() instanceof TitleScreen)) return;
        // Iterates over a copy because removeListener and addListener below change the live list.
        for (GuiEventListener child : List.copyOf(event.getListenersList())) {
            boolean discord = child instanceof DiscordTitleButton;
            // An IconButton counts as the support button only when its message is the translatable
            // key checked here.
            boolean patreonIcon = child instanceof IconButton icon
                    && icon.getMessage().getContents() instanceof TranslatableContents text
                    && text.getKey().equals("gui.dragonminez.title.patreon");
            if (!discord && !patreonIcon && !(child instanceof PatreonTitleButton)) continue;

            // The cast relies on every matched type being a Button.
            Button old = (Button) child;
            // Captures the screen being rewritten so Back returns to it.
            Button.OnPress click = b -> Minecraft.getInstance().setScreen(
                    new CommunityLinksScreen(event.getScreen(), discord));
            // The replacement has the same type, position, size and label as the original, with
            // only the press action and tooltip changed.
            Button replacement = discord
                    ? new DiscordTitleButton(old.getX(), old.getY(), old.getWidth(), old.getHeight(),
                    old.getMessage(), click)
                    : patreonIcon
                    ? new IconButton(old.getX(), old.getY(), old.getWidth(), old.getHeight(),
                    new ResourceLocation("minecraft", "textures/gui/title/patreon_logo.png"), 12, 32,
                    old.getMessage(), click)
                    : new PatreonTitleButton(old.getX(), old.getY(), old.getWidth(), old.getHeight(),
                    old.getMessage(), click);
            // Carries over the original's enabled and shown state.
            replacement.active = old.active;
            replacement.visible = old.visible;
            replacement.setTooltip(Tooltip.create(Component.literal(discord
                    ? "Choose a Discord: Dragon Block Noea or Dragon Mine Z"
                    : "Choose a Patreon: Dragon Block Noea or Dragon Mine Z")));
            replacement.setTooltipDelay(120);
            // The original is removed before the replacement goes in, so only one button sits at
            // that spot.
            event.removeListener(old);
            event.addListener(replacement);
        }
    }

    @Override
    protected void init() {
        // A 240-wide column centred horizontally; buttons sit at y, y+30 and y+70, and the title
        // 30 above the first button.
        int x = width / 2 - 120;
        int y = height / 2 - 35;
        addRenderableWidget(Button.builder(Component.literal("Dragon Block Noea"),
                b -> open(discord ? "https://community-one.example/invite" : "https://support-one.example/page"))
                .bounds(x, y, 240, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Dragon Mine Z"),
                b -> open(discord ? "https://community-two.example" : "https://support-two.example/page"))
                .bounds(x, y + 30, 240, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(x, y + 70, 240, 20).build());
    }

    /**
     * Whether or not the user confirms, control comes back to this screen afterwards.
     */
    private void open(String url) {
        minecraft.setScreen(new ConfirmLinkScreen(confirmed -> {
            if (confirmed) Util.getPlatform().openUri(url);
            minecraft.setScreen(this);
        }, url, true));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Background first, then the title, then the widgets through super.
        renderBackground(graphics);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 65, 0xFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTicks);
    }
}
