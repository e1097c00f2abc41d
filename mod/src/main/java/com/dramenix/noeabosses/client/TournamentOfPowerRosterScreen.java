/*
 * Lets the player pick up to twenty Tournament of Power competitors from the fighters the server
 * advertised and the story has unlocked, then sends the roster to start a match. Selections live
 * in either one free-for-all set or a list of team sets, and a mode toggle moves fighters between
 * the two. The catalog shows a five-column grid of fighter families; clicking a family lays its
 * variants out as a branching tree over the grid. All geometry is written in design units and
 * mapped to pixels through a Layout built from the current screen size. Each state change updates
 * these fields and then calls m_232761_, and widget setup rebuilds the buttons from them.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.SparringNetwork;
import com.dramenix.noeabosses.SparringRoster;
import com.dramenix.noeabosses.TournamentOfPowerTeams;
import com.dramenix.noeabosses.TournamentStoryProgress;
import com.dramenix.noeabosses.entity.SparringMasterEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * Tournament of Power roster selection screen, drawn on a scaled 960x486 design canvas
 * with the action buttons placed below it.
 */
public final class TournamentOfPowerRosterScreen extends Screen {
    /**
     * Coordinates throughout are design units that layout() scales to pixels; the vertical design
     * extent used for scaling is the literal 486, and 64 extra pixels below it hold the action
     * buttons.
     */
    private static final int DESIGN_WIDTH = 960;
    private static final int DESIGN_HEIGHT = 540;
    /**
     * The family grid shows 5 columns by 6 rows, so one page holds 30 family cards and scrolling
     * moves by whole rows of 5.
     */
    private static final int FAMILY_COLUMNS = 5;
    private static final int FAMILY_VISIBLE_ROWS = 6;
    /**
     * The variant tree takes a slice of 5 x 2 = 10 variants at a time, starting at
     * variantScrollRow * 5.
     */
    private static final int VARIANT_COLUMNS = 5;
    private static final int VARIANT_VISIBLE_ROWS = 2;
    /**
     * Four team cards fit in a 2 x 2 block. The roster strip holds 5 slots in team mode and 13 in
     * free-for-all, each slot 40 design units wide, so 13 slots span the 520-unit free-for-all
     * scroll region.
     */
    private static final int TEAM_WINDOW = 4;
    private static final int TEAM_ROSTER_WINDOW = 5;
    private static final int FREE_FOR_ALL_ROSTER_WINDOW = 13;
    /**
     * MAX_FIGHTERS covers reserved party players plus selected NPCs together; the "n / 20" counter
     * and the status text use the same 20.
     */
    private static final int MAX_FIGHTERS = 20;
    private static final int MAX_TEAMS = 20;
    private static final int TEAM_COUNT_X = 758;
    private static final int FREE_FOR_ALL_COUNT_X = 780;
    private static final int PREVIEW_BASE_Y = 368;

    /**
     * Static, so it persists across screen instances: each constructor takes the stage at this
     * index and advances it modulo the stage count, giving a different backdrop on each opening.
     */
    private static int nextStageIndex;

    private final int sourceEntityId;
    private final int reservedPlayerCompetitors;
    /**
     * Slots left for NPC picks after reserved players; toggle, fillToMaximum and canStart all
     * compare totalSelected() against it.
     */
    private final int selectionLimit;
    /**
     * Advertised, unlocked fighters in introduction order. Lookups by id (fighter()) search only
     * this list, so an id outside it resolves to null.
     */
    private final List<SparringRoster.Fighter> fighters;
    private final List<TournamentFighterCatalog.Family> families;
    private final TournamentSelectorSprites.StageSprite stage;
    /**
     * Free-for-all picks; insertion order drives the roster strip order, the selection badges and
     * the order sent by start().
     */
    private final Set<String> freeForAll = new LinkedHashSet<>();
    /**
     * Team picks, at least two teams once any have been removed and at most MAX_TEAMS; each
     * fighter id sits in at most one team because toggle removes it from all teams before adding.
     */
    private final List<TeamSelection> teams = new ArrayList<>();
    private final List<TournamentFighterButton> familyButtons = new ArrayList<>();
    private final List<TournamentFighterButton> variantButtons = new ArrayList<>();
    private boolean teamMode;
    private boolean randomizeBattlePower;
    /**
     * Index into teams whose fighters the roster strip shows and which toggle adds to.
     */
    private int activeTeam;
    /**
     * Index of the first team shown in the 4-card window; kept between 0 and teams.size() - 4.
     */
    private int teamOffset;
    private int familyScrollRow;
    private int variantScrollRow;
    /**
     * Index of the first roster entry drawn in the strip; clampOffsets keeps it within the visible
     * roster.
     */
    private int rosterOffset;
    /**
     * Blank means the family grid is shown; otherwise it holds the id of the family whose variant
     * tree is open.
     */
    private String selectedFamilyId = "";
    private String previewFighterId = "";
    /**
     * Id the current preview entity was built for; ensureRenderedPreview compares against it so
     * the entity is recreated only when the shown id changes.
     */
    private String renderedPreviewFighterId = "";
    private LivingEntity preview;
    /**
     * Replaced with a new edit box on each widget rebuild in team mode, positioned over the active
     * team's card.
     */
    private EditBox teamName;

    private TournamentOfPowerRosterScreen(
        int sourceEntityId,
        int storyMask,
        int playerCompetitors,
        List<String> advertisedFighterIds
    ) {
        super(Component.m_237113_("Tournament of Power"));
        this.sourceEntityId = sourceEntityId;
        // Clamps the party count to 0..20, for example 3 gives reserved 3 and selectionLimit 17,
        // 25 gives 20 and limit 0, and -2 gives 0 and limit 20.
        this.reservedPlayerCompetitors = Math.max(0, Math.min(MAX_FIGHTERS, playerCompetitors));
        this.selectionLimit = Math.max(0, MAX_FIGHTERS - this.reservedPlayerCompetitors);

        // A null id list is treated as empty, which leaves no fighters and makes renderStatus
        // report that none were advertised.
        final Set<String> advertised = new LinkedHashSet<>(
            advertisedFighterIds == null ? List.of() : advertisedFighterIds
        );
        // A fighter must both be advertised by the server and be unlocked for the given story mask
        // to appear; the tournament roster is then reordered by introduction.
        this.fighters = TournamentFighterCatalog.sortByIntroduction(
            SparringRoster.forMaster("tournament")
                .stream()
                .filter(fighter -> advertised.contains(fighter.id()))
                .filter(fighter -> TournamentStoryProgress.isUnlocked(fighter, storyMask))
                .toList()
        );
        this.families = TournamentFighterCatalog.families(this.fighters);
        // The stage is picked once per screen, so rebuilding widgets or resizing keeps the same
        // backdrop.
        this.stage = TournamentSelectorSprites.stage(nextStageIndex);
        nextStageIndex = Math.floorMod(
            nextStageIndex + 1,
            TournamentSelectorSprites.stageCount()
        );

        // Four default teams so the 2 x 2 team window starts full; addTeam appends more up to
        // MAX_TEAMS.
        this.teams.add(new TeamSelection("Team 1"));
        this.teams.add(new TeamSelection("Team 2"));
        this.teams.add(new TeamSelection("Team 3"));
        this.teams.add(new TeamSelection("Team 4"));
    }

    public static void open(
        final int sourceEntityId,
        final int storyMask,
        final int playerCompetitors,
        final List<String> advertisedFighterIds
    ) {
        // Builds a fresh screen, so every opening starts with an empty selection in free-for-all
        // mode, and passes it to m_91152_.
        Minecraft.m_91087_().m_91152_(
            new TournamentOfPowerRosterScreen(
                sourceEntityId,
                storyMask,
                playerCompetitors,
                advertisedFighterIds
            )
        );
    }

    public static void open(final int sourceEntityId, final int storyMask) {
        // Advertises every unlocked tournament fighter locally, with no reserved party players, so
        // the full 20 slots are selectable.
        final List<String> local = SparringRoster
            .forMaster("tournament")
            .stream()
            .filter(fighter -> TournamentStoryProgress.isUnlocked(fighter, storyMask))
            .map(SparringRoster.Fighter::id)
            .toList();
        open(sourceEntityId, storyMask, 0, local);
    }

