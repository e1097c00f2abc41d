/*
 * Client screen where the player picks a fusion partner and method, then sends that choice to the
 * server. A source entity id of zero or more opens a landing view first, with a band-building
 * request and a button that switches to the selector. A negative id shows the selector directly.
 * The selector pages through either story fighters or mob ids. Each click changes the selection
 * fields and then rebuilds every widget through init, so init is the single place where widget
 * state is derived. Positions are written against a 960x540 design canvas, shrunk uniformly and
 * centred in the window.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FusionFighterSupportPolicy;
import com.dramenix.noeabosses.FusionMethod;
import com.dramenix.noeabosses.FusionRoster;
import com.dramenix.noeabosses.MasterFusionRecipes;
import com.dramenix.noeabosses.SparringRoster;
import com.dramenix.noeabosses.TournamentStoryProgress;
import com.dramenix.noeabosses.V090Network;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class FusionExpertScreen extends Screen {

	private static final int DESIGN_WIDTH = 960;
	private static final int DESIGN_HEIGHT = 540;
	private static final int FIGHTER_COLUMNS = 8;
	private static final int FIGHTER_ROWS = 5;
	private static final int MOB_COLUMNS = 2;
	private static final int MOB_ROWS = 10;

	/**
	 * Sent back unchanged with every request; a negative value also skips the landing view.
	 */
	private final int sourceEntityId;
	private final long sourcePos;
	private final List<SparringRoster.Fighter> fighters;
	private final List<String> mobs;
	/**
	 * Starts true only for a non-negative source id; openFusionSystem clears it and nothing sets
	 * it again.
	 */
	private boolean masterLanding;
	private boolean mobTab;
	private int page;
	/**
	 * Holds "fighter", "mob" or empty, always paired with selectedId; both empty means nothing is
	 * picked in single-partner modes.
	 */
	private String selectedKind = "";
	private String selectedId = "";
	/**
	 * Insertion order gives the 1-based pick numbers shown on buttons; select caps it at four, and
	 * it survives method changes.
	 */
	private final LinkedHashSet<String> fiveWayFighters = new LinkedHashSet<>();
	private FusionMethod method = FusionMethod.DANCE;

	private FusionExpertScreen(int sourceEntityId, long sourcePos, int storyMask,
			List<String> advertisedFighters, List<String> advertisedMobs) {
		super(Component.literal("Fusion Expert Bulma"));
		this.sourceEntityId = sourceEntityId;
		this.sourcePos = sourcePos;
		this.masterLanding = sourceEntityId >= 0;
		// A null advertised list is treated as empty, so the screen then shows no fighters.
		Set<String> fighterIds = new LinkedHashSet<>(advertisedFighters == null ? List.of() : advertisedFighters);
		// Keeps roster fighters that are both advertised and unlocked by the story mask, then
		// reorders them by introduction.
		this.fighters = TournamentFighterCatalog.sortByIntroduction(FusionRoster.all().stream()
				.filter(fighter -> fighterIds.contains(fighter.id()))
				.filter(fighter -> TournamentStoryProgress.isUnlocked(fighter, storyMask))
				.toList());
		// List.copyOf rejects null elements, so the mob ids must all be non-null.
		this.mobs = List.copyOf(advertisedMobs == null ? List.of() : advertisedMobs);
	}

	public static void open(int sourceEntityId, long sourcePos, int storyMask, List<String> fighters, List<String> mobs) {
		Minecraft.getInstance().setScreen(new FusionExpertScreen(sourceEntityId, sourcePos, storyMask, fighters, mobs));
	}

	@Override
	protected void init() {
		// Init is re-entered by rebuild after every click, so the previous widget set is dropped
		// before the new one is added.
		clearWidgets();
		Layout layout = layout();
		// The landing view has only its three buttons, so it returns before any selector widgets
		// are built.
		if (masterLanding) {
			addRenderableWidget(new DmzTextButton(layout.x(350), layout.y(225), layout.size(260),
					layout.size(34), Component.literal("Build Fusion Band"), this::buildFusionBand));
			addRenderableWidget(new DmzTextButton(layout.x(350), layout.y(272), layout.size(260),
					layout.size(34), Component.literal("Fusion Master System"), this::openFusionSystem));
			addRenderableWidget(new DmzTextButton(layout.x(410), layout.y(324), layout.size(140),
					layout.size(25), Component.literal("Goodbye"), this::onClose));
			return;
		}
		addRenderableWidget(new DmzTextButton(layout.x(145), layout.y(55), layout.size(190),
				layout.size(24), Component.literal("Story Fighters"), () -> setTab(false)));
		DmzTextButton mobsButton = new DmzTextButton(layout.x(345),
				layout.y(55), layout.size(190), layout.size(24),
				Component.literal("Other Mob Models"), () -> setTab(true));
		// Five-way accepts fighters only, so the mob tab is greyed out here and setTab also
		// refuses it.
		mobsButton.active = method != FusionMethod.FIVE_WAY;
		addRenderableWidget(mobsButton);

		if (mobTab) {
			addMobButtons(layout);
		} else {
			addFighterButtons(layout);
		}

		addRenderableWidget(new DmzTextButton(layout.x(720), layout.y(230), layout.size(160),
				layout.size(24), Component.literal("Fusion Dance"), () -> setMethod(FusionMethod.DANCE)));
		addRenderableWidget(new DmzTextButton(layout.x(720), layout.y(260), layout.size(160),
				layout.size(24), Component.literal("Potara"), () -> setMethod(FusionMethod.POTARA)));
		addRenderableWidget(new DmzTextButton(layout.x(720), layout.y(290), layout.size(160),
				layout.size(24), Component.literal("Arm Band"), () -> setMethod(FusionMethod.ARM_BAND)));
		addRenderableWidget(new DmzTextButton(layout.x(720), layout.y(320), layout.size(160),
				layout.size(24), Component.literal("Five-way Ultra"), () -> setMethod(FusionMethod.FIVE_WAY)));
		// The attachment editor only applies to a chosen mob, so its button exists only while one
		// is selected.
		if ("mob".equals(selectedKind) && !selectedId.isEmpty()) {
			addRenderableWidget(new DmzTextButton(layout.x(720), layout.y(350), layout.size(160),
					layout.size(24), Component.literal("Live Attachment Editor"), this::openAdjuster));
		}
		DmzTextButton start = new DmzTextButton(layout.x(720), layout.y(382), layout.size(160),
				layout.size(30), Component.literal("Begin Formation"), this::start);
		// Mirrors the guards in start: five-way needs exactly four picks, and every other method
		// needs a single non-empty selection.
		start.active = method == FusionMethod.FIVE_WAY ? fiveWayFighters.size() == 4 : !selectedId.isEmpty();
		addRenderableWidget(start);
		addRenderableWidget(new DmzTextButton(layout.x(720), layout.y(420), layout.size(160),
				layout.size(24), Component.literal("Close"), this::onClose));

		// For example, 41 fighters at 40 per page give 2 pages. On page 0 only Next appears, and
		// on page 1 only Previous.
		int pages = pages();
		if (page > 0) {
			addRenderableWidget(new DmzTextButton(layout.x(145), layout.y(454), layout.size(80),
					layout.size(22), Component.literal("< Previous"), () -> turn(-1)));
		}
		if (page + 1 < pages) {
			addRenderableWidget(new DmzTextButton(layout.x(590), layout.y(454), layout.size(80),
					layout.size(22), Component.literal("Next >"), () -> turn(1)));
		}
	}

	/**
	 * Only the current page's slice of the fighter list gets buttons, so each rebuild creates at
	 * most 40.
	 */
	private void addFighterButtons(Layout layout) {
		final int capacity = FIGHTER_COLUMNS * FIGHTER_ROWS;
		int first = page * capacity;
		int last = Math.min(fighters.size(), first + capacity);
		for (int index = first; index < last; index++) {
			SparringRoster.Fighter fighter = fighters.get(index);
			int local = index - first;
			// Grid slots are 66 design units apart across 8 columns and 68 apart down the rows.
			// For example, index 45 on page 1 is local 5, which is column 5, row 0, at x
			// 145+330=475. The two suppliers read live state and give the 1-based pick number and
			// that number minus one, or -1 when the fighter is not picked.
			TournamentFighterButton button = new TournamentFighterButton(layout.x(145 + local % FIGHTER_COLUMNS * 66),
					layout.y(96 + local / FIGHTER_COLUMNS * 68),
					layout.size(54), layout.size(62), Component.literal(fighter.name()),
					TournamentFighterCatalog.entryFor(fighter), () -> select("fighter", fighter.id()),
					() -> fighterSelection(fighter.id()) > 0 ? fighterSelection(fighter.id()) - 1 : -1,
					() -> fighterSelection(fighter.id()), false, true);
			// Support depends on the current method, so switching method changes which fighters
			// can be clicked.
			button.active = FusionFighterSupportPolicy.supported(fighter, method);
			// A live model portrait is used only when no sprite icon exists; create can return
			// null.
			if (!TournamentSelectorSprites.isAvailable(button.entry().icon())) {
				button.setModelPortrait(FusionFighterPortrait.create(fighter));
			}
			button.setTooltip(Tooltip.create(Component.literal(fighter.name() + "\n"
					+ MasterFusionRecipes.forFighter(fighter).partnerRace()
					+ " / Dance: same race; Potara & Arm Band: mixed races")));
			// An unsupported fighter's recipe tooltip is replaced by the explanation.
			if (!button.active) {
				button.setTooltip(Tooltip.create(Component.literal(
						"Fusion anatomy is not yet supported for this fighter.")));
			}
			addRenderableWidget(button);
		}
	}

	/**
	 * Mobs sit in 2 columns 265 units apart and rows 34 apart, 20 per page. Local slot 3 lands in
	 * column 1, row 1.
	 */
	private void addMobButtons(Layout layout) {
		final int capacity = MOB_COLUMNS * MOB_ROWS;
		int first = page * capacity;
		int last = Math.min(mobs.size(), first + capacity);
		for (int index = first; index < last; index++) {
			String id = mobs.get(index);
			int local = index - first;
			String label = mobName(id);
			// The "> " prefix is how the chosen mob's label differs from the others.
			if (selected("mob", id)) {
				label = "> " + label;
			}
			addRenderableWidget(new DmzTextButton(layout.x(145 + local % MOB_COLUMNS * 265),
					layout.y(96 + local / MOB_COLUMNS * 34), layout.size(250),
					layout.size(27), Component.literal(label), () -> select("mob", id)));
		}
	}

	/**
	 * The page resets to 0 because the two tabs have different page sizes; the selection is kept.
	 */
	private void setTab(boolean mobs) {
		if (mobs && method == FusionMethod.FIVE_WAY) {
			return;
		}
		if (this.mobTab == mobs) {
			return;
		}
		this.mobTab = mobs;
		this.page = 0;
		rebuild();
	}

	/**
	 * A selected fighter the new method cannot use is dropped. Five-way also forces the fighter
	 * tab, page 0 and an empty single selection, but keeps fiveWayFighters.
	 */
	private void setMethod(FusionMethod next) {
		this.method = next;
		if ("fighter".equals(selectedKind)) {
			SparringRoster.Fighter selected = FusionRoster.get(selectedId);
			if (!FusionFighterSupportPolicy.supported(selected, method)) {
				selectedKind = "";
				selectedId = "";
			}
		}
		if (method == FusionMethod.FIVE_WAY) {
			mobTab = false;
			page = 0;
			selectedKind = "";
			selectedId = "";
		}
		rebuild();
	}

	/**
	 * In five-way, a fighter click toggles membership: a present id is removed, otherwise it is
	 * added only while fewer than four are held, so a fifth click does nothing. Mob clicks are
	 * ignored.
	 */
	private void select(String kind, String id) {
		if (method == FusionMethod.FIVE_WAY) {
			if (!"fighter".equals(kind)) {
				return;
			}
			if (!fiveWayFighters.remove(id) && fiveWayFighters.size() < 4) {
				fiveWayFighters.add(id);
			}
			rebuild();
			return;
		}
		this.selectedKind = kind;
		this.selectedId = id;
		rebuild();
	}

	/**
	 * Clamps the page to the range 0 to pages-1, so repeated clicks at either end stay put.
	 */
	private void turn(int direction) {
		this.page = Math.max(0, Math.min(Math.max(0, pages() - 1), page + direction));
		rebuild();
	}

	/**
	 * Re-running init with the current size rebuilds widgets from state; it does nothing before
	 * the screen is attached.
	 */
	private void rebuild() {
		if (minecraft != null) {
			init(minecraft, width, height);
		}
	}

	private int pages() {
		int size = mobTab ? mobs.size() : fighters.size();
		int capacity = mobTab ? MOB_COLUMNS * MOB_ROWS : FIGHTER_COLUMNS * FIGHTER_ROWS;
		// Ceiling division with a floor of one page. For example, 21 mobs at 20 per page gives
		// (21+19)/20=2, and an empty list gives 1.
		return Math.max(1, (size + capacity - 1) / capacity);
	}

	private void start() {
		if (method == FusionMethod.FIVE_WAY && fiveWayFighters.size() != 4) {
			return;
		}
		if (selectedId.isEmpty() && method != FusionMethod.FIVE_WAY) {
			return;
		}
		// In five-way the kind and id are empty, because setMethod cleared them and select never
		// sets them in that mode; the four picks travel in the list instead.
		V090Network.startFusionExpert(sourceEntityId, sourcePos,
				selectedKind, selectedId, method.id(), V090ClientState.nextSequence(),
				List.copyOf(fiveWayFighters));
		onClose();
	}

	private void buildFusionBand() {
		// Reuses the same request with empty kind and id, and "build_band" in the method slot.
		V090Network.startFusionExpert(sourceEntityId, sourcePos, "", "",
				"build_band", V090ClientState.nextSequence(), List.of());
		onClose();
	}

	private void openFusionSystem() {
		// Switches to the selector for the rest of this screen's life.
		this.masterLanding = false;
		rebuild();
	}

	private void openAdjuster() {
		if (minecraft != null && "mob".equals(selectedKind) && !selectedId.isEmpty()) {
			// Passes this screen as the editor's parent.
			minecraft.setScreen(new FusionAttachmentEditorScreen(this, selectedId));
		}
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderBackground(graphics);
		Layout layout = layout();
		// The landing view draws its own panel and text, then the widgets, and skips the selector
		// drawing.
		if (masterLanding) {
			TournamentSelectorSprites.blitScaled(graphics, TournamentSelectorSprites.BACKING_PANEL,
					layout.x(300), layout.y(145), layout.size(360), layout.size(245), 466, 702);
			drawCentered(graphics, "FUSION EXPERT BULMA", layout.x(480), layout.y(170),
					0xFF62E4FF, layout.scale);
			drawCentered(graphics, "Capsule Corp Fusion Master", layout.x(480), layout.y(198),
					0xFFFFD45C, Math.max(0.55f, layout.scale));
			drawCentered(graphics, "Band cost: 5 Iron + 1 Diamond + 1 Glass Block",
					layout.x(480), layout.y(365), 0xFFE6E6E6, Math.max(0.48f, layout.scale));
			super.render(graphics, mouseX, mouseY, partialTick);
			return;
		}
		TournamentSelectorSprites.blitScaled(graphics, TournamentSelectorSprites.BACKING_PANEL,
				layout.x(115), layout.y(35), layout.size(590), layout.size(455), 466, 702);
		TournamentSelectorSprites.blitScaled(graphics, TournamentSelectorSprites.BACKING_PANEL,
				layout.x(700), layout.y(35), layout.size(205), layout.size(455), 466, 702);
		TournamentSelectorSprites.blitScaled(graphics, TournamentSelectorSprites.CHARACTER_PANEL_FFA,
				layout.x(135), layout.y(44), layout.size(410), layout.size(42), 1058, 137);
		drawCentered(graphics, "FUSION EXPERT BULMA", layout.x(340), layout.y(25),
				0xFF62E4FF, layout.scale);
		drawCentered(graphics, mobTab ? "Minecraft + Other Mod Mobs" : "Unlocked Story Fighters",
				layout.x(410), layout.y(83), 0xFFFFFFFF, layout.scale);
		drawCentered(graphics, "Fusion Recipe", layout.x(802), layout.y(65),
				0xFFFFD45C, layout.scale);
		drawCentered(graphics, method == FusionMethod.FIVE_WAY ? fiveWaySummary()
				: (selectedId.isEmpty() ? "Select a partner" : selectedName()), layout.x(802), layout.y(105),
				0xFFFFFFFF, Math.max(0.55f, layout.scale));
		drawCentered(graphics, "Method: " + methodLabel(), layout.x(802), layout.y(145),
				0xFFA8F0B0, Math.max(0.55f, layout.scale));
		// Any method other than five-way, dance or potara, including beetle, falls through to the
		// last rule text.
		String rule = method == FusionMethod.FIVE_WAY ? "Pick exactly 4 unlocked characters"
				: (method == FusionMethod.DANCE ? "Same race only"
				: (method == FusionMethod.POTARA ? "Wear one + carry its pair" : "Equip one + carry a second"));
		drawCentered(graphics, rule, layout.x(802), layout.y(175),
				0xFFE6E6E6, Math.max(0.5f, layout.scale));
		drawCentered(graphics, "4-second server formation", layout.x(802), layout.y(205),
				0xFF9CC7FF, Math.max(0.5f, layout.scale));
		drawCentered(graphics, "Page " + (page + 1) + " / " + pages(), layout.x(410),
				layout.y(461), 0xFFFFFFFF, Math.max(0.5f, layout.scale));
		// Widgets are drawn last so buttons sit on top of the panels.
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private boolean selected(String kind, String id) {
		return selectedKind.equals(kind) && selectedId.equals(id);
	}

	/**
	 * Single-partner modes give 1 for the selected fighter. Five-way gives the fighter's 1-based
	 * position in pick order. Otherwise the result is -1.
	 */
	private int fighterSelection(String id) {
		if (method != FusionMethod.FIVE_WAY) {
			return selected("fighter", id) ? 1 : -1;
		}
		int index = 1;
		for (String selected : fiveWayFighters) {
			if (selected.equals(id)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	private String fiveWaySummary() {
		if (fiveWayFighters.isEmpty()) {
			return "Choose 4 fighters (0 / 4)";
		}
		// Shows at most two names, then an ellipsis; picks A, B, C read "A + B + ... (3 / 4)". Ids
		// missing from the roster show raw.
		String names = fiveWayFighters.stream().map(id -> {
			SparringRoster.Fighter fighter = FusionRoster.get(id);
			return fighter == null ? id : fighter.name();
		}).limit(2).reduce((a, b) -> a + " + " + b).orElse("");
		return names + (fiveWayFighters.size() > 2 ? " + ..." : "") + " ("
				+ fiveWayFighters.size() + " / 4)";
	}

	private String selectedName() {
		if ("fighter".equals(selectedKind)) {
			SparringRoster.Fighter fighter = FusionRoster.get(selectedId);
			return fighter == null ? selectedId : fighter.name();
		}
		return mobName(selectedId);
	}

	/**
	 * Looks the id up in the entity registry and prefixes non-vanilla namespaces, so
	 * "othermod:wolf" becomes "[othermod] " plus its name. An unregistered id shows as raw text,
	 * and a parse failure returns the id unchanged.
	 */
	private static String mobName(String id) {
		try {
			ResourceLocation key = ResourceLocation.parse(id);
			EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
			String name = type == null ? id : type.getDescription().getString();
			return "minecraft".equals(key.getNamespace()) ? name
					: "[" + key.getNamespace() + "] " + name;
		} catch (RuntimeException ignored) {
			return id;
		}
	}

	private String methodLabel() {
		return switch (method) {
			case DANCE -> "Fusion Dance";
			case POTARA -> "Potara";
			case ARM_BAND -> "Arm Band";
			case FIVE_WAY -> "Five-way";
			case BEETLE -> "Beetle Fusion";
		};
	}

	private void drawCentered(GuiGraphics graphics, String text, int x, int y, int color, float scale) {
		// Scales the pose and divides the target point by the same factor so text centres on the
		// given screen point. At scale 0.5, x 400 is drawn at 800 in scaled space. Scales below
		// 0.35 are raised to 0.35.
		float safe = Math.max(0.35f, scale);
		graphics.pose().pushPose();
		graphics.pose().scale(safe, safe, 1.0f);
		graphics.drawCenteredString(font, text, Math.round(x / safe), Math.round(y / safe), color);
		graphics.pose().popPose();
	}

	private Layout layout() {
		// The scale is the smaller of the width and height ratios, capped at 1 so the layout never
		// grows, with a floor of 0.01. At 1920x1080 it is 1 and left is 480. At 854x480 it is
		// about 0.889, giving w 853 and left 0.
		float scale = Math.max(0.01f,
				Math.min(1.0f, Math.min(width / (float) DESIGN_WIDTH,
				height / (float) DESIGN_HEIGHT)));
		int w = Math.max(1, Math.round(DESIGN_WIDTH * scale));
		int h = Math.max(1, Math.round(DESIGN_HEIGHT * scale));
		return new Layout((width - w) / 2, (height - h) / 2, scale);
	}

	/**
	 * Maps design-canvas units to screen pixels; sizes are at least 1 so no widget collapses to
	 * zero.
	 */
	private record Layout(int left, int top, float scale) {

		int x(float value) {
			return left + Math.round(value * scale);
		}

		int y(float value) {
			return top + Math.round(value * scale);
		}

		int size(float value) {
			return Math.max(1, Math.round(value * scale));
		}
	}
}
