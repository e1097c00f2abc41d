/*
 * Client screen for designing two custom transformation forms, each with a name, eight hex
 * colours, style toggles and three stats that must add up to six points. The screen's fields hold
 * the draft being edited: loadDesign fills them from a CustomFormDesign, and currentDesign builds
 * one back from them and the edit boxes. captureDraft writes that draft into formOne or formTwo
 * before the tier switches, the size changes, or the colour picker or anatomy screen opens, so
 * edits survive the rebuild. A tier above unlockedTier shows only a purchase offer sent through
 * FormCreatorNetwork.purchase. An unlocked tier is validated and sent through
 * FormCreatorNetwork.save.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormAppearance;
import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormOptions;
import com.dramenix.noeabosses.FormCreatorNetwork;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Layout values are recomputed on every rebuild and cached in fields, because render must draw
 * labels and text at the same positions as the widgets.
 */
public final class FormCreatorScreen extends Screen {
	/**
	 * Panel size used when the window is large enough; smaller windows switch to the compact
	 * layout.
	 */
	private static final int WIDE_PANEL_WIDTH = 560;
	private static final int WIDE_PANEL_HEIGHT = 400;
	private static final String[] HAIR_STYLES = { "Base", "Super", "Super 2", "Super 3", "Super 4" };
	private static final String[] AURA_STYLES = { "Rising", "Spiral", "Comet" };
	/**
	 * The order here must match designColors and the constructor's colour arguments: hair, three
	 * body, two eye, two aura.
	 */
	private static final String[] COLOR_LABELS = { "Hair", "Body I", "Body II", "Detail", "Eye I", "Eye II", "Aura I", "Aura II" };
	private static final String[] COLOR_NARRATION = { "Hair colour", "Primary body colour", "Secondary body colour", "Detail body colour", "Primary eye colour", "Secondary eye colour", "Primary aura colour", "Secondary aura colour" };
	private final int entityId;
	private final int unlockedTier;
	private final int trainingPoints;
	private CustomFormDesign formOne;
	private CustomFormDesign formTwo;
	/**
	 * Either 1 or 2; every per-tier branch treats any value other than 2 as Form I.
	 */
	private int selectedTier;
	/**
	 * Rebuilt on each layout; a box's position in this list is also its colour index for the
	 * swatch and picker callbacks.
	 */
	private final List<EditBox> colorFields = new ArrayList<>();
	private EditBox name;
	/**
	 * When false, the first colour label reads "Parts" instead of "Hair".
	 */
	private boolean hairColourControl = true;
	private int hairStyle;
	private CustomFormAppearance appearance = CustomFormAppearance.LEGACY;
	private int auraStyle;
	private boolean lightning;
	private boolean auraEnabled;
	private boolean particlesEnabled;
	/**
	 * Each of power, guard and speed stays within 0..3 through clampPoint, and saving needs them
	 * to total exactly 6.
	 */
	private int power;
	private int guard;
	private int speed;
	private int panelLeft;
	private int panelTop;
	private int panelWidth;
	private int panelHeight;
	private boolean compact;
	/**
	 * Label positions are recorded as the colour fields are placed, and render reads them back by
	 * index.
	 */
	private final int[] colorLabelX = new int[8];
	private final int[] colorLabelY = new int[8];
	private Button hairButton;
	private Button auraButton;
	private Button lightningButton;
	private Button auraEnabledButton;
	private Button particlesEnabledButton;
	private Button powerMinus;
	private Button powerPlus;
	private Button guardMinus;
	private Button guardPlus;
	private Button speedMinus;
	private Button speedPlus;
	private Button saveButton;
	/**
	 * Drawn in red under the stats; an empty string means nothing is shown.
	 */
	private String error = "";

