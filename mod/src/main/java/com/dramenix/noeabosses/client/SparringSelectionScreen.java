/*
 * Shows the fighter picker for a sparring master or the World Tournament, and sends the chosen
 * match to the server through SparringNetwork. initPanel rebuilds every button from the screen's
 * fields, and renderPanel draws stats, previews and the page counter from those same fields. Each
 * toggle or selection changes a field and then calls m_232761_. Button labels are computed only
 * when a button is built, so a changed field shows up only in buttons built afterward. Tournament
 * fighters can be hidden behind story progress: locked fighters show "???" and dark previews, and
 * they cannot be started.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.SparringNetwork;
import com.dramenix.noeabosses.SparringRoster;
import com.dramenix.noeabosses.TournamentArena;
import com.dramenix.noeabosses.TournamentPowerMode;
import com.dramenix.noeabosses.TournamentRewardPolicy;
import com.dramenix.noeabosses.TournamentStoryProgress;
import com.dramenix.noeabosses.entity.SparringMasterEntity;
import com.mojang.blaze3d.systems.RenderSystem;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

public final class SparringSelectionScreen extends FittedScreen {
    /**
     * Passed to m_20049_ on preview entities of fighters that are still locked. Public so that
     * code outside this screen can refer to it.
     */
    public static final String LOCKED_PREVIEW_TAG = "noeabosses.locked_tournament_preview";

    /**
     * Fighter rows per list page. The rows start at y 114 and are 16 apart, so the seventh row
     * sits at 210 and ends at 225, just above the page arrows at 235.
     */
    private static final int PAGE_SIZE = 7;
    private static final int PANEL_WIDTH = 345;
    private static final int PANEL_HEIGHT = 273;
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/gui/sparring/menunpc.png");

    private final int sourceEntityId;
    private final String masterId;
    private final boolean tournament;
    private final int tournamentStoryMask;
    private final List<SparringRoster.Fighter> fighters;

    /**
     * Indices into fighters. In spar mode only firstSelected is used. In watch mode firstSelected
     * is fighter A and secondSelected is fighter B.
     */
    private int firstSelected;
    private int secondSelected;
    private int page;
    /**
     * Decides which of the two selections a list click changes. It only matters while spectate is
     * true.
     */
    private boolean selectingSecond;
    private boolean spectate;
    private TournamentPowerMode powerMode = TournamentPowerMode.CORRECT_STATS;
    private TournamentArena arena = TournamentArena.WORLD_TOURNAMENT;
    private boolean powerUpsEnabled = true;
    /**
     * Rebuilt by createPreviews whenever a fighter is picked and at the end of initPanel.
     * secondPreview stays null outside watch mode.
     */
    private LivingEntity firstPreview;
    private LivingEntity secondPreview;

    private SparringSelectionScreen(int sourceEntityId, String masterId, boolean tournament,
                                    int tournamentStoryMask, boolean tournamentOfPowerUnlocked) {
        super(Component.m_237113_(tournament ? "World Tournament Fighter Select" : "Choose a Sparring Opponent"),
                PANEL_WIDTH, PANEL_HEIGHT);
        this.sourceEntityId = sourceEntityId;
        this.masterId = masterId;
        this.tournament = tournament;
        this.tournamentStoryMask = tournamentStoryMask;
        // Tournament mode ignores masterId when loading the roster and uses the shared
        // "tournament" roster instead.
        this.fighters = SparringRoster.forMaster(tournament ? "tournament" : masterId);
        // Fighter A defaults to index 0. Fighter B defaults to index 1 when the roster allows it,
        // so a new watch match does not pit a fighter against itself.
        this.secondSelected = this.fighters.size() > 1 ? 1 : 0;
    }

    public static void open(int sourceEntityId, String masterId, boolean tournament) {
        open(sourceEntityId, masterId, tournament, 63);
    }

    public static void open(int sourceEntityId, String masterId, boolean tournament,
                            int tournamentStoryMask) {
        open(sourceEntityId, masterId, tournament, tournamentStoryMask, false);
    }

    public static void open(int sourceEntityId, String masterId, boolean tournament,
                            int tournamentStoryMask, boolean tournamentOfPowerUnlocked) {
        Minecraft.m_91087_().m_91152_(new SparringSelectionScreen(
                sourceEntityId, masterId, tournament, tournamentStoryMask, tournamentOfPowerUnlocked));
    }

    @Override
    protected void initPanel() {
        // Positions are relative to the panel's origin. renderPreviewClipped maps such panel
        // coordinates to the screen through canvas().
        int left = 0;
        int top = 0;
        m_169413_();

        int start = page * PAGE_SIZE;
        int end = Math.min(this.fighters.size(), start + PAGE_SIZE);
        for (int index = start; index < end; index++) {
            // The loop variable changes on every pass, so each row's lambdas capture this per-row
            // copy instead.
            int fighterIndex = index;
            SparringRoster.Fighter fighter = this.fighters.get(index);
            int row = index - start;
            // The last lambda lets each row report whether it is the active choice for whichever
            // slot is being edited.
            m_142416_(new DmzTextButton(
                    left + 10,
                    top + 114 + row * 16,
                    150,
                    15,
                    Component.m_237113_(displayName(fighter)),
                    () -> select(fighterIndex),
                    () -> isSelected(fighterIndex)));
        }

        if (this.page > 0) {
            m_142416_(new DmzTextButton(left + 10, top + 235, 26, 17,
                    Component.m_237113_("<"), () -> {
                this.page--;
                m_232761_();
            }));
        }
        // The next-page arrow appears only if later rows exist. With 16 fighters: page 1 gives 14
        // < 16, so it shows; page 2 gives 21 < 16, so it does not.
        if ((this.page + 1) * PAGE_SIZE < this.fighters.size()) {
            m_142416_(new DmzTextButton(left + 134, top + 235, 26, 17,
                    Component.m_237113_(">"), () -> {
                this.page++;
                m_232761_();
            }));
        }

        m_142416_(new DmzTextButton(left + 184, top + 76, 72, 18,
                Component.m_237113_(spectate ? "Watch" : "Spar"), this::toggleMode, () -> spectate));
        m_142416_(new DmzTextButton(left + 262, top + 76, 72, 18,
                Component.m_237113_(powerButtonLabel()), this::togglePower,
                () -> this.powerMode != TournamentPowerMode.CORRECT_STATS));

        if (this.tournament) {
            m_142416_(new DmzTextButton(left + 184, top + 98, 72, 18,
                    Component.m_237113_(this.arena == TournamentArena.WORLD_TOURNAMENT ? "Stage" : "Sky"),
                    this::toggleArena, () -> this.arena != TournamentArena.WORLD_TOURNAMENT));
        }
        m_142416_(new DmzTextButton(left + 262, top + 98, 72, 18,
                Component.m_237113_("Forms: " + (this.powerUpsEnabled ? "ON" : "OFF")),
                this::togglePowerUps, () -> !this.powerUpsEnabled));

        if (this.spectate) {
            int selectorY = top + 120;
            m_142416_(new DmzTextButton(left + 184, selectorY, 72, 17,
                    Component.m_237113_("Fighter A"), () -> setSelectingSecond(false),
                    () -> !this.selectingSecond));
            m_142416_(new DmzTextButton(left + 262, selectorY, 72, 17,
                    Component.m_237113_("Fighter B"), () -> setSelectingSecond(true),
                    () -> this.selectingSecond));
        }

        m_142416_(new DmzTextButton(left + 184, top + 226, 150, 18,
                Component.m_237113_(this.spectate ? "Start Spectating" : "Start Spar"), this::start));
        m_142416_(new DmzTextButton(left + 184, top + 248, 150, 18,
                Component.m_237115_("gui.cancel"), this::m_7379_));

        // The all-zero UUID and 0 are passed as they stand; this button only asks for the "open"
        // bracket action.
        if (this.tournament) {
            m_142416_(new DmzTextButton(left + 10, top + 76, 150, 18,
                    Component.m_237113_("Bracket Mode"),
                    () -> SparringNetwork.bracketAction(this.sourceEntityId, new UUID(0L, 0L), 0, "open")));
        }

        // Done last because createPreview returns null until the client and level exist. Building
        // previews here fills them in once the screen is live.
        createPreviews();
    }

    /**
     * In spar mode only fighter A can be highlighted. In watch mode the highlight follows the slot
     * chosen by the Fighter A/B buttons.
     */
    private boolean isSelected(int index) {
        return this.spectate
                ? index == (this.selectingSecond ? this.secondSelected : this.firstSelected)
                : index == this.firstSelected;
    }

    private void select(int index) {
        if (this.spectate && this.selectingSecond) this.secondSelected = index;
        else this.firstSelected = index;
        createPreviews();
        m_232761_();
    }

    private void setSelectingSecond(boolean second) {
        this.selectingSecond = second;
        int selected = second ? this.secondSelected : this.firstSelected;
        // Jumps to the page holding the slot's current pick. For example, index 9 gives page 9 / 7
        // = 1, where it is the third row.
        this.page = selected / PAGE_SIZE;
        m_232761_();
    }

    private void toggleMode() {
        this.spectate = !this.spectate;
        // Entering watch mode starts on fighter B, but only when there is a second fighter to
        // choose. Leaving watch mode clears the flag.
        this.selectingSecond = this.spectate && this.fighters.size() > 1;
        if (this.secondSelected < 0 || this.secondSelected >= this.fighters.size()) {
            this.secondSelected = this.fighters.size() > 1 ? 1 : 0;
        }
        m_232761_();
    }

    private void togglePower() {
        // Tournament mode cycles through every power mode via next(). Plain sparring only switches
        // between MATCH_PLAYER and CORRECT_STATS; any value other than MATCH_PLAYER goes to
        // MATCH_PLAYER.
        this.powerMode = this.tournament ? this.powerMode.next()
                : this.powerMode == TournamentPowerMode.MATCH_PLAYER
                ? TournamentPowerMode.CORRECT_STATS : TournamentPowerMode.MATCH_PLAYER;
        m_232761_();
    }

    private void toggleArena() {
        this.arena = this.arena.next();
        m_232761_();
    }

    private void togglePowerUps() {
        this.powerUpsEnabled = !this.powerUpsEnabled;
        m_232761_();
    }

    private String powerButtonLabel() {
        return switch (this.powerMode) {
            case CORRECT_STATS -> "Correct";
            case MATCH_PLAYER -> "Match N";
            case MATCH_EASY -> "Match E";
            case MATCH_HARD -> "Match H";
            case MATCH_EXTREME -> "Match EX";
            case BASE_MOD -> "Base Mod";
            default -> this.powerMode.title();
        };
    }

    /**
     * Checks that each chosen index is in range and unlocked before sending anything. It stops
     * without a message on a bad index, and with the requirement message on a locked fighter.
     * After a send it makes the same call as the cancel button.
     */
    private void start() {
        if (this.firstSelected < 0 || this.firstSelected >= this.fighters.size()) return;
        SparringRoster.Fighter first = this.fighters.get(this.firstSelected);
        if (isLocked(first)) {
            showLockedMessage(first);
            return;
        }
        if (this.spectate) {
            if (this.secondSelected < 0 || this.secondSelected >= this.fighters.size()) return;
            SparringRoster.Fighter second = this.fighters.get(this.secondSelected);
            if (isLocked(second)) {
                showLockedMessage(second);
                return;
            }
            SparringNetwork.spectate(this.sourceEntityId, this.masterId, first.id(), second.id(),
                    this.tournament, this.powerMode, this.arena, this.powerUpsEnabled);
        } else {
            SparringNetwork.start(this.sourceEntityId, this.masterId, first.id(), this.tournament,
                    this.powerMode, this.arena, this.powerUpsEnabled);
        }
        m_7379_();
    }

    private void createPreviews() {
        this.firstPreview = createPreview(this.firstSelected);
        this.secondPreview = this.spectate ? createPreview(this.secondSelected) : null;
    }

    /**
     * Returns null when there is no client or level, when the index is out of range, when the type
     * is missing from the registry, or when the created entity is not living. renderPreview draws
     * nothing for null.
     */
    private LivingEntity createPreview(int index) {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || this.fighters.isEmpty()
                || index < 0 || index >= this.fighters.size()) {
            return null;
        }
        SparringRoster.Fighter fighter = this.fighters.get(index);
        var type = ForgeRegistries.ENTITY_TYPES.getValue(fighter.entityType());
        var entity = type == null ? null : type.m_20615_(this.f_96541_.f_91073_);
        if (entity instanceof SparringMasterEntity special) {
            // Sparring masters share one entity type, so the roster's style is applied to make the
            // preview match the fighter.
            special.setStyle(fighter.style());
        }
        if (entity instanceof LivingEntity living) {
            if (isLocked(fighter)) living.m_20049_(LOCKED_PREVIEW_TAG);
            // Uses displayName, so a locked fighter's preview carries the name "???" rather than
            // its real name.
            living.m_6593_(Component.m_237113_(displayName(fighter)));
            return living;
        }
        return null;
    }

    @Override
    protected void renderPanel(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int left = 0;
        int top = 0;
        g.m_280163_(MENU, left, top, 0.0F, 0.0F, PANEL_WIDTH, PANEL_HEIGHT, 512, 512);
        g.m_280653_(this.f_96547_, this.f_96539_, left + 172, top + 12, 0xFFFFD45C);

        if (this.fighters.isEmpty() || this.firstSelected < 0 || this.firstSelected >= this.fighters.size()) {
            g.m_280137_(this.f_96547_, "No sparring opponents are configured.", left + 172,
                    top + 120, 0xFFFF6666);
        } else {
            SparringRoster.Fighter first = this.fighters.get(this.firstSelected);
            // In watch mode, while fighter B is being picked, the header, BP, AI and reward lines
            // describe B rather than A.
            SparringRoster.Fighter focused = this.spectate && this.selectingSecond
                    ? this.fighters.get(this.secondSelected) : first;
            boolean focusedLocked = isLocked(focused);
            g.m_280137_(this.f_96547_, displayName(focused), left + 172, top + 30,
                    focusedLocked ? 0xFFA0A0A0 : 0xFFFFD45C);

            // Battle power is scaled by the power mode, rounded, kept at 1 or more, and grouped in
            // US style. For example, 12000 × 1.5 gives "BP 18,000", and a result that rounds to 0
            // shows "BP 1".
            String bp = focusedLocked ? "BP: ???"
                    : this.powerMode.matchesPlayer() ? "BP: matches party"
                    : this.powerMode.keepsBaseModStats() ? "BP: base DMZ"
                    : "BP " + NumberFormat.getIntegerInstance(Locale.US).format(
                    Math.max(1L, Math.round(focused.battlePower() * this.powerMode.scale())));
            g.m_280488_(this.f_96547_, bp, left + 17, top + 53, 0xFFFF6666);
            g.m_280137_(this.f_96547_, "AI: " + (focusedLocked ? "???" : focused.difficulty()),
                    left + 172, top + 53,
                    focusedLocked ? 0xFFA0A0A0 : difficultyColor(focused.difficulty()));

            String reward = focusedLocked ? "Reward: ???"
                    : this.spectate ? "AI vs AI"
                    : this.powerMode.rewardsTrainingPoints()
                    ? TournamentRewardPolicy.reward(focused, this.powerMode, this.powerUpsEnabled)
                    + " TP reward" : "No TP (custom rules)";
            // Right-aligned so the text ends 17 pixels from the panel's right edge, matching the
            // BP line's 17-pixel left inset.
            g.m_280488_(this.f_96547_, reward, left + PANEL_WIDTH - 17 - this.f_96547_.m_92895_(reward), top + 53,
                    focusedLocked ? 0xFFA0A0A0 : this.spectate ? 0xFF65D9FF : 0xFF69F58A);

            g.m_280137_(this.f_96547_, "Fighters", left + 85, top + 101, 0xFFFFD45C);
            if (this.spectate) {
                renderSpectateSummary(g, left, top, first);
            } else {
                g.m_280137_(this.f_96547_, "Preview", left + 259, top + 119, 0xFFFFD45C);
                renderPreviewClipped(g, left + 259, top + 220, 41, this.firstPreview,
                        isLocked(first), left + 177, top + 132, left + 340, top + 225);
            }
            if (focusedLocked) {
                g.m_280137_(this.f_96547_, focused.tournamentGate().requirement(),
                        left + 259, top + 215, 0xFFFFA34D);
            }
        }
        // Page count is the roster size divided by 7, rounded up, with a minimum of 1. For
        // example, 16 fighters give 3 pages, and an empty roster shows "Page 1 / 1".
        g.m_280488_(this.f_96547_, "Page " + (this.page + 1) + " / "
                + Math.max(1, (this.fighters.size() + PAGE_SIZE - 1) / PAGE_SIZE),
                left + 48, top + 240, 0xFFDDFFDD);
    }

    /**
     * Draws both previews side by side in one clip box. It also prints the shortened A and B names
     * and the current power and power-up settings.
     */
    private void renderSpectateSummary(GuiGraphics g, int left, int top, SparringRoster.Fighter first) {
        SparringRoster.Fighter second = this.fighters.get(this.secondSelected);
        renderPreviewClipped(g, left + 224, top + 216, 29, this.firstPreview,
                isLocked(first), left + 177, top + 140, left + 340, top + 225);
        renderPreviewClipped(g, left + 297, top + 216, 29, this.secondPreview,
                isLocked(second), left + 177, top + 140, left + 340, top + 225);
        g.m_280137_(this.f_96547_, shorten("A: " + displayName(first), 24), left + 259,
                top + 130, isLocked(first) ? 0xFFA0A0A0 : 0xFFFFD45C);
        g.m_280137_(this.f_96547_, shorten("B: " + displayName(second), 24), left + 259,
                top + 145, isLocked(second) ? 0xFFA0A0A0 : 0xFFFFD45C);
        g.m_280137_(this.f_96547_, this.powerMode.title(), left + 259, top + 162,
                this.powerMode == TournamentPowerMode.CORRECT_STATS ? 0xFF69F58A : 0xFFDDFFDD);
        g.m_280137_(this.f_96547_, this.powerUpsEnabled ? "Power-Ups ON" : "Power-Ups OFF",
                left + 259, top + 175, this.powerUpsEnabled ? 0xFFFFD45C : 0xFFA0A0A0);
    }

    private void renderPreviewClipped(GuiGraphics g, int x, int y, int scale, LivingEntity entity,
                                       boolean locked, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        UiCanvas c = canvas();
        // Converts the panel-local clip box to screen space with the canvas origin and scale. The
        // start edges are truncated and the far edges rounded up, so rounding never trims the box.
        // For example, origin 10, scale 1.5 and clipRight 340 give 520.
        g.m_280588_((int) (c.x() + clipLeft * c.scale()), (int) (c.y() + clipTop * c.scale()),
                (int) Math.ceil(c.x() + clipRight * c.scale()),
                (int) Math.ceil(c.y() + clipBottom * c.scale()));
        try {
            // A null entity keeps the base scale. Otherwise PreviewScalePolicy.fit adjusts the
            // scale using the entity's width and height.
            int fittedScale = entity == null ? scale
                    : PreviewScalePolicy.fit(scale, entity.m_20205_(), entity.m_20206_());
            renderPreview(g, x, y, fittedScale, entity, locked);
        } finally {
            g.m_280618_();
        }
    }

    /**
     * Longer text is cut to maximum − 3 characters plus "...", so the result is exactly maximum
     * long. With 24, a 30-character name becomes 21 characters plus "...". A maximum below 3 would
     * make the substring call throw.
     */
    private static String shorten(String text, int maximum) {
        return text.length() <= maximum ? text : text.substring(0, maximum - 3) + "...";
    }

    private static int difficultyColor(String difficulty) {
        // Matching ignores case, and "hard" and "extreme" share one color. Any unrecognized
        // difficulty text falls through to the default color.
        return switch (difficulty.toLowerCase(Locale.ROOT)) {
            case "easy" -> 0xFF65E86C;
            case "normal" -> 0xFFFFFF66;
            case "hard", "extreme" -> 0xFFFF9D3D;
            default -> 0xFFFF5555;
        };
    }

    private static void renderPreview(GuiGraphics g, int x, int y, int scale, LivingEntity entity,
                                      boolean locked) {
        if (entity == null) return;
        // Spins the model one degree every 35 ms, so a full turn takes 12.6 seconds. Every copy of
        // the preview shares the same angle because it comes from the wall clock.
        float yaw = (System.currentTimeMillis() / 35L) % 360L;
        // The same yaw is written into each of the entity's rotation fields, so the whole model
        // faces one direction.
        entity.f_20883_ = entity.f_20884_ = yaw;
        entity.m_146922_(yaw);
        entity.f_19859_ = entity.f_20885_ = entity.f_20886_ = yaw;
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(0.0D, 0.0D, 150.0D);
        // Locked fighters are drawn with a near-black shader color, which leaves only a
        // silhouette.
        if (locked) {
            g.m_280262_();
            RenderSystem.setShaderColor(0.015f, 0.015f, 0.015f, 1.0f);
        }
        try {
            InventoryScreen.m_280432_(g, x, y, scale, pose, camera, entity);
        } finally {
            // Resets the color to white in finally, so later draws are never tinted, even if the
            // entity render throws.
            if (locked) {
                g.m_280262_();
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            }
        }
        g.m_280168_().m_85849_();
    }

    private boolean isLocked(SparringRoster.Fighter fighter) {
        // Only tournament fighters can be locked. Regular sparring rosters are always shown in
        // full.
        return this.tournament
                && !TournamentStoryProgress.isUnlocked(fighter, this.tournamentStoryMask);
    }

    private String displayName(SparringRoster.Fighter fighter) {
        return isLocked(fighter) ? "???" : fighter.name();
    }

    private void showLockedMessage(SparringRoster.Fighter fighter) {
        // Does nothing when there is no client or local player to send the message to.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        this.f_96541_.f_91074_.m_5661_(
                Component.m_237113_(fighter.tournamentGate().requirement()
                        + " to reveal this fighter.").m_130940_(ChatFormatting.GOLD), true);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
