/*
 * Extends the character customization screen in two ways. In eyes-only editing, it forces the EYES
 * tab on init and on every widget refresh, swaps the forward button for a "Done" button that
 * finishes the edit, and ends eyes-only mode whenever the screen closes. On the eyes tab, it adds
 * an eye overlay on/off toggle, up/down offset buttons and a read-only value label. Each change
 * updates V090ClientState locally first, sends a V090Network request with the next sequence
 * number, then refreshes the widgets so labels and enabled states are rebuilt from the new state.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V090Network;
import com.dramenix.noeabosses.client.CharacterEditorClient;
import com.dramenix.noeabosses.client.DmzTextButton;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CharacterCustomizationScreen.class, remap = false)
public abstract class CharacterEyeOverlayMixin extends ScaledScreen {
	@Shadow
	private int currentTabIndex;

	@Shadow
	private List<?> activeTabs;

	@Shadow
	protected abstract void refreshScreenWidgets();

	@Invoker("finish")
	protected abstract void noeabosses$finishCharacterEdit();

	protected CharacterEyeOverlayMixin(Component title) {
		super(title);
	}

	/**
	 * Running just before reloadPreviewFormOptions in m_7856_ means the eyes tab is already chosen
	 * when the preview options are loaded.
	 */
	@Inject(method = "m_7856_", at = @At(value = "INVOKE", target = "Lcom/dragonminez/client/gui/character/CharacterCustomizationScreen;reloadPreviewFormOptions()V", shift = At.Shift.BEFORE))
	private void noeabosses$selectEyesOnlyTab(CallbackInfo callback) {
		noeabosses$forceEyesTab();
	}

	@Inject(method = "refreshScreenWidgets", at = @At("HEAD"))
	private void noeabosses$keepEyesOnlyTabSelected(CallbackInfo callback) {
		noeabosses$forceEyesTab();
	}

	/**
	 * Tabs are matched by enum constant name "EYES" because activeTabs is untyped here; if no such
	 * tab exists, currentTabIndex is left as it was.
	 */
	private void noeabosses$forceEyesTab() {
		if (!CharacterEditorClient.isEyesOnly()) {
			return;
		}
		for (int index = 0; index < activeTabs.size(); index++) {
			Object tab = activeTabs.get(index);
			if (tab instanceof Enum<?> value && "EYES".equals(value.name())) {
				currentTabIndex = index;
				return;
			}
		}
	}

	@Inject(method = "initNavigationButtons", at = @At("TAIL"))
	private void noeabosses$replaceNextWithDone(CallbackInfo callback) {
		if (!CharacterEditorClient.isEyesOnly()) {
			return;
		}
		// Positions are measured from the UI's right and bottom edges; the widget at exactly this
		// spot with size 74 by 20 is removed first so Done takes its place.
		int x = getUiWidth() - 86;
		int y = getUiHeight() - 28;
		noeabosses$removeNativeForwardButton(x, y);
		// Done leaves eyes-only mode before calling finish.
		m_142416_(new DmzTextButton(x, y, 74, 20, Component.m_237113_("Done"), () -> {
			CharacterEditorClient.finishEyesOnly();
			noeabosses$finishCharacterEdit();
		}));
	}

	private void noeabosses$removeNativeForwardButton(int x, int y) {
		// Walking a copy from the end lets the match be removed without disturbing the loop; only
		// the last matching widget goes.
		List<? extends GuiEventListener> listeners = List.copyOf(m_6702_());
		for (int index = listeners.size() - 1; index >= 0; index--) {
			GuiEventListener listener = listeners.get(index);
			if (listener instanceof AbstractWidget widget
					&& widget.m_252754_() == x
					&& widget.m_252907_() == y
					&& widget.m_5711_() == 74
					&& widget.m_93694_() == 20) {
				m_169411_(listener);
				return;
			}
		}
	}

	/**
	 * Closing the screen by any route also leaves eyes-only mode.
	 */
	@Inject(method = "m_7379_", at = @At("HEAD"))
	private void noeabosses$closeEyesOnlyEditor(CallbackInfo callback) {
		CharacterEditorClient.finishEyesOnly();
	}

	@Inject(method = "initEyesTab", at = @At("TAIL"))
	private void noeabosses$addEyeOverlayToggle(int startY, CallbackInfo callback) {
		boolean enabled = V090ClientState.local().eyeOverlayEnabled;
		m_142416_(new DmzTextButton(45, startY + 174, 74, 20,
				Component.m_237113_("Overlay: " + (enabled ? "ON" : "OFF")), () -> {
					boolean next = !V090ClientState.local().eyeOverlayEnabled;
					V090ClientState.setLocalEyeOverlay(next);
					// The toggle sends 1 for on and 0 for off, with -1 in the second argument.
					V090Network.request(V090Action.EYE_OVERLAY_TOGGLE, -1, next ? 1 : 0, V090ClientState.nextSequence());
					refreshScreenWidgets();
				}, () -> V090ClientState.local().eyeOverlayEnabled));
		// The offset is captured when the tab is built, so each arrow sends offset plus or minus
		// one, and the refresh rebuilds the arrows with the new value. Up works only below +8 and
		// down only above -8, keeping the offset within -8 to 8; both are inactive while the
		// overlay is off.
		int offset = V090ClientState.local().eyeOverlayPixelOffset;
		DmzTextButton up = new DmzTextButton(123, startY + 174, 28, 20,
				Component.m_237113_("\u2191"), () -> noeabosses$moveEyeOverlay(offset + 1));
		up.f_93623_ = enabled && offset < 8;
		m_142416_(up);
		DmzTextButton down = new DmzTextButton(155, startY + 174, 28, 20,
				Component.m_237113_("\u2193"), () -> noeabosses$moveEyeOverlay(offset - 1));
		down.f_93623_ = enabled && offset > -8;
		m_142416_(down);
		// Label examples: offset 3 shows "+3px", 0 shows "0px", -2 shows "-2px"; the button is
		// inactive and its action does nothing.
		DmzTextButton value = new DmzTextButton(187, startY + 174, 36, 20,
				Component.m_237113_((offset > 0 ? "+" : "") + offset + "px"), () -> {
				});
		value.f_93623_ = false;
		m_142416_(value);
	}

	/**
	 * Sets the new offset locally, sends it encoded by V090Data.encodeEyeOverlayOffset, then
	 * rebuilds the widgets.
	 */
	private void noeabosses$moveEyeOverlay(int pixels) {
		V090ClientState.setLocalEyeOverlayOffset(pixels);
		V090Network.request(V090Action.EYE_OVERLAY_OFFSET, -1, V090Data.encodeEyeOverlayOffset(pixels),
				V090ClientState.nextSequence());
		refreshScreenWidgets();
	}
}
