// Stand-in for the game's yes/no screen: its buttons run its callback with the answer
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer f_95649_;
    private final Component message;
    protected Component f_95647_;
    protected Component f_95648_;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        this(callback, title, message, Component.m_237115_("gui.yes"), Component.m_237115_("gui.no"));
    }

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton,
            Component noButton) {
        super(title);
        this.f_95649_ = callback;
        this.message = message;
        this.f_95647_ = yesButton;
        this.f_95648_ = noButton;
    }

    public Component message() {
        return this.message;
    }

    @Override
    protected void m_7856_() {
        // The buttons sit at a fixed height/6 + 96. Minecraft places them below its wrapped
        // message, which it also draws; this stub never draws it.
        m_142416_(Button.m_253074_(this.f_95647_, button -> this.f_95649_.accept(true))
                .m_252987_(this.f_96543_ / 2 - 155, this.f_96544_ / 6 + 96, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(this.f_95648_, button -> this.f_95649_.accept(false))
                .m_252987_(this.f_96543_ / 2 + 5, this.f_96544_ / 6 + 96, 150, 20).m_253136_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