	private FormCreatorScreen(int entityId, int unlockedTier, int trainingPoints, CustomFormDesign formOne, CustomFormDesign formTwo) {
		super(Component.m_237113_("Capsule Corp Form Forge"));
		this.entityId = entityId;
		// Clamps out-of-range input, so for example 5 becomes 2 and -1 becomes 0.
		this.unlockedTier = Math.max(0, Math.min(2, unlockedTier));
		this.trainingPoints = Math.max(0, trainingPoints);
		// A null design falls back to CustomFormDesign.defaults for that tier number.
		this.formOne = formOne == null ? CustomFormDesign.defaults(1) : formOne;
		this.formTwo = formTwo == null ? CustomFormDesign.defaults(2) : formTwo;
		// Both branches give 1, so the screen always opens on Form I; with unlockedTier 0 that is
		// the purchase view.
		this.selectedTier = this.unlockedTier >= 1 ? 1 : 1;
		// Fills the toggle and stat fields before any layout, since the layout and refreshButtons
		// read them.
		loadDesign(this.formOne);
	}

	public static void open(int entityId, int unlockedTier, int trainingPoints, CustomFormDesign formOne, CustomFormDesign formTwo) {
		Minecraft.m_91087_().m_91152_(new FormCreatorScreen(entityId, unlockedTier, trainingPoints, formOne, formTwo));
	}