    /**
     * Rebuilds all widgets from the current fields: the button lists are emptied first because
     * hoveredFighter and the click handler search them, and either the family grid or the variant
     * tree is added depending on whether a family is open.
     */
    @Override
    protected void m_7856_() {
        m_169413_();
        familyButtons.clear();
        variantButtons.clear();
        final Layout layout = layout();

        // Team widgets (name box and window arrows) exist only in team mode.
        if (teamMode) addTeamWidgets(layout);
        if (selectedFamilyId.isBlank()) addFamilyWidgets(layout);
        else addVariantWidgets(layout);
        // Action buttons come last and read canStart() at build time, which is why state changes
        // call m_232761_ to refresh the start button.
        addActionWidgets(layout);
        // Offsets are clamped after widgets are placed, then the preview is brought in line with
        // previewFighterId.
        clampOffsets();
        ensurePreview();
    }

    private void addTeamWidgets(final Layout layout) {
        // Slot of the active team inside the 4-card window, clamped to 0..3; slots fill left to
        // right, top to bottom, so slot 3 puts the box at design (575, 97), inset 5 units from the
        // card at (570, 92).
        final int activeSlot = Math.max(0, Math.min(TEAM_WINDOW - 1, activeTeam - teamOffset));
        final int nameX = layout.x(435 + activeSlot % 2 * 140);
        final int nameY = layout.y(65 + activeSlot / 2 * 32);
        final int nameW = Math.max(48, layout.size(127.0F));
        final int nameH = Math.max(14, layout.size(18.0F));
        teamName = new EditBox(
            this.f_96547_,
            nameX,
            nameY,
            nameW,
            nameH,
            Component.m_237113_("Team name")
        );
        // Team names are capped at 16 characters; the box is drawn without its own border, with
        // dark text over the team card.
        teamName.m_94199_(16);
        teamName.m_94144_(teams.get(activeTeam).name);
        teamName.m_94182_(false);
        teamName.m_94202_(0xFF101010);
        teamName.m_94205_(0xFF101010);
        // The responder reads activeTeam when the text changes, writing each keystroke straight
        // into that team's name.
        teamName.m_94151_(value -> teams.get(activeTeam).name = value);
        m_142416_(teamName);

        // The left arrow appears only when earlier teams are scrolled out of view, and the right
        // arrow only when teams exist past the fourth visible card.
        if (teamOffset > 0) {
            m_142416_(new DmzTextButton(
                layout.x(414.0F),
                layout.y(92.0F),
                Math.max(12, layout.size(14.0F)),
                Math.max(10, layout.size(18.0F)),
                Component.m_237113_("<"),
                () -> moveTeamWindow(-1)
            ));
        }
        if (teamOffset + TEAM_WINDOW < teams.size()) {
            m_142416_(new DmzTextButton(
                layout.x(710.0F),
                layout.y(92.0F),
                Math.max(12, layout.size(14.0F)),
                Math.max(10, layout.size(18.0F)),
                Component.m_237113_(">"),
                () -> moveTeamWindow(1)
            ));
        }
    }

    private void addFamilyWidgets(final Layout layout) {
        // Draws one page of families: with familyScrollRow 2, indices 10..39 are shown, and index
        // 17 is local 7, so column 2 and row 1 give design (326, 197).
        final int first = familyScrollRow * FAMILY_COLUMNS;
        final int last = Math.min(
            families.size(),
            first + FAMILY_COLUMNS * FAMILY_VISIBLE_ROWS
        );
        for (int index = first; index < last; index++) {
            final TournamentFighterCatalog.Family family = families.get(index);
            final TournamentFighterCatalog.Entry entry =
                TournamentFighterCatalog.entryFor(family.root());
            final int local = index - first;
            final int x = layout.x(246 + local % FAMILY_COLUMNS * 40);
            final int y = layout.y(147 + local / FAMILY_COLUMNS * 50);
            // Where variant buttons pass selectedTeam and selectionNumber, family cards pass
            // constant -1 suppliers, and clicking one opens the family via selectFamily instead of
            // toggling a fighter.
            final TournamentFighterButton button = new TournamentFighterButton(
                x,
                y,
                Math.max(8, layout.size(36.0F)),
                Math.max(11, layout.size(47.0F)),
                Component.m_237113_(family.label()),
                entry,
                () -> selectFamily(family.id()),
                () -> -1,
                () -> -1,
                false,
                false
            );
            familyButtons.add(button);
            m_142416_(button);
        }
    }

    private void addVariantWidgets(final Layout layout) {
        // Positions come from variantPlacements(), the same calculation renderVariantConnectors
        // uses, so the connector lines meet these buttons.
        for (VariantPlacement placement : variantPlacements()) {
            final SparringRoster.Fighter fighter = placement.fighter();
            final TournamentFighterCatalog.Entry entry = placement.entry();
            final TournamentFighterButton button = new TournamentFighterButton(
                layout.x(placement.x()),
                layout.y(placement.y()),
                Math.max(8, layout.size(36.0F)),
                Math.max(11, layout.size(47.0F)),
                Component.m_237113_(entry.variantLabel()),
                entry,
                () -> toggle(fighter),
                () -> selectedTeam(fighter.id()),
                () -> selectionNumber(fighter.id()),
                true,
                false
            );
            variantButtons.add(button);
            m_142416_(button);
        }
    }

    private void addActionWidgets(final Layout layout) {
        // Start width is 300 design units scaled, clamped to 220..300 pixels and then to the
        // screen width minus 20; at scale 0.5 that gives 220, so the lower pair is (220 - 4) / 2 =
        // 108 wide each and the top row (220 - 8) / 3 = 70 wide each.
        final int startW = Math.min(
            this.f_96543_ - 20,
            Math.max(220, Math.min(300, layout.size(300.0F)))
        );
        final int pairGap = 4;
        final int smallW = (startW - pairGap) / 2;
        final int pairLeft = this.f_96543_ / 2 - startW / 2;
        int smallH = 14;
        // Rows sit below the scaled 486-unit canvas: top row at +8, start at +25, bottom pair at
        // +46, ending at +60, which fits in the 64 pixels layout() reserves.
        int topY = layout.top + Math.round(486.0F * layout.scale) + 8;
        int startY = topY + 17;
        int bottomY = startY + 21;
        int startH = 18;
        final int topW = Math.max(34, (startW - pairGap * 2) / 3);
        // The top row and the start button are centered on design x 480, the middle of the canvas;
        // the bottom pair is centered on the screen width, which lands in the same place because
        // the canvas itself is centered.
        final int topLeft = layout.x(480.0F) - startW / 2;
        m_142416_(new DmzTextButton(topLeft, topY, topW, smallH, Component.m_237113_("Back"), this::back));
        m_142416_(new DmzTextButton(
            topLeft + topW + pairGap,
            topY,
            topW,
            smallH,
            Component.m_237113_("Clear"),
            this::clearSelection
        ));
        m_142416_(new DmzTextButton(
            topLeft + (topW + pairGap) * 2,
            topY,
            topW,
            smallH,
            Component.m_237113_(randomizeBattlePower ? "Random BP: ON" : "Randomize BP"),
            this::toggleRandomBattlePower
        ));
        final DmzTextButton start = new DmzTextButton(
            layout.x(480.0F) - startW / 2,
            startY,
            startW,
            startH,
            Component.m_237113_(
                teamMode ? "Start Team Battle" : "Start Free-for-all"
            ),
            this::start
        );
        // The start button's f_93623_ flag is set from canStart() when built, so it only changes
        // after a rebuild.
        start.f_93623_ = canStart();
        m_142416_(start);
        m_142416_(new DmzTextButton(pairLeft, bottomY, smallW, smallH, Component.m_237113_("Return"), this::leave));
        m_142416_(new DmzTextButton(
            pairLeft + smallW + pairGap,
            bottomY,
            smallW,
            smallH,
            Component.m_237113_("Remove"),
            this::removeLast
        ));
    }

    private void toggleRandomBattlePower() {
        randomizeBattlePower = !randomizeBattlePower;
        m_232761_();
    }

    /**
     * Switching modes carries selections across. Entering team mode keeps each team's fighters
     * that are still picked in free-for-all, then puts any remaining free-for-all pick on the
     * first team. Leaving rebuilds the free-for-all set from all teams in team order but leaves
     * the team sets intact, so switching back restores earlier team assignments for fighters still
     * picked.
     */
    private void setTeamMode(final boolean enabled) {
        if (teamMode == enabled) return;
        teamMode = enabled;
        rosterOffset = 0;
        if (enabled) {
            // teamMode is already true here, so selectedTeam searches the teams rather than
            // freeForAll.
            for (TeamSelection team : teams) team.fighters.retainAll(freeForAll);
            for (String fighterId : freeForAll) if (selectedTeam(fighterId) < 0) teams.get(0).fighters.add(fighterId);
        } else {
            freeForAll.clear();
            for (TeamSelection team : teams) freeForAll.addAll(team.fighters);
        }
        m_232761_();
    }

