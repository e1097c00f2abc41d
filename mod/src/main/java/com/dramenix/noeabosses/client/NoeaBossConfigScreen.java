/*
 * Client panel for editing an encounter entity's power level, strength and maximum health. open
 * builds the screen from the current values and installs it. initPanel creates three
 * digit-and-comma fields plus restore, apply and cancel buttons, and keeps typed drafts when it
 * runs again. apply parses the three fields, clamps them to the entity's MIN_ and MAX_ constants,
 * and hands them to NoeaBossConfigNetwork.configure. If parsing fails, apply instead stores a
 * message that renderPanel shows at the bottom.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.NoeaBossConfigNetwork;
import com.dramenix.noeabosses.entity.NoeaEncounterEntity;
import com.dragonminez.client.util.TextUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class NoeaBossConfigScreen extends FittedScreen {
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 238;
    /**
     * Identifies the configured entity in the configure call; the three initial values seed the
     * fields each time they are rebuilt.
     */
    private final int entityId;
    private final int initialPower;
    private final double initialStrength;
    private final double initialHealth;
    private EditBox power;
    private EditBox strength;
    private EditBox health;
    /**
     * Empty means no message is drawn; apply sets it on bad input and restoreDefaults clears it.
     */
    private String error = "";

    private NoeaBossConfigScreen(int entityId, int power, double strength, double health) {
        super(Component.m_237113_("Noea Battle Configuration"), PANEL_WIDTH, PANEL_HEIGHT);
        this.entityId = entityId;
        this.initialPower = power;
        this.initialStrength = strength;
        this.initialHealth = health;
    }

    public static void open(int entityId, int power, double strength, double health) {
        Minecraft.m_91087_().m_91152_(
                new NoeaBossConfigScreen(entityId, power, strength, health));
    }

    @Override
    protected void initPanel() {
        int left = 0;
        int top = 0;
        // On the first call the fields are still null, so there is no draft. On any later call the
        // current text is captured, because rebuilding the fields below resets them to the initial
        // values.
        String[] draft = power == null ? null : new String[]{
                power.m_94155_(), strength.m_94155_(), health.m_94155_()};
        int fieldX = left + 154;
        int fieldWidth = 180;
        power = numberField(fieldX, top + 55, fieldWidth, initialPower, "Power Level");
        strength = numberField(fieldX, top + 91, fieldWidth, initialStrength, "Strength");
        health = numberField(fieldX, top + 127, fieldWidth, initialHealth, "Maximum Health");
        // Puts the captured draft back so edits survive the rebuild.
        if (draft != null) {
            power.m_94144_(draft[0]);
            strength.m_94144_(draft[1]);
            health.m_94144_(draft[2]);
        }
        m_142416_(power);
        m_142416_(strength);
        m_142416_(health);
        m_142416_(Button.m_253074_(Component.m_237113_("Restore Noea Defaults"),
                button -> restoreDefaults()).m_252987_(left + 26, top + 166, 194, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Apply"), button -> apply())
                .m_252987_(left + 226, top + 166, 108, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(left + 126, top + 198, 108, 20).m_253136_());
        m_264313_(power);
    }

    private EditBox numberField(int x, int y, int fieldWidth, double value, String narration) {
        EditBox field = new EditBox(f_96547_, x, y, fieldWidth, 20,
                Component.m_237113_(narration));
        field.m_94199_(16);
        // The predicate passes only digits and commas, including the empty string: "1,500" is
        // accepted, "-5" is not.
        field.m_94153_(text -> text.matches("[0-9,]*"));
        // Rounds to a whole number of at least 1, so 0.4 shows as 1 and 2.5 as 3.
        field.m_94144_(Long.toString(Math.max(1L, Math.round(value))));
        return field;
    }

    private void restoreDefaults() {
        // Strength and health defaults are doubles, so they are rounded to match the whole-number
        // fields.
        power.m_94144_(Integer.toString(NoeaEncounterEntity.DEFAULT_POWER));
        strength.m_94144_(Long.toString(Math.round(NoeaEncounterEntity.DEFAULT_STRENGTH)));
        health.m_94144_(Long.toString(Math.round(NoeaEncounterEntity.DEFAULT_MAX_HEALTH)));
        error = "";
    }

    private void apply() {
        try {
            // If any field is empty, a NumberFormatException skips the sending and closing. The
            // screen stays open and shows the error instead.
            long parsedPower = parse(power);
            long parsedStrength = parse(strength);
            long parsedHealth = parse(health);
            // Power is clamped while still a long and only then narrowed, so oversized input
            // cannot wrap when cast, as long as the bounds themselves fit in an int.
            int safePower = (int) Math.max(NoeaEncounterEntity.MIN_POWER, Math.min(NoeaEncounterEntity.MAX_POWER, parsedPower));
            double safeStrength = Math.max(NoeaEncounterEntity.MIN_STRENGTH,
                    Math.min(NoeaEncounterEntity.MAX_STRENGTH, parsedStrength));
            double safeHealth = Math.max(NoeaEncounterEntity.MIN_MAX_HEALTH,
                    Math.min(NoeaEncounterEntity.MAX_MAX_HEALTH, parsedHealth));
            // m_7379_ runs only after a successful send.
            NoeaBossConfigNetwork.configure(entityId, safePower, safeStrength, safeHealth);
            m_7379_();
        } catch (NumberFormatException exception) {
            error = "Enter a whole number of at least 1 in every field.";
        }
    }

    private static long parse(EditBox field) {
        // Commas serve only as grouping: "1,000,000" parses as 1000000, and a field of only commas
        // counts as empty.
        String value = field.m_94155_().replace(",", "").trim();
        if (value.isEmpty()) throw new NumberFormatException("empty");
        return Long.parseLong(value);
    }

    @Override
    protected void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = 0;
        int top = 0;
        graphics.m_280509_(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xE0081020);
        graphics.m_280509_(left + 4, top + 4, left + PANEL_WIDTH - 4, top + 34, 0xFF003D38);
        // The x of 180 is half of PANEL_WIDTH, centring the title in the panel.
        TextUtil.drawCenteredStringWithBorder(graphics, f_96547_,
                Component.m_237113_("NOEA BATTLE CONFIGURATION"), 180, top + 13, 0x55FFFF);
        graphics.m_280056_(f_96547_, "Power Level", left + 26, top + 61, 0xFFFFFF, false);
        graphics.m_280056_(f_96547_, "Strength", left + 26, top + 97, 0xFFFFFF, false);
        graphics.m_280056_(f_96547_, "Maximum Health", left + 26, top + 133, 0xFFFFFF, false);
        graphics.m_280137_(f_96547_, "Strength controls both melee and ki damage.",
                180, top + 40, 0xA7E8E5);
        if (!error.isEmpty()) {
            // Drawn at y 222, below the cancel row that ends at 218.
            graphics.m_280137_(f_96547_, error, 180, top + 222, 0xFF5555);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
