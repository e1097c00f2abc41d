/*
 * Lets the player step through Gamma suit options with arrow buttons and see them on a live player
 * model before keeping or discarding them. The constructor copies the values out of GammaData
 * once, and after that the screen edits only its own fields. After every edit it sends a preview
 * packet carrying all eight values. Save sends a commit packet and closes; the overridden close
 * sends a cancel instead unless a save already happened. The preview drawing borrows the player's
 * form, Gamma data, rotation and armor for one frame and puts them back in a finally block.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.GammaCustomizePacket;
import com.dramenix.noeabosses.GammaData;
import com.dramenix.noeabosses.GammaNetwork;
import com.dramenix.noeabosses.GammaPalette;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public final class GammaCustomizerScreen extends FittedScreen {
    private int number;
    private int numberColor;
    private int body;
    private int gloves;
    private int belt;
    private int helmet;
    private int cape;
    private int fin;
    /**
     * Shown read-only in the last row; no arrow row edits it and it is not part of the packet.
     */
    private final int origin;
    /**
     * Set by save before closing so the close override does not follow the commit with a cancel.
     */
    private boolean committed;
    /**
     * Preview-only toggles that start false; initPanel reads them when building the toggle labels,
     * so a rebuilt panel keeps each label in step with its flag.
     */
    private boolean backView;
    private boolean showArmor;

    /**
     * Panel width, and the x of the centre of the control column: row text is centred on CONTROLS
     * and the arrows sit at fixed offsets from it.
     */
    private static final int WIDTH = 640, CONTROLS = 450;

    public GammaCustomizerScreen(GammaData data) {
        super(Component.m_237113_("Gamma Customizer"), WIDTH, 340);
        number = data.gammaChestNumber;
        numberColor = data.gammaNumberColor;
        body = data.gammaBodyColor;
        gloves = data.gammaGloveColor;
        belt = data.gammaBeltColor;
        helmet = data.gammaHelmetColor;
        cape = data.gammaCapeColor;
        fin = data.gammaHelmetFin;
        origin = data.gammaOrigin;
    }

    @Override
    protected void initPanel() {
        int right = CONTROLS;
        int top = 48;
        // The row index doubles as the field id passed to change, so rows 0 to 7 must stay in the
        // order of its switch cases; y uses the same formula as the row backgrounds in
        // renderPanel.
        for (int row = 0; row < 8; row++) {
            int y = top + 24 + row * 22;
            // Left arrow starts 132 left of centre and ends at 104; the right arrow starts 104
            // right and, 28 wide, ends at 132, so the pair is symmetric.
            addArrow("<", row, -1, right - 132, y);
            addArrow(">", row, 1, right + 104, y);
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Reset Default"), b -> resetDefaults()).m_252987_(right - 132, top+212, 264, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save()).m_252987_(right - 102, top+242, 96, 20).m_253136_());
        // Cancel goes through the overridden close, which sends the cancel packet.
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_()).m_252987_(right + 6, top+242, 96, 20).m_253136_());
        // The lambda flips the flag and relabels the same button; the starting label is read from
        // the flag so it stays right if the panel is built again.
        m_142416_(Button.m_253074_(Component.m_237113_(backView ? "Show Front" : "Show Back"), b -> { backView = !backView; b.m_93666_(Component.m_237113_(backView ? "Show Front" : "Show Back")); })
                .m_252987_(24, 290, 102, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(showArmor ? "Hide Armor" : "Show Armor"), b -> { showArmor = !showArmor; b.m_93666_(Component.m_237113_(showArmor ? "Hide Armor" : "Show Armor")); })
                .m_252987_(134, 290, 102, 20).m_253136_());
    }

    private void addArrow(String label, int field, int delta, int x, int y) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), b -> change(field, delta)).m_252987_(x, y, 28, 20).m_253136_());
    }

    /**
     * Moves one field by delta with wraparound, then previews; an unknown field returns before
     * sending. Example: number 0 with delta -1 gives wrap(-1, 11) = 10, shown as None.
     */
    private void change(int field, int delta) {
        switch (field) {
            case 0 -> number = wrap(number + delta, 11);
            case 1 -> numberColor = wrap(numberColor + delta, 16);
            case 2 -> body = wrap(body + delta, 16);
            case 3 -> gloves = wrap(gloves + delta, 16);
            case 4 -> belt = wrap(belt + delta, 16);
            case 5 -> helmet = wrap(helmet + delta, 16);
            case 6 -> cape = wrap(cape + delta, 16);
            case 7 -> fin = wrap(fin + delta, 3);
            default -> {
                return;
            }
        }
        // 0 = preview
        send(GammaCustomizePacket.PREVIEW);
    }

    /**
     * Restores the default palette indices locally and previews them; nothing is kept until Save
     * is pressed.
     */
    private void resetDefaults() {
        number = 1;       
		numberColor = 0;
		body = 1;
		gloves = 15;
		belt = 15;
		helmet = 8; 
		cape = 14;
		fin = 0;      
        send(GammaCustomizePacket.PREVIEW);
    }

    private void save() {
        // Calling the parent close directly skips the override, so no cancel follows the commit.
        committed = true;
        // 1 = save
        send(GammaCustomizePacket.COMMIT);
        super.m_7379_();
    }

    /**
     * Every packet carries the full selection plus the action code, not just the field that
     * changed.
     */
    private void send(int action) {
        GammaNetwork.CHANNEL.sendToServer(new GammaCustomizePacket(number, numberColor, body, gloves, belt, helmet, cape, fin, action));
    }

    // 2 = cancel, reverting the previewed appearance
    @Override public void m_7379_() { if (!committed) send(GammaCustomizePacket.CANCEL); super.m_7379_(); }

    @Override
    protected void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int right = CONTROLS;
        int top = 48;
        NoeaUi.panel(graphics, 0, 0, WIDTH, 340, 0xFF70E9DD);
        graphics.m_280056_(f_96547_, "GAMMA / APPEARANCE", 20, 16, 0xFF70E9DD, false);
        graphics.m_280056_(f_96547_, "Preview your suit, then save or cancel", 20, 33, 0xFF9BACBF, false);
        
		graphics.m_280509_(18, 56, 244, 278, 0xFF101B2B);
		// Thin vertical divider between the preview box and the option rows.
		graphics.m_280509_(260, 56, 261, 314, 0xFF304252);
		graphics.m_280137_(f_96547_, backView ? "CAPE / BACK" : "LIVE PREVIEW", 130, 64, 0xFF9BACBF);
		
		renderPlayer(graphics, mouseX, mouseY);
		
		// Row strips share the y formula of the arrow buttons, so each strip lines up with its
		// pair of arrows.
		for (int row = 0; row < 8; row++) graphics.m_280509_(280, top + 24 + row * 22, 620, top + 45 + row * 22, 0xFF182334);
        // Value 10 is the slot past the ten digit textures and is shown as None.
        draw(graphics, "Chest Number: " + (number == 10 ? "None" : number), right, top + 28);
        draw(graphics, "Number Colour: " + GammaPalette.pretty(numberColor), right, top + 50);
        draw(graphics, "Body Suit + Pants: " + GammaPalette.pretty(body), right, top + 72);
        draw(graphics, "Gloves + Boots: " + GammaPalette.pretty(gloves), right, top + 94);
        draw(graphics, "Belt: " + GammaPalette.pretty(belt), right, top + 116);
        draw(graphics, "Helmet: " + GammaPalette.pretty(helmet), right, top + 138);
        draw(graphics, "Cape: " + GammaPalette.pretty(cape), right, top + 160);
        draw(graphics, "Helmet Fins: " + finName(fin), right, top + 182);
        // Only origin 1 reads as Bio-Android; any other value is shown as Human.
        draw(graphics, "Gamma Origin: " + (origin == 1 ? "Bio-Android" : "Human"), right, top + 201);
	}
	
	// Temporarily applies the previewed form, colours and pose to the player, renders it, then restores everything.
	private void renderPlayer(GuiGraphics graphics, int mouseX, int mouseY) {
		// Both early returns come before the scissor is enabled, so the finally block never
		// disables one that was not enabled.
		LocalPlayer player = f_96541_.f_91074_;
		if (player == null) return;
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (stats == null) return;
		var character = stats.getCharacter();
		String oldGroup = character.getActiveFormGroup();
		String oldForm = character.getActiveForm();
		// Captured separately because setActiveForm is given only the group and form, so the
		// finally block restores it on its own.
		int oldDuration = character.getActiveFormItemDurationTicks();
		CompoundTag persistent = player.getPersistentData();
		// Captured before GammaData.save so the finally block can put the tag back exactly, or
		// remove it when it did not exist.
		Tag original = persistent.m_128423_("DragonBlockNoeaGamma");
		GammaData preview = GammaData.get(player);
		preview.gammaChestNumber = number;
		preview.gammaNumberColor = numberColor;
		preview.gammaBodyColor = body;
		preview.gammaGloveColor = gloves;
		preview.gammaBeltColor = belt;
		preview.gammaHelmetColor = helmet;
		preview.gammaCapeColor = cape;
		preview.gammaHelmetFin = fin;
		float yRot = player.m_146908_(), xRot = player.m_146909_(), yBody = player.f_20883_, yHead = player.f_20885_, oldYHead = player.f_20886_;
		// A copy taken before any slot is cleared, so the finally block can refill each slot with
		// its original stack.
		ArrayList<ItemStack> armor = new ArrayList<>(player.m_150109_().f_35975_);
		UiCanvas canvas = canvas();
		// The scissor takes screen pixels, so the panel box from (20,80) to (242,276) is scaled
		// and offset by the canvas, with ceil on the far corner. Example: canvas x 100 at scale
		// 1.5 gives left 130 and right ceil(463.0) = 463.
		graphics.m_280588_((int) (canvas.x() + 20.0 * canvas.scale()), (int) (canvas.y() + 80.0 * canvas.scale()), (int) Math.ceil(canvas.x() + 242.0 * canvas.scale()), (int) Math.ceil(canvas.y() + 276.0 * canvas.scale()));
		try {
			character.setActiveForm("androidforms", "gamma");
			GammaData.save(player, preview);
			// Empties every armor slot only for this draw; the copy in armor refills them.
			if (!showArmor) for (int slot = 0; slot < armor.size(); slot++) player.m_150109_().f_35975_.set(slot, ItemStack.f_41583_);
			if (backView) {
				// Zeroes view, body and head rotation so the back view looks the same whichever
				// way the player is facing.
				player.m_146922_(0F);
				player.m_146926_(0F);
				player.f_20886_ = player.f_20885_ = player.f_20883_ = 0F;
				InventoryScreen.m_280432_(graphics, 130, 267, 72,
						new Quaternionf().rotationZ((float) Math.PI), null, player);
			} else {
				// The front view follows the mouse, with the offset from (130,168) clamped to 35
				// sideways and 20 vertically; a mouse at x 300 gives 130 - 300 = -170, clamped to
				// -35.
				InventoryScreen.m_274545_(graphics, 130, 267, 72, Math.max(-35, Math.min(35, 130 - mouseX)),
						Math.max(-20, Math.min(20, 168 - mouseY)), player);
			}
		} finally {
			// Runs even if rendering throws, so the live player does not keep the preview form,
			// Gamma tag, pose or empty armor.
			character.setActiveForm(oldGroup, oldForm);
			character.setActiveFormItemDurationTicks(oldDuration);
			if (original == null) persistent.m_128473_("DragonBlockNoeaGamma"); else persistent.m_128365_("DragonBlockNoeaGamma", original);
			player.m_146922_(yRot);
			player.m_146926_(xRot);
			player.f_20883_ = yBody;
			player.f_20885_ = yHead;
			player.f_20886_ = oldYHead;
			for (int slot = 0; slot < armor.size(); slot++) player.m_150109_().f_35975_.set(slot, armor.get(slot));
			// Closes the scissor opened before the try, keeping enable and disable paired.
			graphics.m_280618_();
		}
	}

    private void draw(GuiGraphics graphics, String text, int x, int y) {
        TextUtil.drawCenteredStringWithBorder(graphics, f_96547_, Component.m_237113_(text), x, y, 0xFFFFFF);
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is shifted up: wrap(-1, 16)
     * = 15, wrap(16, 16) = 0.
     */
    private static int wrap(int value, int limit) { int wrapped = value % limit; return wrapped < 0 ? wrapped + limit : wrapped; }
    /**
     * Covers the three values produced by wrap(fin, 3); anything else reads as None.
     */
    private static String finName(int value) {
        return switch (value) { case 1 -> "One Fin"; case 2 -> "Two Fins"; default -> "None"; };
    }
}