    /**
     * A family with a single fighter never opens a tree: the focus is cleared and that fighter is
     * toggled directly, and the early return skips the rebuild because toggle already calls
     * m_232761_.
     */
    private void selectFamily(final String familyId) {
        selectedFamilyId = familyId == null ? "" : familyId;
        variantScrollRow = 0;
        final TournamentFighterCatalog.Family family = selectedFamily();
        if (family != null && family.fighters().size() == 1) {
            selectedFamilyId = "";
            toggle(family.root());
            return;
        }
        // Opening a family previews its root fighter; an id matching no family clears the preview.
        setPreview(family == null ? "" : family.root().id());
        m_232761_();
    }

    private TournamentFighterCatalog.Family selectedFamily() {
        return families
            .stream()
            .filter(family -> family.id().equals(selectedFamilyId))
            .findFirst()
            .orElse(null);
    }

    /**
     * The requested index is clamped to an existing team, and the roster strip scrolls back to its
     * start because it now shows a different team.
     */
    private void selectTeam(final int index) {
        activeTeam = Math.max(0, Math.min(teams.size() - 1, index));
        rosterOffset = 0;
        m_232761_();
    }

    /**
     * New teams are named after their position, e.g. the fifth is "Team 5". The window offset
     * jumps to size - 4 so the new, now active, team is visible; with 5 teams the offset becomes
     * 1.
     */
    private void addTeam() {
        if (!teamMode || teams.size() >= MAX_TEAMS) return;
        teams.add(new TeamSelection("Team " + (teams.size() + 1)));
        activeTeam = teams.size() - 1;
        teamOffset = Math.max(0, teams.size() - TEAM_WINDOW);
        rosterOffset = 0;
        m_232761_();
    }

    /**
     * At least two teams must remain. The removed team's fighters join whichever team now has the
     * active index: removing index 1 of 5 hands them to the former index 2, while removing the
     * last team (index 4) hands them to index 3. The window offset is then clamped and shifted so
     * the active card is inside it.
     */
    private void removeActiveTeam() {
        if (!teamMode || teams.size() <= 2) return;
        final TeamSelection removed = teams.remove(activeTeam);
        activeTeam = Math.min(activeTeam, teams.size() - 1);
        teams.get(activeTeam).fighters.addAll(removed.fighters);
        teamOffset = Math.max(0, Math.min(teamOffset, teams.size() - TEAM_WINDOW));
        if (activeTeam < teamOffset) teamOffset = activeTeam;
        if (activeTeam >= teamOffset + TEAM_WINDOW) teamOffset = activeTeam - TEAM_WINDOW + 1;
        rosterOffset = 0;
        m_232761_();
    }

    /**
     * Moves the 4-card window by the given amount, clamped to 0..max(0, teams - 4); with 4 or
     * fewer teams it stays at 0.
     */
    private void moveTeamWindow(final int amount) {
        teamOffset = Math.max(
            0,
            Math.min(Math.max(0, teams.size() - TEAM_WINDOW), teamOffset + amount)
        );
        m_232761_();
    }

    /**
     * Toggling also makes the clicked fighter the preview, even when the limit blocks adding it.
     */
    private void toggle(final SparringRoster.Fighter fighter) {
        setPreview(fighter.id());
        if (!teamMode) {
            // Removal happens first; adding is tried only when the fighter was not already picked
            // and a slot is free.
            if (!freeForAll.remove(fighter.id()) && totalSelected() < selectionLimit) {
                freeForAll.add(fighter.id());
            }
        } else {
            // In team mode a click on a fighter already on the active team removes it; a fighter
            // on another team is moved here without the limit check because the total is
            // unchanged; an unpicked fighter is added only if a slot is free.
            final int oldTeam = selectedTeam(fighter.id());
            if (oldTeam == activeTeam) {
                teams.get(activeTeam).fighters.remove(fighter.id());
            } else if (oldTeam >= 0 || totalSelected() < selectionLimit) {
                for (TeamSelection team : teams) team.fighters.remove(fighter.id());
                teams.get(activeTeam).fighters.add(fighter.id());
            }
        }
        clampOffsets();
        m_232761_();
    }

    /**
     * Removes the id from every selection container regardless of mode, so the free-for-all set
     * and all team sets stay consistent.
     */
    private void removeFighter(final String fighterId) {
        if (fighterId == null || fighterId.isBlank()) return;
        freeForAll.remove(fighterId);
        for (TeamSelection team : teams) team.fighters.remove(fighterId);
        clampOffsets();
        m_232761_();
    }

    /**
     * Takes the last entry of what the roster strip shows, which in team mode is only the active
     * team, not the last pick overall.
     */
    private void removeLast() {
        final List<String> selected = visibleRoster();
        if (!selected.isEmpty()) removeFighter(selected.get(selected.size() - 1));
    }

    /**
     * In free-for-all the result is 0 for a picked fighter and -1 otherwise; in team mode it is
     * the team index or -1.
     */
    private int selectedTeam(final String fighterId) {
        if (!teamMode) return freeForAll.contains(fighterId) ? 0 : -1;
        for (int index = 0; index < teams.size(); index++) {
            if (teams.get(index).fighters.contains(fighterId)) return index;
        }
        return -1;
    }

    /**
     * Badge numbers are 1-based positions across all selections; in team mode numbering runs team
     * by team, so with two fighters on team 1 the first fighter of team 2 is number 3.
     */
    private int selectionNumber(final String fighterId) {
        final List<String> selected = allSelected();
        final int index = selected.indexOf(fighterId);
        return index < 0 ? -1 : index + 1;
    }

    /**
     * Copies preserve the insertion order of the sets, which selectionNumber relies on.
     */
    private List<String> allSelected() {
        if (!teamMode) return List.copyOf(freeForAll);
        final List<String> selected = new ArrayList<>();
        for (TeamSelection team : teams) selected.addAll(team.fighters);
        return selected;
    }

    private List<String> visibleRoster() {
        return teamMode
            ? List.copyOf(teams.get(activeTeam).fighters)
            : List.copyOf(freeForAll);
    }

    private int rosterWindow() {
        return teamMode ? TEAM_ROSTER_WINDOW : FREE_FOR_ALL_ROSTER_WINDOW;
    }

    /**
     * Counts NPC picks only; totalCompetitors adds the reserved party players on top.
     */
    private int totalSelected() {
        return teamMode
            ? teams.stream().mapToInt(team -> team.fighters.size()).sum()
            : freeForAll.size();
    }

    private int totalCompetitors() {
        return totalSelected() + reservedPlayerCompetitors;
    }

    /**
     * Walks fighters in introduction order, skipping those already picked and stopping once the
     * selection limit is reached; in team mode the new picks all go to the active team.
     */
    private void fillToMaximum() {
        for (SparringRoster.Fighter fighter : fighters) {
            if (totalSelected() >= selectionLimit) break;
            if (selectedTeam(fighter.id()) >= 0) continue;
            if (teamMode) teams.get(activeTeam).fighters.add(fighter.id());
            else freeForAll.add(fighter.id());
        }
        m_232761_();
    }

    /**
     * Empties every team but keeps the teams themselves and their names.
     */
    private void clearSelection() {
        freeForAll.clear();
        for (TeamSelection team : teams) team.fighters.clear();
        rosterOffset = 0;
        m_232761_();
    }

    /**
     * Needs at least two competitors in total, counting reserved players, and no more picks than
     * the limit. In team mode at least two distinct teams must be occupied, with reserved players
     * counted as team index 0: one player plus fighters only on the first team gives {0} and
     * fails, while fighters on the second team give {0, 1} and pass.
     */
    private boolean canStart() {
        if (totalCompetitors() < 2 || totalSelected() > selectionLimit) return false;
        if (!teamMode) return true;
        final Set<Integer> populated = new LinkedHashSet<>();
        if (reservedPlayerCompetitors > 0) populated.add(0);
        for (int index = 0; index < teams.size(); index++) {
            if (!teams.get(index).fighters.isEmpty()) populated.add(index);
        }
        return populated.size() >= 2;
    }

