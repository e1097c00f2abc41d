/*
 * Shows the body wish as two views: one offering a new body or an exchange, and one with a paged
 * list of target players from the options packet. Choosing an entry sends the dragon and a UUID
 * (null for a new body) through DeepSpaceNetwork.bodyWish and closes the screen, while backing out
 * reopens SuperShenronWishScreen for the same dragon. players and page are the only state;
 * initPanel reads them to decide which buttons to add, and each button that changes them calls
 * m_232761_.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.BodyWishOptionsPacket;
import com.dramenix.noeabosses.DeepSpaceNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Dedicated body-swap wish page. */
public final class BodyWishScreen extends FittedScreen
{
    private final BodyWishOptionsPacket options;
    private boolean players;
    private int page;

    private BodyWishScreen(BodyWishOptionsPacket options)
    {
        // The 440 by 304 size matches the coordinates drawn in renderPanel.
        super(Component.m_237113_("A Glind mind in a Saiyan body"), 440, 304);
        this.options = options;
    }

    public static void open(BodyWishOptionsPacket options)
    {
        Minecraft.m_91087_().m_91152_(new BodyWishScreen(options));
    }

    @Override
    protected void initPanel()
    {
        int x = 85, y = 104;
        if (!players)
        {
            button("Wish for a new Saiyan body", x, y, 270, () -> choose(null));
            button("Exchange with a consenting player", x, y + 30, 270, () -> { players = true; m_232761_(); });
        }
        else
        {
            // Five targets per page: with 12 targets, page 2 shows entries 10 and 11 and hides
            // Next, because 15 is not below 12.
            int start = page * 5;
            for (int i = 0; i < 5 && start + i < options.targets().size(); i++)
            {
                var target = options.targets().get(start + i);
                button(target.name(), x, y + i * 24, 270, () -> choose(target.id()));
            }
            if (page > 0) button("Previous", x, y + 124, 125, () -> { page--; m_232761_(); });
            if (start + 5 < options.targets().size()) button("Next", x + 145, y + 124, 125, () -> { page++; m_232761_(); });
        }
        // In list mode this returns to the first view; otherwise it calls m_7379_, which opens the
        // wish screen.
        button(players ? "Back to body choices" : "Back to wishes", 150, 274, 140, () -> {
            if (players) { players = false; m_232761_(); } else m_7379_();
        });
    }

    private void button(String name, int x, int y, int w, Runnable action)
    {
        m_142416_(Button.m_253074_(Component.m_237113_(name), b -> action.run()).m_252987_(x, y, w, 20).m_253136_());
    }

    private void choose(UUID target)
    {
        // A null target asks for a new body instead of an exchange.
        DeepSpaceNetwork.bodyWish(options.dragon(), target);
        // The same call open uses, here given no screen.
        f_96541_.m_91152_(null);
    }

    @Override
    public void m_7379_()
    {
        SuperShenronWishScreen.open(options.dragon());
    }

    @Override
    protected void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        graphics.m_280509_(0, 0, 440, 304, 0xEB160D22);
        graphics.m_280637_(0, 0, 440, 304, 0xFFC285AC);
        graphics.m_280653_(f_96547_, f_96539_, 220, 14, 0xFFEFADDC);
        graphics.m_280137_(f_96547_, "Rosé unlocks after normal Super Saiyan training.", 220, 36, 0xFFFFFF);
        graphics.m_280137_(f_96547_, "Super Saiyan God and Blue cannot be unlocked.", 220, 50, 0xFFFFFF);
        graphics.m_280137_(f_96547_, "Your inventory, TP, stats and personal training stay yours.", 220, 72, 0xFFDDD0DF);
        // The empty-list hint appears only in list mode.
        if (players && options.targets().isEmpty())
        {
            graphics.m_280137_(f_96547_, "No eligible consenting Saiyans are nearby.", 220, 140, 0xFFEFC66E);
            graphics.m_280137_(f_96547_, "Saiyan players: /noeaswap consent <Glind name>", 220, 160, 0xFFFFFF);
            graphics.m_280137_(f_96547_, "Reopen the wish to refresh the list.", 220, 180, 0xFFFFFF);
        }
        // These exchange notes appear only on the first view.
        if (!players) graphics.m_280137_(f_96547_, "An exchange gives the other player your Glind body.", 220, 184, 0xFFEFC66E);
        if (!players) graphics.m_280137_(f_96547_, "Each player trains their new body's forms from the start.", 220, 202, 0xFFDDD0DF);
    }
}