	/**
	 * Clears colorFields, measures the panel from the current screen size, adds the two tab
	 * buttons, and then builds either the purchase view or the full editor for selectedTier.
	 */
	@Override
	protected void m_7856_() {
		// addColorField uses the list size as each new box's index, so stale boxes from a previous
		// layout must be removed first.
		colorFields.clear();
		// Example: a 400-wide screen gives min(560, 388) = 388, which is under 520, so the layout
		// is compact; a 1000×500 screen gives 560 and stays wide because 500 ≥ 412.
		panelWidth = Math.max(300, Math.min(WIDE_PANEL_WIDTH, this.f_96543_ - 12));
		compact = panelWidth < 520 || this.f_96544_ < 412;
		// The compact height is held between 224 and 232; a 300-high screen gives min(232, 292) =
		// 232.
		panelHeight = compact ? Math.max(224, Math.min(232, this.f_96544_ - 8)) : WIDE_PANEL_HEIGHT;
		panelLeft = (this.f_96543_ - panelWidth) / 2;
		panelTop = Math.max(4, (this.f_96544_ - panelHeight) / 2);
		int left = panelLeft;
		int top = panelTop;
		int tabGap = compact ? 6 : 24;
		// In the compact layout the two tabs share the width; a 388 panel gives (388 - 24 - 6) / 2
		// = 179 each.
		int tabWidth = compact ? (panelWidth - 24 - tabGap) / 2 : 160;
		int oneX = compact ? left + 12 : left + 108;
		int twoX = compact ? oneX + tabWidth + tabGap : left + 292;
		int tabY = compact ? top + 27 : top + 42;
		int tabHeight = compact ? 18 : 22;

		m_142416_(Button.m_253074_(Component.m_237113_("FORM I"), button -> selectTier(1)).m_252987_(oneX, tabY, tabWidth, tabHeight).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237113_("FORM II"), button -> selectTier(2)).m_252987_(twoX, tabY, tabWidth, tabHeight).m_253136_());
		// Locked tier: only show the purchase and cancel buttons
		if (selectedTier > unlockedTier) {
			int cost = selectedTier == 1 ? 500_000 : 1_000_000;
			Button purchase = m_142416_(Button.m_253074_(Component.m_237113_("UNLOCK FORM " + roman(selectedTier) + "  •  " + formatTp(cost) + " TP"), button -> FormCreatorNetwork.purchase(entityId, selectedTier))
					.m_252987_(left + Math.max(12, (panelWidth - Math.min(270, panelWidth - 24)) / 2), top + (compact ? 112 : 244), Math.min(270, panelWidth - 24), compact ? 20 : 24).m_253136_());
			purchase.f_93623_ = trainingPoints >= cost && (selectedTier == 1 || unlockedTier >= 1);
			m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_()).m_252987_(left + (panelWidth - 130) / 2, top + panelHeight - (compact ? 24 : 70), 130, compact ? 18 : 22).m_253136_());
			return;
		}

		CustomFormDesign active = selectedTier == 2 ? formTwo : formOne;
		// The race options decide whether the active appearance has hair, which switches the first
		// colour label.
		hairColourControl = raceOptions().hair(active.appearance());
		// Reloads the toggles and stats from the stored design of this tier, which may be a draft
		// saved earlier by captureDraft.
		loadDesign(active);
		int fieldX = compact ? left + 52 : left + 122;
		int fieldY = compact ? top + 50 : top + 80;
		int fieldWidth = compact ? panelWidth - 64 : 316;
		name = new EditBox(f_96547_, fieldX, fieldY, fieldWidth, compact ? 18 : 20, Component.m_237113_("Form name"));
		// Form names are limited to 24 characters.
		name.m_94199_(24);
		name.m_94144_(active.name());
		m_142416_(name);

		if (compact) addCompactColorFields(active);
		else addWideColorFields(active);

		int styleY = compact ? top + 148 : top + 218;
		int gap = compact ? 4 : 8;
		// Five buttons share one row. Wide: (560 - 56 - 32) / 5 = 94 px each. Compact 388 panel:
		// (388 - 16 - 16) / 5 = 71 px each.
		int styleWidth = (panelWidth - (compact ? 16 : 56) - gap * 4) / 5;
		int styleX = compact ? left + 8 : left + 28;
		// These buttons start with empty labels; refreshButtons fills in the text.
		hairButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> openAnatomy()).m_252987_(styleX, styleY, styleWidth, compact ? 18 : 20).m_253136_());
		// Cycles the aura style 0, 1, 2, then back to 0.
		auraButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> { auraStyle = (auraStyle + 1) % AURA_STYLES.length; refreshButtons(); }).m_252987_(styleX + styleWidth + gap, styleY, styleWidth, compact ? 18 : 20).m_253136_());
		auraEnabledButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> { auraEnabled = !auraEnabled; refreshButtons(); }).m_252987_(styleX + (styleWidth + gap) * 2, styleY, styleWidth, compact ? 18 : 20).m_253136_());
		particlesEnabledButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> { particlesEnabled = !particlesEnabled; refreshButtons(); }).m_252987_(styleX + (styleWidth + gap) * 3, styleY, styleWidth, compact ? 18 : 20).m_253136_());
		lightningButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> { lightning = !lightning; refreshButtons(); }).m_252987_(styleX + (styleWidth + gap) * 4, styleY, styleWidth, compact ? 18 : 20).m_253136_());

		if (compact) addCompactStatButtons();
		else {
			powerMinus = statButton(left + 195, top + 254, 30, 20, "-", () -> changeStat(0, -1));
			powerPlus = statButton(left + 337, top + 254, 30, 20, "+", () -> changeStat(0, 1));
			guardMinus = statButton(left + 195, top + 280, 30, 20, "-", () -> changeStat(1, -1));
			guardPlus = statButton(left + 337, top + 280, 30, 20, "+", () -> changeStat(1, 1));
			speedMinus = statButton(left + 195, top + 306, 30, 20, "-", () -> changeStat(2, -1));
			speedPlus = statButton(left + 337, top + 306, 30, 20, "+", () -> changeStat(2, 1));
		}

		int buttonY = compact ? top + panelHeight - 22 : top + 366;
		int buttonWidth = compact ? Math.min(130, (panelWidth - 24) / 2) : 140;
		int buttonGap = compact ? 8 : 20;
		// Centres the Cancel and Save pair; in the wide layout that is (560 - 280 - 20) / 2 = 130
		// px from the panel's left edge.
		int buttonLeft = left + (panelWidth - buttonWidth * 2 - buttonGap) / 2;
		m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_()).m_252987_(buttonLeft, buttonY, buttonWidth, compact ? 18 : 22).m_253136_());
		saveButton = m_142416_(Button.m_253074_(Component.m_237113_("SAVE FORM " + roman(selectedTier)), button -> save()).m_252987_(buttonLeft + buttonWidth + buttonGap, buttonY, buttonWidth, compact ? 18 : 22).m_253136_());
		m_264313_(name);
		// Must run after every button above exists, because it sets all their labels and enabled
		// states.
		refreshButtons();
	}

	private void selectTier(int tier) {
		// Clicking the tab that is already selected does nothing, so there is no needless capture
		// and rebuild.
		if (tier == selectedTier) return;
		// Has to run before selectedTier changes, because captureDraft writes into the slot of the
		// current tier.
		captureDraft();
		selectedTier = tier;
		error = "";
		m_232761_();
	}

	/**
	 * Copies only the toggles, styles and stats; the name and colours go straight into the edit
	 * boxes during layout.
	 */
	private void loadDesign(CustomFormDesign design) {
		hairStyle = design.hairStyle();
		appearance = design.appearance();
		auraStyle = design.auraStyle();
		lightning = design.lightning();
		auraEnabled = design.auraEnabled();
		particlesEnabled = design.particlesEnabled();
		power = design.power();
		guard = design.guard();
		speed = design.speed();
	}

	// Keeps the edited values of the selected tier; incomplete colours leave the stored design unchanged
	private void captureDraft() {
		// Skips the capture before the first layout, when the eight colour boxes are missing, or
		// on the locked purchase view.
		if (name == null || colorFields.size() != 8 || selectedTier > unlockedTier) return;
		try {
			CustomFormDesign draft = currentDesign();
			// If any colour box is incomplete, currentDesign throws and the stored design stays as
			// it was.
			if (selectedTier == 2) formTwo = draft;
			else formOne = draft;
		} catch (NumberFormatException ignored) {
		}
	}

	private void addColorField(int labelX, int fieldX, int y, int fieldWidth, int fieldHeight, int colour, String narration) {
		// The index is taken before the add, so it points at this box for the swatch and picker
		// callbacks.
		int index = colorFields.size();
		EditBox field = new EditBox(f_96547_, fieldX, y, fieldWidth, fieldHeight, Component.m_237113_(narration));
		field.m_94199_(7);
		// The filter lets partial input through while typing (an optional # and up to six hex
		// digits); completeness is checked later by parseColor.
		field.m_94153_(value -> value.matches("#?[0-9A-Fa-f]{0,6}"));
		// Keeps only the low 24 bits and pads to six digits, so 0x55E7FF shows as "#55E7FF".
		field.m_94144_(String.format(Locale.ROOT, "#%06X", colour & 0xFFFFFF));
		colorFields.add(field);
		// Centres the label vertically; a 20-high field puts it 6 px down, and a 17-high field 4
		// px down.
		colorLabelX[index] = labelX; colorLabelY[index] = y + Math.max(4, (fieldHeight - 8) / 2); m_142416_(field);
		// The square swatch sits 3 px to the right of the box. It shows the typed colour, or the
		// design's colour while the text cannot be parsed.
		m_142416_(new ColorSwatchButton(fieldX + fieldWidth + 3, y, fieldHeight, fieldHeight, Component.m_237113_("Choose " + narration), () -> visibleColor(index, colour), () -> false, () -> openColorPicker(index, narration)));
	}

	private void addWideColorFields(CustomFormDesign active) {
		int[] colours = designColors(active);
		for (int index = 0; index < colours.length; index++) {
			// Indices 0–3 go in the left column and 4–7 in the right, 24 px per row.
			boolean right = index >= 4; int row = index % 4;
			addColorField(panelLeft + (right ? 308 : 28), panelLeft + (right ? 410 : 130), panelTop + 111 + row * 24, 108, 20, colours[index], COLOR_NARRATION[index]);
		}
	}

	private void addCompactColorFields(CustomFormDesign active) {
		int[] colours = designColors(active);
		int gap = 8;
		// Example with a 388 panel: columns are (388 - 16 - 8) / 2 = 182 wide, and fields are
		// max(62, 182 - 65) = 117, leaving room for the label and the swatch.
		int columnWidth = (panelWidth - 16 - gap) / 2;
		int fieldWidth = Math.max(62, columnWidth - 44 - 21);
		for (int index = 0; index < colours.length; index++) {
			// Same split as the wide layout: the first four colours go in column 0 and the last
			// four in column 1.
			int column = index / 4;
			int row = index % 4;
			int left = panelLeft + 8 + column * (columnWidth + gap);
			addColorField(left, left + 44, panelTop + 70 + row * 19, fieldWidth, 17, colours[index], COLOR_NARRATION[index]);
		}
	}

	private void addCompactStatButtons() {
		int gap = 4;
		// Each stat gets a third of the panel, with a minus button at its left edge and a plus
		// button at its right edge.
		int width = (panelWidth - 16 - gap * 2) / 3;
		int y = panelTop + 169;
		int left = panelLeft + 8;
		powerMinus = statButton(left, y, 18, 18, "-", () -> changeStat(0, -1));
		powerPlus = statButton(left + width - 18, y, 18, 18, "+", () -> changeStat(0, 1));
		left += width + gap;
		guardMinus = statButton(left, y, 18, 18, "-", () -> changeStat(1, -1));
		guardPlus = statButton(left + width - 18, y, 18, 18, "+", () -> changeStat(1, 1));
		left += width + gap;
		speedMinus = statButton(left, y, 18, 18, "-", () -> changeStat(2, -1));
		speedPlus = statButton(left + width - 18, y, 18, 18, "+", () -> changeStat(2, 1));
	}

	/**
	 * Falls back to the given colour for a bad index or for text that is not yet six hex digits.
	 */
	private int visibleColor(int index, int fallback) {
		if (index < 0 || index >= colorFields.size()) return fallback;
		try { return parseColor(colorFields.get(index)); }
		catch (NumberFormatException ignored) { return fallback; }
	}

	private void openColorPicker(int index, String label) {
		if (index < 0 || index >= colorFields.size()) return;
		try {
			// Parsing first stops an incomplete value from opening the picker; the parsed value
			// becomes the picker's starting colour.
			int current = parseColor(colorFields.get(index));
			// Stores the other edits before leaving this screen, so applyPickedColor can build on
			// an up-to-date stored design.
			captureDraft();
			f_96541_.m_91152_(new FormColorPickerScreen(this, Component.m_237113_(label), current, colour -> applyPickedColor(index, colour)));
		} catch (NumberFormatException exception) {
			error = "Finish this six-digit colour before opening the picker.";
		}
	}

	/**
	 * Changes the stored design rather than the edit boxes; the new colour appears when the next
	 * layout refills the boxes from formOne or formTwo.
	 */
	private void applyPickedColor(int index, int colour) {
		CustomFormDesign base = selectedTier == 2 ? formTwo : formOne;
		int[] colours = designColors(base);
		if (index < 0 || index >= colours.length) return;
		colours[index] = colour & 0xFFFFFF;
		// The constructor takes the name, styles and toggles first, then the eight colours in
		// designColors order, then the stats, and the appearance last.
		CustomFormDesign updated = new CustomFormDesign(base.name(), base.hairStyle(), base.auraStyle(), base.lightning(), base.auraEnabled(), base.particlesEnabled(), colours[0], colours[1], colours[2], colours[3], colours[4], colours[5], colours[6], colours[7], base.power(), base.guard(), base.speed(), base.appearance());
		if (selectedTier == 2) formTwo = updated;
		else formOne = updated;
	}

	private static int[] designColors(CustomFormDesign design) {
		return new int[] { design.hairColor(), design.bodyColor(), design.bodyColor2(), design.bodyColor3(), design.eyeColor(), design.eyeColor2(), design.auraColor(), design.auraColor2() };
	}

	private Button statButton(int x, int y, int width, int height, String label, Runnable action) {
		return m_142416_(Button.m_253074_(Component.m_237113_(label), button -> action.run()).m_252987_(x, y, width, height).m_253136_());
	}

	private void changeStat(int kind, int delta) {
		// An increase is refused once six points are spent; decreases always go through, and
		// clampPoint keeps each stat within 0..3, so minus at 0 stays 0.
		int total = power + guard + speed;
		if (delta > 0 && total >= 6) return;
		if (kind == 0) power = clampPoint(power + delta);
		if (kind == 1) guard = clampPoint(guard + delta);
		if (kind == 2) speed = clampPoint(speed + delta);
		error = ""; refreshButtons();
	}

	private void refreshButtons() {
		// hairButton is null until the editor layout has run, and the buttons used below are
		// created in that same layout.
		if (hairButton == null) return;
		hairButton.m_93666_(Component.m_237113_("Anatomy"));
		auraButton.m_93666_(Component.m_237113_((compact ? "A: " : "Style: ") + AURA_STYLES[auraStyle]));
		auraEnabledButton.m_93666_(Component.m_237113_("Aura: " + (auraEnabled ? "On" : "Off")));
		particlesEnabledButton.m_93666_(Component.m_237113_((compact ? "FX: " : "Particles: ") + (particlesEnabled ? "On" : "Off")));
		lightningButton.m_93666_(Component.m_237113_((compact ? "Bolt: " : "Lightning: ") + (lightning ? "On" : "Off")));
		int total = power + guard + speed;
		// Plus buttons are disabled at 3 points or at a total of 6; minus buttons are disabled at
		// 0.
		powerMinus.f_93623_ = power > 0; powerPlus.f_93623_ = power < 3 && total < 6;
		guardMinus.f_93623_ = guard > 0; guardPlus.f_93623_ = guard < 3 && total < 6;
		speedMinus.f_93623_ = speed > 0; speedPlus.f_93623_ = speed < 3 && total < 6;
		// Saving is possible only when exactly six points are allocated.
		saveButton.f_93623_ = total == 6;
	}

	/**
	 * Throws NumberFormatException through parseColor if any box is not six hex digits; every
	 * caller catches it and shows its own message.
	 */
	private CustomFormDesign currentDesign() {
		String fieldName = name.m_94155_().trim();
		int[] colours = new int[colorFields.size()];
		for (int index = 0; index < colours.length; index++) colours[index] = parseColor(colorFields.get(index));
		return new CustomFormDesign(fieldName, hairStyle, auraStyle, lightning, auraEnabled, particlesEnabled, colours[0], colours[1], colours[2], colours[3], colours[4], colours[5], colours[6], colours[7], power, guard, speed, appearance);
	}

	private CustomFormOptions raceOptions() {
		// Uses human/male options when there is no client player or no stats data.
		if (f_96541_ == null || f_96541_.f_91074_ == null) return CustomFormOptions.discover("human", "male");
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, f_96541_.f_91074_).orElse(null);
		return data == null ? CustomFormOptions.discover("human", "male") : CustomFormOptions.discover(data.getCharacter().getRaceName(), data.getCharacter().getGender());
	}

	private void openAnatomy() {
		try {
			// currentDesign runs first so that an incomplete colour stops the switch. The draft is
			// passed to the anatomy screen, and its callback stores the result in the slot of the
			// tier selected when it runs.
			CustomFormDesign draft = currentDesign(); captureDraft();
			f_96541_.m_91152_(new FormAnatomyScreen(this, raceOptions(), selectedTier, draft, updated -> { if (selectedTier == 2) formTwo = updated; else formOne = updated; }));
		} catch (NumberFormatException exception) { error = "Complete the colour fields before opening anatomy."; }
	}

	private void save() {
		try {
			CustomFormDesign design = currentDesign();
			// Further rules are left to CustomFormDesign.valid; the message names the name, the
			// colours and the six points.
			if (!design.valid()) { error = "Use a name, eight complete colours, and all six allocation points."; return; }
			// The screen closes right after the save request is sent, with no reply awaited.
			FormCreatorNetwork.save(entityId, selectedTier, design); m_7379_();
		} catch (NumberFormatException exception) { error = "Every colour needs six hexadecimal digits, such as #55E7FF."; }
	}

	// Accepts "#RRGGBB" or "RRGGBB"; anything shorter is rejected
	private static int parseColor(EditBox field) {
		String value = field.m_94155_().trim();
		if (value.startsWith("#")) value = value.substring(1);
		// For example, "#55E7F" has five digits after the # is removed and is rejected.
		if (value.length() != 6) throw new NumberFormatException("rgb");
		return Integer.parseInt(value, 16);
	}

	/**
	 * Draws the panel, the header and an underline under the selected tab. It then draws either
	 * the unlock explanation or the editor labels and stat summary, and finally the widgets
	 * through the superclass.
	 */
	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(graphics);
		int left = panelLeft; int top = panelTop;
		graphics.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xF2081020);
		graphics.m_280509_(left + 4, top + 4, left + panelWidth - 4, top + (compact ? 24 : 34), 0xFF004C46);
		TextUtil.drawCenteredStringWithBorder(graphics, this.f_96547_, Component.m_237113_("CAPSULE CORP FORM FORGE"), this.f_96543_ / 2, top + (compact ? 8 : 13), 0x55FFFF);
		int tabGap = compact ? 6 : 24;
		int tabWidth = compact ? (panelWidth - 24 - tabGap) / 2 : 160;
		// The underline x matches the tab button positions used in the layout: 108 or 292 in wide
		// mode, or a step of tabWidth + tabGap in compact mode.
		int tabX = compact ? left + 12 + (selectedTier - 1) * (tabWidth + tabGap) : left + (selectedTier == 1 ? 108 : 292);
		int tabY = compact ? top + 45 : top + 64;
		graphics.m_280509_(tabX, tabY, tabX + tabWidth, tabY + 2, 0xFF55FFFF);

		if (selectedTier > unlockedTier) {
			int cost = selectedTier == 1 ? 500_000 : 1_000_000;
			graphics.m_280137_(this.f_96547_, "FORM " + roman(selectedTier) + " LICENSE REQUIRED", this.f_96543_ / 2, top + (compact ? 68 : 112), 0xFFD45C);
			graphics.m_280137_(this.f_96547_, selectedTier == 1 ? "Build, name and save your first original transformation." : "Create a stronger stage reached directly from Form I.", this.f_96543_ / 2, top + (compact ? 84 : 139), 0xFFFFFF);
			// The available amount turns green when it covers the cost and red when it does not.
			graphics.m_280137_(this.f_96547_, "Available: " + formatTp(trainingPoints) + " TP  •  Cost: " + formatTp(cost) + " TP", this.f_96543_ / 2, top + (compact ? 99 : 181), trainingPoints >= cost ? 0x8DFF8D : 0xFF7777);
			if (selectedTier == 2 && unlockedTier < 1) graphics.m_280137_(this.f_96547_, "Unlock Form I first.", this.f_96543_ / 2, top + (compact ? 137 : 207), 0xFF7777);
			super.m_88315_(graphics, mouseX, mouseY, partialTick);
			return;
		}

		graphics.m_280056_(this.f_96547_, "Name", left + (compact ? 8 : 62), top + (compact ? 55 : 86), 0xFFFFFF, false);
		// Only the first label changes, to "Parts" when the appearance has no hair colour.
		for (int index = 0; index < COLOR_LABELS.length; index++) drawColorLabel(graphics, index == 0 ? (hairColourControl ? "Hair" : "Parts") : COLOR_LABELS[index], index);

		int total = power + guard + speed;
		double attack = selectedTier == 2 ? 1.6D + 0.3D * power : 1.25D + 0.25D * power;
		double energy = selectedTier == 2 ? 1.15D + 0.18D * guard : 1.0D + 0.15D * guard;
		int health = speed * (selectedTier == 2 ? 4 : 3);
		if (compact) {
			drawCompactStats(graphics);
			String summary = "Points " + total + "/6  P x" + String.format(Locale.ROOT, "%.2f", attack) + "  G x" + String.format(Locale.ROOT, "%.2f", energy) + "  S +" + health + "%";
			// The summary turns orange until all six points are spent.
			graphics.m_280137_(this.f_96547_, summary, this.f_96543_ / 2, top + 191, total == 6 ? 0xFFFFFF : 0xFFAA55);
		} else {
			graphics.m_280137_(this.f_96547_, "Allocate exactly six points • maximum three each", this.f_96543_ / 2, top + 243, 0xA7E8E5);
			drawStat(graphics, "Power", power, left, top + 260, 0xFFB85C);
			drawStat(graphics, "Guard", guard, left, top + 286, 0x69D6FF);
			drawStat(graphics, "Speed", speed, left, top + 312, 0x8DFF8D);
			graphics.m_280137_(this.f_96547_, "Points " + total + "/6  •  Power x" + String.format(Locale.ROOT, "%.2f", attack) + "  •  Guard x" + String.format(Locale.ROOT, "%.2f", energy) + "  •  Speed +" + health + "%", this.f_96543_ / 2, top + 338, total == 6 ? 0xFFFFFF : 0xFFAA55);
			graphics.m_280137_(this.f_96547_, selectedTier == 2 ? "Form II follows Form I and tracks its own mastery." : "Mastery lowers this form's energy upkeep.", this.f_96543_ / 2, top + 350, 0xA7E8E5);
		}
		// The error sits below the compact summary or near the bottom of the wide panel.
		if (!error.isEmpty()) graphics.m_280137_(this.f_96547_, error, this.f_96543_ / 2, compact ? top + 201 : top + 390, 0xFF5555);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	private void drawColorLabel(GuiGraphics graphics, String text, int index) {
		graphics.m_280056_(this.f_96547_, text, colorLabelX[index], colorLabelY[index], 0xFFFFFF, false);
	}

	private void drawCompactStats(GuiGraphics graphics) {
		int gap = 4;
		int width = (panelWidth - 16 - gap * 2) / 3;
		int left = panelLeft + 8;
		drawCompactStat(graphics, "Power", power, left, width, 0xFFB85C);
		left += width + gap;
		drawCompactStat(graphics, "Guard", guard, left, width, 0x69D6FF);
		left += width + gap;
		drawCompactStat(graphics, "Speed", speed, left, width, 0x8DFF8D);
	}

	private void drawCompactStat(GuiGraphics graphics, String label, int value, int left, int width, int color) {
		graphics.m_280137_(this.f_96547_, label + " " + value, left + width / 2, panelTop + 174, color);
	}

	private void drawStat(GuiGraphics graphics, String label, int value, int left, int y, int color) {
		graphics.m_280056_(this.f_96547_, label, left + 126, y, color, false);
		graphics.m_280137_(this.f_96547_, Integer.toString(value), this.f_96543_ / 2, y, 0xFFFFFF);
	}

	/**
	 * Any tier of 2 or more gives "II"; everything else gives "I".
	 */
	private static String roman(int tier) { return tier >= 2 ? "II" : "I"; }
	/**
	 * Negative values show as 0; the ROOT locale gives comma grouping, so 500000 prints as
	 * "500,000".
	 */
	private static String formatTp(int value) { return String.format(Locale.ROOT, "%,d", Math.max(0, value)); }
	private static int clampPoint(int value) { return Math.max(0, Math.min(3, value)); }
	/**
	 * Captures the edited draft into formOne or formTwo before passing the new size to the
	 * superclass.
	 */
	@Override public void m_6574_(Minecraft minecraft, int width, int height) { captureDraft(); super.m_6574_(minecraft, width, height); }
	@Override public boolean m_7043_() { return false; }
}