    /**
     * Re-checks canStart because the button's flag is only updated on rebuilds. Team entries are
     * encoded with their team index and sanitized name in team order, free-for-all entries are
     * plain ids, and either form is wrapped by randomize when Random BP is on.
     */
    private void start() {
        if (!canStart()) return;
        final List<String> roster = new ArrayList<>();
        if (teamMode) {
            for (int team = 0; team < teams.size(); team++) {
                final TeamSelection selection = teams.get(team);
                final String name = TournamentOfPowerTeams.sanitizeTeamName(selection.name, team);
                for (String fighterId : selection.fighters) {
                    final String encoded = TournamentOfPowerTeams.encode(team, name, fighterId);
                    roster.add(randomizeBattlePower
                        ? TournamentOfPowerTeams.randomize(encoded)
                        : encoded);
                }
            }
        } else {
            for (String fighterId : freeForAll) {
                roster.add(randomizeBattlePower
                    ? TournamentOfPowerTeams.randomize(fighterId)
                    : fighterId);
            }
        }
        SparringNetwork.startTournamentOfPower(sourceEntityId, roster);
        m_7379_();
    }

    /**
     * With a family open, Back only closes the variant tree; otherwise it calls m_7379_.
     */
    private void back() {
        if (!selectedFamilyId.isBlank()) closeFamilyFocus();
        else m_7379_();
    }

    private void closeFamilyFocus() {
        selectedFamilyId = "";
        variantScrollRow = 0;
        setPreview("");
        m_232761_();
    }

    /**
     * Notifies the server through SparringNetwork before calling m_7379_, unlike Back which sends
     * nothing.
     */
    private void leave() {
        SparringNetwork.leaveTournamentOfPower();
        m_7379_();
    }

    /**
     * Click handling runs in a fixed order: closing an open family first, then regular widgets,
     * then the painted hit regions that have no widget (mode toggle, add/remove team, team cards
     * and roster strip). Each handled branch returns true so later regions do not also react.
     */
    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // While a family is open, any click that misses every variant button closes the tree and
        // is consumed, so that click reaches no other widget, including the action buttons.
        if (!selectedFamilyId.isBlank()
            && variantButtons.stream().noneMatch(widget -> widget.m_5953_(mouseX, mouseY))) {
            closeFamilyFocus();
            return true;
        }
        if (super.m_6375_(mouseX, mouseY, button)) return true;

        final Layout layout = layout();
        // The mode toggle's hit box matches the change-mode icon drawn at (563, 137).
        if (layout.contains(mouseX, mouseY, 563.0F, 137.0F, 20.0F, 20.0F)) {
            setTeamMode(!teamMode);
            return true;
        }
        // The add region is 162 units wide so it covers both the 138-unit label card and the plus
        // icon drawn at x 375.
        if (teamMode
            && layout.contains(mouseX, mouseY, 231.0F, 24.0F, 162.0F, 28.0F)) {
            addTeam();
            return true;
        }
        if (teamMode
            && layout.contains(mouseX, mouseY, 400.0F, 24.0F, 138.0F, 28.0F)) {
            removeActiveTeam();
            return true;
        }
        if (teamMode) {
            // Mirrors renderTeamCards' 2 x 2 geometry so a click on a card selects the team drawn
            // there; window slots past the last team are skipped.
            for (int teamSlot = 0; teamSlot < TEAM_WINDOW; teamSlot++) {
                final int index = teamOffset + teamSlot;
                if (index >= teams.size()) break;
                final int column = teamSlot % 2;
                final int row = teamSlot / 2;
                if (layout.contains(
                    mouseX,
                    mouseY,
                    430 + column * 140,
                    60 + row * 32,
                    136.0F,
                    27.0F
                )) {
                    selectTeam(index);
                    return true;
                }
            }
        }
        final int rosterWindow = rosterWindow();
        if (layout.contains(
            mouseX,
            mouseY,
            207.0F,
            67.0F,
            rosterWindow * 40,
            47.0F
        )) {
            // Converts the pixel offset into a slot of 40 scaled units: at scale 1 a click 83
            // units right of x 207 gives slot 2, so entry rosterOffset + 2 is removed. Clicks on
            // empty slots are consumed without effect.
            final int slot = Math.max(
                0,
                Math.min(
                    rosterWindow - 1,
                    (int)((mouseX - layout.x(207.0F))
                        / Math.max(1, layout.size(40.0F)))
                )
            );
            final List<String> roster = visibleRoster();
            final int index = rosterOffset + slot;
            if (index < roster.size()) removeFighter(roster.get(index));
            return true;
        }
        return false;
    }

    /**
     * Scroll wheel handling for the roster strip and the catalog panel; other positions fall
     * through to the superclass.
     */
    @Override
    public boolean m_6050_(
        final double mouseX,
        final double mouseY,
        final double delta
    ) {
        final Layout layout = layout();
        // Positive delta (wheel up) scrolls back by one, negative scrolls forward by one.
        final int direction = delta > 0.0 ? -1 : 1;
        // The roster region is 205 units wide in team mode and 520 in free-for-all, matching the
        // 5- and 13-slot strips. It needs no rebuild because the strip is painted each frame from
        // rosterOffset.
        if (layout.contains(mouseX, mouseY, 207.0F, 60.0F, teamMode ? 205.0F : 520.0F, 60.0F)) {
            rosterOffset += direction;
            clampOffsets();
            return true;
        }
        // Catalog scrolling changes which families or variants get buttons, so the widgets are
        // rebuilt after clamping.
        if (layout.contains(mouseX, mouseY, 231.0F, 130.0F, 233.0F, 351.0F)) {
            if (selectedFamilyId.isBlank()) familyScrollRow += direction;
            else variantScrollRow += direction;
            clampOffsets();
            m_232761_();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Row counts use ceiling division; with 37 families there are 8 rows and the family scroll is
     * capped at 8 - 6 = 2, and with 23 families (5 rows) it stays at 0.
     */
    private void clampOffsets() {
        final int familyRows = (families.size() + FAMILY_COLUMNS - 1) / FAMILY_COLUMNS;
        familyScrollRow = Math.max(
            0,
            Math.min(Math.max(0, familyRows - FAMILY_VISIBLE_ROWS), familyScrollRow)
        );
        final TournamentFighterCatalog.Family family = selectedFamily();
        final int variants = family == null ? 0 : family.fighters().size();
        // With no family open the variant count is 0, so the variant scroll resets to 0; 12
        // variants give 3 rows and a cap of 1.
        final int variantRows = (variants + VARIANT_COLUMNS - 1) / VARIANT_COLUMNS;
        variantScrollRow = Math.max(
            0,
            Math.min(Math.max(0, variantRows - VARIANT_VISIBLE_ROWS), variantScrollRow)
        );
        // The roster offset is capped at roster size minus the window, so 20 free-for-all picks
        // allow offsets 0..7.
        rosterOffset = Math.max(
            0,
            Math.min(
                Math.max(0, visibleRoster().size() - rosterWindow()),
                rosterOffset
            )
        );
    }

    /**
     * Draws the frame: the hovered fighter overrides the selected preview, panels and the preview
     * are painted before the widgets so buttons sit on top, and the namebar text and status line
     * are drawn last over everything.
     */
    @Override
    public void m_88315_(
        final GuiGraphics graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick
    ) {
        this.m_280273_(graphics);
        final Layout layout = layout();
        // Hovering swaps the preview entity; because ensureRenderedPreview caches by id, an entity
        // is only created when the hovered id changes, not on every frame.
        final SparringRoster.Fighter hovered = hoveredFighter(mouseX, mouseY);
        ensureRenderedPreview(
            hovered == null ? previewFighterId : hovered.id()
        );

        renderRosterPanel(graphics, layout);
        renderTeamAndMode(graphics, layout);
        renderCatalogPanel(graphics, layout);
        renderPreview(graphics, layout);
        renderVariantConnectors(graphics, layout);
        // The superclass draws the added widgets over the panels painted above.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderNamebarText(graphics, layout, hovered);
        renderStatus(graphics, layout);
    }

    /**
     * Paints the selected roster strip for the current mode, filling slots past the roster's end
     * with add-slot art.
     */
    private void renderRosterPanel(final GuiGraphics graphics, final Layout layout) {
        final int rosterWindow = rosterWindow();
        // Free-for-all uses the long 529-unit bar with a scroll thumb; team mode uses the 223-unit
        // bar without one.
        final boolean longBar = !teamMode;
        TournamentSelectorSprites.blitScaled(
            graphics,
            longBar
                ? TournamentSelectorSprites.CHARACTER_PANEL_FFA
                : TournamentSelectorSprites.CHARACTER_PANEL_TEAM,
            layout.x(197.0F),
            layout.y(57.0F),
            layout.size(longBar ? 529.0F : 223.0F),
            layout.size(68.0F),
            longBar ? 1058 : 447,
            137
        );
        final List<String> roster = visibleRoster();
        for (int slot = 0; slot < rosterWindow; slot++) {
            final int x = layout.x(207 + slot * 40);
            final int y = layout.y(67.0F);
            final int w = Math.max(8, layout.size(36.0F));
            final int h = Math.max(11, layout.size(47.0F));
            final int index = rosterOffset + slot;
            if (index >= roster.size()) {
                TournamentSelectorSprites.blitScaled(
                    graphics,
                    TournamentSelectorSprites.CHARACTER_ADD_SLOT,
                    x,
                    y,
                    w,
                    h,
                    72,
                    93
                );
                continue;
            }
            final String fighterId = roster.get(index);
            final SparringRoster.Fighter fighter = fighter(fighterId);
            final TournamentFighterCatalog.Entry entry =
                fighter == null ? null : TournamentFighterCatalog.entryFor(fighter);
            // A slot shows the portrait only when the fighter's catalog icon is available; unknown
            // ids or missing art fall back to the missing-slot sprite.
            final boolean hasArt = entry != null
                && TournamentSelectorSprites.isAvailable(entry.icon());
            TournamentSelectorSprites.blitScaled(
                graphics,
                hasArt
                    ? TournamentSelectorSprites.UNSELECTED_SLOT
                    : TournamentSelectorSprites.CHARACTER_SLOT_MISSING,
                x,
                y,
                w,
                h,
                71,
                94
            );
            if (hasArt) {
                TournamentSelectorSprites.blitPortrait(graphics, entry.icon(), x, y, w, h);
            }
            final int number = selectionNumber(fighterId);
            // Badges are skipped when the slot is under 18 pixels either way. Size is min(18, w/2,
            // h/2): at scale 1 (36 x 47) that is 18, and at scale 0.5 (18 x 24) it is 9.
            if (number > 0 && w >= 18 && h >= 18) {
                final int badge = Math.min(18, Math.min(w / 2, h / 2));
                TournamentSelectorSprites.blitScaled(
                    graphics,
                    TournamentSelectorSprites.selectedBadge(number),
                    x,
                    y,
                    badge,
                    badge,
                    36,
                    35
                );
            }
        }

        if (longBar) {
            renderRosterScrollThumb(graphics, layout, roster.size());
        }
    }

    /**
     * Places the thumb along a 507-unit track, with x = 207 + 322 * offset / maxOffset in integer
     * math; 20 picks in the 13-slot window give maxOffset 7, and offset 3 puts the thumb at 207 +
     * 138 = 345.
     */
    private void renderRosterScrollThumb(
        final GuiGraphics graphics,
        final Layout layout,
        final int rosterSize
    ) {
        final int trackWidth = 507;
        final int thumbWidth = 185;
        final int maxOffset = Math.max(0, rosterSize - rosterWindow());
        // With nothing to scroll the thumb stays at the track start, which also avoids dividing by
        // zero.
        final int thumbX = 207 + (maxOffset == 0
            ? 0
            : ((trackWidth - thumbWidth)
                * Math.min(rosterOffset, maxOffset) / maxOffset));
        TournamentSelectorSprites.blitScaled(
            graphics,
            TournamentSelectorSprites.SLIDER_SIDE,
            layout.x(thumbX),
            layout.y(115.0F),
            layout.size(thumbWidth),
            layout.size(4.0F),
            1014,
            8
        );
    }

    /**
     * Draws up to four team cards for the window starting at teamOffset.
     */
    private void renderTeamCards(final GuiGraphics graphics, final Layout layout) {
        for (int slot = 0; slot < TEAM_WINDOW; slot++) {
            final int index = teamOffset + slot;
            if (index >= teams.size()) break;
            final int column = slot % 2;
            final int row = slot / 2;
            final int x = 430 + column * 140;
            final int y = 60 + row * 32;
            TournamentSelectorSprites.blitScaled(
                graphics,
                TournamentSelectorSprites.TEAM_BUTTON_BLANK,
                layout.x(x),
                layout.y(y),
                layout.size(139.0F),
                layout.size(31.0F),
                279,
                63
            );
            // The active card gets an orange fill inset 5 units, the same spot where
            // addTeamWidgets places the name edit box.
            if (activeTeam == index) {
                graphics.m_280509_(
                    layout.x(x + 5),
                    layout.y(y + 5),
                    layout.x(x + 134),
                    layout.y(y + 26),
                    0xE6F29A16
                );
            }
            // The active team's name is shown by the edit box, so text is drawn only for the other
            // cards; below scale 0.55 they show "T" plus the team number, otherwise the name cut
            // to 14 characters.
            if (activeTeam != index) {
                final String name = layout.scale < 0.55F
                    ? "T" + (index + 1)
                    : compact(teams.get(index).name, 14);
                drawScaledCentered(
                    graphics,
                    name,
                    layout.x(x + 69),
                    layout.y(y + 11),
                    0xFFFFFFFF,
                    Math.max(0.55F, layout.scale)
                );
            }
        }
    }

    /**
     * Draws the add/remove team controls and team cards in team mode, then the mode selector,
     * competitor count and timer label in both modes.
     */
    private void renderTeamAndMode(final GuiGraphics graphics, final Layout layout) {
        if (teamMode) {
            TournamentSelectorSprites.blitScaled(
                graphics,
                TournamentSelectorSprites.TEAM_BUTTON_BLANK,
                layout.x(231.0F),
                layout.y(24.0F),
                layout.size(138.0F),
                layout.size(28.0F),
                279,
                63
            );
            drawScaledCentered(
                graphics,
                "Add Team",
                layout.x(300.0F),
                layout.y(32.0F),
                0xFFFFFFFF,
                Math.max(0.6F, layout.scale)
            );
            TournamentSelectorSprites.blitScaled(
                graphics,
                TournamentSelectorSprites.PLUS,
                layout.x(375.0F),
                layout.y(27.0F),
                layout.size(22.0F),
                layout.size(22.0F),
                48,
                48
            );
            TournamentSelectorSprites.blitScaled(
                graphics,
                TournamentSelectorSprites.TEAM_BUTTON_BLANK,
                layout.x(400.0F),
                layout.y(24.0F),
                layout.size(138.0F),
                layout.size(28.0F),
                279,
                63
            );
            // The Remove Team label is grayed when only two teams remain, matching the guard in
            // removeActiveTeam.
            drawScaledCentered(
                graphics,
                "Remove Team",
                layout.x(469.0F),
                layout.y(32.0F),
                teams.size() > 2 ? 0xFFFFFFFF : 0xFF7C7C7C,
                Math.max(0.6F, layout.scale)
            );
            renderTeamCards(graphics, layout);
        }

        TournamentSelectorSprites.blitScaled(
            graphics,
            TournamentSelectorSprites.MODE_FFA,
            layout.x(468.0F),
            layout.y(131.0F),
            layout.size(253.0F),
            layout.size(29.0F),
            512,
            67
        );
        TournamentSelectorSprites.blitScaled(
            graphics,
            TournamentSelectorSprites.MODE_VALUE_BLANK,
            layout.x(596.0F),
            layout.y(131.0F),
            layout.size(126.0F),
            layout.size(29.0F),
            252,
            67
        );
        drawScaledCentered(
            graphics,
            teamMode ? "Team Battle" : "Free-for-all",
            layout.x(659.0F),
            layout.y(140.0F),
            0xFFFFFFFF,
            Math.max(0.6F, layout.scale)
        );
        TournamentSelectorSprites.blitScaled(
            graphics,
            TournamentSelectorSprites.CHANGE_MODE,
            layout.x(563.0F),
            layout.y(137.0F),
            layout.size(19.0F),
            layout.size(19.0F),
            37,
            37
        );

        // Shows reserved players plus picks over the fixed cap of 20, placed at a mode-dependent x
        // so it sits beside the strip of either width.
        final String count = totalCompetitors() + " / 20";
        final int countX = teamMode ? TEAM_COUNT_X : FREE_FOR_ALL_COUNT_X;
        drawScaledCentered(
            graphics,
            count,
            layout.x(countX),
            layout.y(83.0F),
            0xFFFFFFFF,
            Math.max(0.8F, layout.scale * 2.2F)
        );
        // The timer label is a fixed "10:00" string drawn under the count.
        drawScaledCentered(
            graphics,
            "10:00",
            layout.x(countX),
            layout.y(110.0F),
            0xFFFFD45C,
            Math.max(0.65F, layout.scale * 1.25F)
        );
    }

    /**
     * Paints the catalog backing, then either the empty family-row backdrops or the darkened
     * grayscale grid for an open family, then the vertical slider.
     */
    private void renderCatalogPanel(final GuiGraphics graphics, final Layout layout) {
        TournamentSelectorSprites.blitScaled(
            graphics,
            TournamentSelectorSprites.BACKING_PANEL,
            layout.x(231.0F),
            layout.y(130.0F),
            layout.size(233.0F),
            layout.size(351.0F),
            466,
            702
        );
        // Six row backdrops are painted regardless of how many families the page holds; the family
        // buttons are drawn over them.
        if (selectedFamilyId.isBlank()) {
            for (int row = 0; row < FAMILY_VISIBLE_ROWS; row++) {
                TournamentSelectorSprites.blitScaled(
                    graphics,
                    TournamentSelectorSprites.CHARACTER_ROW,
                    layout.x(246.0F),
                    layout.y(147 + row * 50),
                    layout.size(196.0F),
                    layout.size(47.0F),
                    391,
                    94
                );
            }
        } else {
            renderFocusedCatalogPanel(graphics, layout);
        }
        TournamentSelectorSprites.blitScaled(
            graphics,
            TournamentSelectorSprites.SLIDER_TALL,
            layout.x(458.0F),
            layout.y(143.0F),
            layout.size(4.0F),
            layout.size(326.0F),
            8,
            652
        );
        renderScrollThumb(graphics, layout);
    }

    private void renderFocusedCatalogPanel(final GuiGraphics graphics, final Layout layout) {
        // While a family is open, darken the catalog and show the families in grayscale.
        graphics.m_280509_(
            layout.x(244.0F),
            layout.y(145.0F),
            layout.x(444.0F),
            layout.y(447.0F),
            0xFF001A04
        );
        renderGrayscaleFamilies(graphics, layout);
    }

    /**
     * Uses the same page slice and positions as addFamilyWidgets, so the grayscale cards sit where
     * the family buttons were; no family buttons exist while a family is open. The art check uses
     * the grayscale texture, so missing grayscale art shows the missing-slot sprite.
     */
    private void renderGrayscaleFamilies(final GuiGraphics graphics, final Layout layout) {
        final int first = familyScrollRow * FAMILY_COLUMNS;
        final int last = Math.min(
            families.size(),
            first + FAMILY_COLUMNS * FAMILY_VISIBLE_ROWS
        );
        for (int index = first; index < last; index++) {
            final int local = index - first;
            final int x = 246 + local % FAMILY_COLUMNS * 40;
            final int y = 147 + local / FAMILY_COLUMNS * 50;
            final TournamentFighterCatalog.Entry entry =
                TournamentFighterCatalog.entryFor(families.get(index).root());
            final ResourceLocation grayscale =
                TournamentSelectorSprites.grayscale(entry.icon());
            final int cardX = layout.x(x);
            final int cardY = layout.y(y);
            final int cardW = Math.max(8, layout.size(36.0F));
            final int cardH = Math.max(11, layout.size(47.0F));
            final boolean hasArt = TournamentSelectorSprites.isAvailable(grayscale);
            TournamentSelectorSprites.blitScaled(
                graphics,
                hasArt
                    ? TournamentSelectorSprites.UNSELECTED_SLOT
                    : TournamentSelectorSprites.CHARACTER_SLOT_MISSING,
                cardX,
                cardY,
                cardW,
                cardH,
                71,
                94
            );
            if (hasArt) {
                TournamentSelectorSprites.blitPortrait(graphics, grayscale, cardX, cardY, cardW, cardH);
            }
        }
    }

    /**
     * Draws the family list thumb; it tracks familyScrollRow even while a family's variants are
     * open.
     */
    private void renderScrollThumb(final GuiGraphics graphics, final Layout layout) {
        // At least one row is assumed so an empty catalog does not divide by zero.
        final int totalRows = Math.max(
            1,
            (families.size() + FAMILY_COLUMNS - 1) / FAMILY_COLUMNS
        );
        final int visibleRows = FAMILY_VISIBLE_ROWS;
        final int offset = familyScrollRow;
        final int trackY = layout.y(146.0F);
        final int trackH = Math.max(8, layout.size(320.0F));
        // Thumb height is the visible fraction of the track, at least 8 pixels: at scale 1 with 8
        // rows, 320 * 6 / 8 = 240, and with offset 1 of a maximum 2 it sits (320 - 240) * 1 / 2 =
        // 40 pixels down.
        final int thumbH = Math.max(8, trackH * Math.min(visibleRows, totalRows) / totalRows);
        final int maxOffset = Math.max(0, totalRows - visibleRows);
        final int thumbY = trackY + (maxOffset == 0
            ? 0
            : (trackH - thumbH) * Math.min(offset, maxOffset) / maxOffset);
        graphics.m_280509_(
            layout.x(459.0F),
            thumbY,
            layout.x(461.0F),
            thumbY + thumbH,
            0xFF75F57C
        );
    }

    /**
     * The stage backdrop and namebar are drawn in every frame; only the entity itself depends on
     * having a preview.
     */
    private void renderPreview(final GuiGraphics graphics, final Layout layout) {
        TournamentSelectorSprites.blitScaled(
            graphics,
            stage.texture(),
            layout.x(473.0F),
            layout.y(175 + stage.designYOffset()),
            layout.size(220.0F),
            layout.size(181.0F),
            440,
            stage.sourceHeight()
        );
        TournamentSelectorSprites.blitScaled(
            graphics,
            TournamentSelectorSprites.NAMEBAR,
            layout.x(505.0F),
            layout.y(414.0F),
            layout.size(168.0F),
            layout.size(70.0F),
            336,
            139
        );
        // Below scale 0.42 the entity is skipped, leaving the backdrop and namebar.
        if (preview == null || layout.scale < 0.42F) return;

        renderPreviewShadow(graphics, layout);
        // Base entity scale is 72 units scaled, at least 18, then adjusted by PreviewScalePolicy
        // from two of the preview entity's dimensions.
        final int baseScale = Math.max(18, layout.size(72.0F));
        final int fitted = PreviewScalePolicy.fit(
            baseScale,
            preview.m_20205_(),
            preview.m_20206_()
        );
        // Slowly spin the preview: one degree every 35 ms.
        final float yaw = (System.currentTimeMillis() / 35L) % 360L;
        // The same yaw goes into each of these fields and through m_146922_ so they all agree; at
        // 35 000 ms the value is 1000 % 360 = 280 degrees.
        preview.f_20883_ = yaw;
        preview.f_20884_ = yaw;
        preview.m_146922_(yaw);
        preview.f_19859_ = yaw;
        preview.f_20885_ = yaw;
        preview.f_20886_ = yaw;
        // m_280588_ is paired with m_280618_ in the outer finally, and the pose push with its pop
        // in the inner finally, so both are undone even if drawing the entity throws.
        graphics.m_280588_(
            layout.x(468.0F),
            layout.y(164.0F),
            layout.x(704.0F),
            layout.y(413.0F)
        );
        try {
            graphics.m_280168_().m_85836_();
            try {
                // Draw the entity in front of the other screen elements.
                graphics.m_280168_().m_85837_(0.0, 0.0, 150.0);
                InventoryScreen.m_280432_(
                    graphics,
                    layout.x(583.0F),
                    layout.y(PREVIEW_BASE_Y),
                    fitted,
                    new Quaternionf().rotateZ((float)Math.PI),
                    new Quaternionf(),
                    preview
                );
            } finally {
                graphics.m_280168_().m_85849_();
            }
        } finally {
            graphics.m_280618_();
        }
    }

    /**
     * Seven bands, each band pixels tall, are stacked from design y 358 with half-widths swelling
     * to 52 units; at scale 1 the bands are 2 pixels tall and the widest spans 104 pixels.
     */
    private void renderPreviewShadow(final GuiGraphics graphics, final Layout layout) {
        final int center = layout.x(583.0F);
        final int y = layout.y(358.0F);
        // Stepped oval drop shadow under the preview entity.
        final int[] halfWidths = { 32, 43, 49, 52, 49, 43, 32 };
        final int band = Math.max(1, layout.size(2.0F));
        for (int row = 0; row < halfWidths.length; row++) {
            final int half = layout.size(halfWidths[row]);
            final int top = y + row * band;
            graphics.m_280509_(
                center - half,
                top,
                center + half,
                top + band,
                0x78000000
            );
        }
    }

    /**
     * Returns an empty list when no family is open or its card is scrolled off the current family
     * page, so the tree is only laid out from a visible card.
     */
    private List<VariantPlacement> variantPlacements() {
        final TournamentFighterCatalog.Family family = selectedFamily();
        if (family == null) return List.of();
        // The family's local index gives the anchor: the first variant in the slice sits exactly
        // on the family card.
        final int familyIndex = families.indexOf(family);
        final int localFamily = familyIndex - familyScrollRow * FAMILY_COLUMNS;
        if (localFamily < 0
            || localFamily >= FAMILY_COLUMNS * FAMILY_VISIBLE_ROWS) return List.of();

        // Variants are laid out from the family's card, following each entry's parent and branch.
        final int anchorX = 246 + localFamily % FAMILY_COLUMNS * 40;
        final int anchorY = 147 + localFamily / FAMILY_COLUMNS * 50;
        final List<SparringRoster.Fighter> variants = family.fighters();
        // Only the current slice of up to 10 variants is placed; a parent outside the slice is not
        // found in byId, so its child is laid out as if it had no parent.
        final int first = variantScrollRow * VARIANT_COLUMNS;
        final int last = Math.min(
            variants.size(),
            first + VARIANT_COLUMNS * VARIANT_VISIBLE_ROWS
        );
        final Map<String, VariantPlacement> byId = new LinkedHashMap<>();
        final Map<String, Integer> branchLanes = new LinkedHashMap<>();
        final Set<String> occupied = new LinkedHashSet<>();
        final List<VariantPlacement> result = new ArrayList<>();
        for (int index = first; index < last; index++) {
            final SparringRoster.Fighter fighter = variants.get(index);
            final TournamentFighterCatalog.Entry entry =
                TournamentFighterCatalog.entryFor(fighter);
            final String parentId = TournamentBranchLayoutPolicy.resolvedParentId(
                family.id(),
                entry
            );
            // Parents are found only among variants already placed in this pass, so a parent must
            // precede its child in the family's order to anchor it.
            final VariantPlacement parent = byId.get(parentId);
            final int x;
            final int y;
            if (index == first) {
                x = anchorX;
                y = anchorY;
            } else if (parent == null) {
                x = anchorX + (index - first) * 40;
                y = anchorY;
            } else if (TournamentBranchLayoutPolicy.continuesParentLane(
                parent.entry(),
                entry
            )) {
                // Continue in the parent's row, one card to the right.
                x = parent.x() + 40;
                y = parent.y();
            } else {
                // Branch children get a lane from nextBranchLane: the first shares the parent's x
                // and the next shift 40 units right each, one row below for skins and
                // fusions-below or one row above for fusions-above. FORM and any other branch
                // continue right of the parent.
                switch (entry.branch()) {
                    case FORM -> { x = parent.x() + 40; y = parent.y(); }
                    case BONUS_SKIN -> {
                        final int lane = nextBranchLane(branchLanes, entry);
                        x = parent.x() + lane * 40;
                        y = boundedBranchY(parent.y(), 50);
                    }
                    case FUSION_ABOVE -> {
                        final int lane = nextBranchLane(branchLanes, entry);
                        x = parent.x() + lane * 40;
                        y = boundedBranchY(parent.y(), -50);
                    }
                    case FUSION_BELOW -> {
                        final int lane = nextBranchLane(branchLanes, entry);
                        x = parent.x() + lane * 40;
                        y = boundedBranchY(parent.y(), 50);
                    }
                    default -> { x = parent.x() + 40; y = parent.y(); }
                }
            }
            // If the target cell is taken, the card slides right 40 units at a time until it finds
            // a free cell, keyed by "x:y" in design units.
            int placedX = x;
            while (occupied.contains(placedX + ":" + y)) placedX += 40;
            final VariantPlacement placement =
                new VariantPlacement(fighter, entry, placedX, y);
            result.add(placement);
            byId.put(fighter.id(), placement);
            occupied.add(placedX + ":" + y);
        }
        return List.copyOf(result);
    }

    /**
     * Counts children per parent id and branch within one layout pass, returning 0 for the first,
     * then 1, 2 and so on; the map is created fresh on each variantPlacements call.
     */
    private static int nextBranchLane(
        final Map<String, Integer> lanes,
        final TournamentFighterCatalog.Entry entry
    ) {
        final String key = entry.parentFighterId() + ":" + entry.branch();
        final int lane = lanes.getOrDefault(key, 0);
        lanes.put(key, lane + 1);
        return lane;
    }

    /**
     * Flips the offset when the row would leave the 147..447 grid rows, then clamps to 97..497: a
     * parent at 447 going down 50 would reach 497, so it goes to 397 instead, and a parent at 147
     * going up 50 lands at 197.
     */
    private static int boundedBranchY(final int parentY, final int offset) {
        int candidate = parentY + offset;
        if (candidate < 147 || candidate > 447) candidate = parentY - offset;
        return Math.max(97, Math.min(497, candidate));
    }

    /**
     * Gold for forms, orange for bonus skins, blue and purple for the two fusion directions, green
     * for anything else; the status text lists the same key.
     */
    private static int connectorColor(final TournamentFighterCatalog.Branch branch) {
        return switch (branch) {
            case FUSION_ABOVE -> 0xCC61C8FF;
            case FUSION_BELOW -> 0xCCC879FF;
            case BONUS_SKIN -> 0xCCFFA44A;
            case FORM -> 0xCCFFD85A;
            default -> 0xCC65D87A;
        };
    }

    /**
     * Recomputes the same placements as the variant buttons and links each child to its parent
     * with an L-shaped pair of bars from card center to card center.
     */
    private void renderVariantConnectors(
        final GuiGraphics graphics,
        final Layout layout
    ) {
        final List<VariantPlacement> placements = variantPlacements();
        if (placements.size() < 2) return;
        final Map<String, VariantPlacement> byId = new LinkedHashMap<>();
        for (VariantPlacement placement : placements) byId.put(placement.fighter().id(), placement);

        final int thickness = Math.max(1, layout.size(2.0F));
        for (VariantPlacement child : placements) {
            // selectedFamilyId is the id of the family variantPlacements matched, so parents
            // resolve the same way as during placement.
            final String parentId = TournamentBranchLayoutPolicy.resolvedParentId(
                selectedFamilyId,
                child.entry()
            );
            final VariantPlacement parent = byId.get(parentId);
            // Children whose parent is outside the placed slice get no connector.
            if (parent == null) continue;
            // Offsets 18 and 23 are half of the 36 x 47 card, giving each card's center.
            final int parentX = layout.x(parent.x() + 18);
            final int parentY = layout.y(parent.y() + 23);
            final int childX = layout.x(child.x() + 18);
            final int childY = layout.y(child.y() + 23);
            final int color = connectorColor(child.entry().branch());
            // L-shaped connector: horizontal at the parent's height, then vertical at the child.
            graphics.m_280509_(
                Math.min(parentX, childX),
                parentY,
                Math.max(parentX, childX) + thickness,
                parentY + thickness,
                color
            );
            graphics.m_280509_(
                childX,
                Math.min(parentY, childY),
                childX + thickness,
                Math.max(parentY, childY) + thickness,
                color
            );
        }
    }

    /**
     * Shows the hovered fighter, else the previewed one, else the open family's label or a default
     * prompt.
     */
    private void renderNamebarText(
        final GuiGraphics graphics,
        final Layout layout,
        final SparringRoster.Fighter hovered
    ) {
        final SparringRoster.Fighter shown = hovered != null
            ? hovered
            : fighter(previewFighterId);
        final TournamentOfPowerCatalogText text = catalogText(shown);
        final float textScale = Math.max(0.55F, layout.scale);
        drawScaledCentered(
            graphics,
            text.name,
            layout.x(589.0F),
            layout.y(432.0F),
            0xFFFFFFFF,
            textScale
        );
        drawScaledCentered(
            graphics,
            text.variant,
            layout.x(589.0F),
            layout.y(461.0F),
            0xFFE8F2FF,
            textScale
        );
    }

    /**
     * Only one status line is shown, picked by priority: no fighters, not startable, Random BP,
     * reserved players, then a hint that depends on whether a family is open.
     */
    private void renderStatus(final GuiGraphics graphics, final Layout layout) {
        final String status;
        int color = 0xFFCFE8CF;
        if (fighters.isEmpty()) {
            status = "Server advertised no available fighters";
            color = 0xFFFF6B6B;
        } else if (!canStart()) {
            status = teamMode
                ? "Assign competitors to at least two teams"
                : "Select fighters for at least two competitors";
            color = 0xFFFF9A9A;
        } else if (randomizeBattlePower) {
            status = "Random BP enabled - every selected NPC rolls 0.05x to 20x power";
            color = 0xFFFFD45C;
        } else if (reservedPlayerCompetitors > 0) {
            status = reservedPlayerCompetitors + " party player"
                + (reservedPlayerCompetitors == 1 ? "" : "s")
                + " reserved in the 20-fighter cap";
        } else {
            status = selectedFamilyId.isBlank()
                ? "Scroll five-column saga roster - click a family for forms and skins"
                : "Gold form - orange skin - blue/purple fusion - ? artwork fallback";
        }
        // The line is drawn 3 pixels above the bottom of the scaled canvas, between the catalog
        // and the action buttons, cut to 46 characters below scale 0.55 or 90 otherwise.
        drawScaledCentered(
            graphics,
            compact(status, layout.scale < 0.55F ? 46 : 90),
            layout.left + layout.canvasWidth / 2,
            layout.top + Math.round(486.0F * layout.scale) - 3,
            color,
            Math.max(0.55F, layout.scale * 0.9F)
        );
    }

    /**
     * Variant buttons are checked before family buttons, though only one list is filled at a time;
     * the fighter comes from the button's catalog entry, so hovering a family card gives its root.
     */
    private SparringRoster.Fighter hoveredFighter(final int mouseX, final int mouseY) {
        for (TournamentFighterButton button : variantButtons) {
            if (button.m_5953_(mouseX, mouseY)) {
                return fighter(button.entry().fighterId());
            }
        }
        for (TournamentFighterButton button : familyButtons) {
            if (button.m_5953_(mouseX, mouseY)) {
                return fighter(button.entry().fighterId());
            }
        }
        return null;
    }

    /**
     * A null fighter yields the open family's label, or a generic prompt when no family is open.
     */
    private TournamentOfPowerCatalogText catalogText(
        final SparringRoster.Fighter fighter
    ) {
        if (fighter == null) {
            final TournamentFighterCatalog.Family family = selectedFamily();
            return new TournamentOfPowerCatalogText(
                family == null ? "Select a fighter" : family.label(),
                family == null ? "Saga-order roster" : "Forms / saga skins / fusions"
            );
        }
        final TournamentFighterCatalog.Entry entry =
            TournamentFighterCatalog.entryFor(fighter);
        return new TournamentOfPowerCatalogText(fighter.name(), entry.variantLabel());
    }

    /**
     * Records the chosen preview id (null becomes blank) and rebuilds the entity if the id
     * changed.
     */
    private void setPreview(final String fighterId) {
        previewFighterId = fighterId == null ? "" : fighterId;
        ensureRenderedPreview(previewFighterId);
    }

    private void ensurePreview() {
        ensureRenderedPreview(previewFighterId);
    }

    /**
     * Caches by id: the entity is recreated only when the id differs from the last one built, and
     * an unknown or blank id leaves the preview null.
     */
    private void ensureRenderedPreview(final String fighterId) {
        final String safeId = fighterId == null ? "" : fighterId;
        if (safeId.equals(renderedPreviewFighterId)) return;
        renderedPreviewFighterId = safeId;
        preview = createPreview(fighter(safeId));
    }

    /**
     * Returns null unless f_96541_, its f_91073_, and the fighter's entity type id are all present
     * and the registry yields a living entity.
     */
    private LivingEntity createPreview(final SparringRoster.Fighter fighter) {
        if (fighter == null
            || this.f_96541_ == null
            || this.f_96541_.f_91073_ == null
            || fighter.entityType() == null) return null;
        final EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
            fighter.entityType()
        );
        final Entity entity = type == null
            ? null
            : type.m_20615_(this.f_96541_.f_91073_);
        // Sparring master entities get the fighter's style so the preview matches that variant.
        if (entity instanceof SparringMasterEntity special) {
            special.setStyle(fighter.style());
        }
        if (entity instanceof LivingEntity living) {
            living.m_6593_(Component.m_237113_(fighter.name()));
            return living;
        }
        return null;
    }

    /**
     * Blank or null ids return null without searching.
     */
    private SparringRoster.Fighter fighter(final String fighterId) {
        if (fighterId == null || fighterId.isBlank()) return null;
        return fighters
            .stream()
            .filter(fighter -> fighter.id().equals(fighterId))
            .findFirst()
            .orElse(null);
    }

    /**
     * Fits the design canvas to the screen: scale is the smaller of f_96543_ / 960 and (f_96544_ -
     * 64) / 486, clamped to 0.01..1, so the canvas never grows past design size.
     */
    private Layout layout() {
        // For an 854 x 480 screen, 854 / 960 = 0.890 and 416 / 486 = 0.856, so scale is 0.856, the
        // canvas is 822 x 480 and its left edge sits at x 16, top 0.
        final float scale = Math.max(
            0.01F,
            Math.min(
                1.0F,
                Math.min(
                    this.f_96543_ / (float)DESIGN_WIDTH,
                    Math.max(1, this.f_96544_ - 64) / 486.0F
                )
            )
        );
        final int canvasWidth = Math.max(1, Math.round(DESIGN_WIDTH * scale));
        // The canvas height includes 64 pixels below the scaled 486 units for the action button
        // rows.
        final int canvasHeight = Math.max(
            1,
            Math.round(486.0F * scale) + 64
        );
        return new Layout(
            (this.f_96543_ - canvasWidth) / 2,
            (this.f_96544_ - canvasHeight) / 2,
            canvasWidth,
            canvasHeight,
            scale
        );
    }

    /**
     * x and y are screen positions; after the pose is scaled they are divided by the same factor
     * so the text still lands there. The scale is floored at 0.35.
     */
    private void drawScaledCentered(
        final GuiGraphics graphics,
        final String text,
        final int x,
        final int y,
        final int color,
        final float scale
    ) {
        final float safeScale = Math.max(0.35F, scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(safeScale, safeScale, 1.0F);
        graphics.m_280137_(
            this.f_96547_,
            text,
            Math.round(x / safeScale),
            Math.round(y / safeScale),
            color
        );
        graphics.m_280168_().m_85849_();
    }

    /**
     * Null or blank values become "Fighter". Longer text is cut to length - 3 characters plus
     * "...", so a 22-character name with length 14 becomes 11 characters plus the ellipsis.
     */
    private static String compact(final String value, final int length) {
        if (value == null || value.isBlank()) return "Fighter";
        return value.length() <= length
            ? value
            : value.substring(0, Math.max(1, length - 3)) + "...";
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Mutable team entry: the name is edited in place by the name box, and the fighter set keeps
     * insertion order for the roster strip, badges and encoding.
     */
    private static final class TeamSelection {
        private String name;
        private final Set<String> fighters = new LinkedHashSet<>();

        private TeamSelection(final String name) {
            this.name = name;
        }
    }

    /**
     * Maps design units to pixels for a canvas placed at (left, top).
     */
    private record Layout(
        int left,
        int top,
        int canvasWidth,
        int canvasHeight,
        float scale
    ) {
        private int x(final float designX) {
            return left + Math.round(designX * scale);
        }

        private int y(final float designY) {
            return top + Math.round(designY * scale);
        }

        /**
         * Sizes never drop below 1 pixel, so tiny scales still draw something and divisors stay
         * positive.
         */
        private int size(final float designSize) {
            return Math.max(1, Math.round(designSize * scale));
        }

        /**
         * Half-open test whose far edges go through x() and y() on the summed coordinate, so hit
         * boxes round the same way as the sprites drawn with them.
         */
        private boolean contains(
            final double mouseX,
            final double mouseY,
            final float designX,
            final float designY,
            final float designWidth,
            final float designHeight
        ) {
            return mouseX >= x(designX)
                && mouseX < x(designX + designWidth)
                && mouseY >= y(designY)
                && mouseY < y(designY + designHeight);
        }
    }

    /**
     * Two lines for the namebar: the large name line and the smaller variant line below it.
     */
    private record TournamentOfPowerCatalogText(
        String name,
        String variant
    ) {}

    /**
     * x and y are design units, converted with Layout when buttons and connectors are drawn.
     */
    private record VariantPlacement(
        SparringRoster.Fighter fighter,
        TournamentFighterCatalog.Entry entry,
        int x,
        int y
    ) {}
}
