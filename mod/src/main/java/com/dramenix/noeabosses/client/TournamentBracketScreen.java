/*
 * Client screen that draws an eight-slot knockout bracket from a state tag sent by the server, and
 * sends the player's choices back as bracket actions or slot assignments. Each update arrives
 * through receive, which compares it with the static session and phase left by the previous
 * update: it then opens a new screen, closes the current one when a fight begins, or refreshes an
 * open screen in place. Buttons and drawing both read the current state copy. When editing is 0 or
 * more, a searchable, paged picker of NPC or player entrants replaces the bracket view.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.SparringNetwork;
import com.dramenix.noeabosses.SparringRoster;
import com.dramenix.noeabosses.TournamentDifficulty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class TournamentBracketScreen extends Screen {
    /**
     * Static fields persist across screen instances, so receive can detect phase changes between
     * updates even while no bracket screen is open.
     */
    private static String lastPhase = "";
    private static UUID lastSession;
    private static boolean wasFighting;

    /**
     * Copy of the latest server state. receive swaps in a fresh copy on refresh, and every button
     * lambda reads it when clicked, not when it was built.
     */
    private CompoundTag state;
    /**
     * Sent with every request. A refresh overwrites it only when the incoming value is
     * non-negative, so an update with a negative source keeps the earlier one.
     */
    private int source;
    /**
     * Canvas-to-window scale and top-left offset, set in init. Buttons, drawing and click
     * hit-testing all convert through these values.
     */
    private float scale;
    private int left;
    private int top;
    /**
     * Index 0..7 of the slot whose picker is open, or -1 while the bracket is shown.
     */
    private int editing = -1;
    /**
     * Zero-based picker page of 15 entries. players switches between the players list and the
     * roster list, and query filters either one.
     */
    private int page;
    private boolean players;
    private String query = "";

    private static final int GOLD = 0xFFFFCF78;
    private static final int TEAL = 0xFF6CE4D2;
    private static final int MUTED = 0xFF91A4B8;
    private static final int WHITE = 0xFFEEF3F8;
    private static final int LINE = 0xFF304256;
    private static final int PANEL = 0xFF142131;
    /**
     * Centre x of each slot card on the 800-wide canvas, spaced 71 apart. Cards extend 33 to each
     * side, and cards 0-1, 2-3, 4-5 and 6-7 form the four quarter-finals.
     */
    private static final int[] XS = {240, 311, 382, 453, 524, 595, 666, 737};

    public TournamentBracketScreen(CompoundTag state) {
        super(Component.m_237113_("World Tournament"));
        this.state = state.m_6426_();
        this.source = state.m_128451_("source");
    }

    public static void receive(CompoundTag state, boolean openRequested) {
        // An update with no state is ignored, and the static tracking fields keep their previous
        // values.
        if (state == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no session in the tag, session is null, so sameSession is false and the update
        // counts as a new session.
        UUID session = state.m_128403_("session") ? state.m_128342_("session") : null;
        boolean sameSession = session != null && session.equals(lastSession);
        // A fight in this session just ended for a participant: reopen the bracket to show the result.
        boolean completed = sameSession && lastPhase.equals("fight")
                && !state.m_128461_("phase").equals("fight") && state.m_128471_("member");
        // True only on the first fight-phase update for a member in this session, or whenever the
        // session changes. Later fight updates with lastPhase already "fight" do not close the
        // screen again.
        boolean enteredFight = state.m_128461_("phase").equals("fight") && state.m_128471_("member") && (!sameSession || !lastPhase.equals("fight"));
        // The tracking fields are updated only after both flags are computed, because both compare
        // against the previous update.
        lastSession = session;
        lastPhase = state.m_128461_("phase");
        wasFighting = state.m_128471_("fighting");

        // An explicit open request or a finished fight takes priority over closing, so a new
        // screen is built even if another screen is showing.
        if (openRequested || completed) {
            mc.m_91152_(new TournamentBracketScreen(state));
        } else if (enteredFight) {
            mc.m_91152_(null);
        } else if (mc.f_91080_ instanceof TournamentBracketScreen screen) {
            screen.state = state.m_6426_();
            if (state.m_128451_("source") >= 0) screen.source = state.m_128451_("source");
            // The slot picker is dropped once the phase leaves lobby, since slot editing buttons
            // exist only in the lobby.
            if (!state.m_128461_("phase").equals("lobby")) screen.editing = -1;
            // Rebuilds the widgets so that button labels and visibility reflect the new state.
            screen.m_232761_();
        }
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the bracket is open.
        return false;
    }

    private void action(String action) {
        // Every action carries the session and the revision from the last received state. When the
        // state has no session, a UUID built from two zero longs is sent instead.
        SparringNetwork.bracketAction(source, state.m_128403_("session") ? state.m_128342_("session") : new UUID(0L, 0L),
                state.m_128451_("revision"), action);
    }

    @Override
    protected void m_7856_() {
        // Layout is authored on an 800x450 canvas and scaled to fit the window.
        scale = Math.min(this.f_96543_ / 800f, this.f_96544_ / 450f);
        // The canvas is centred in the window. For example, a 1000x450 window gives scale
        // min(1.25, 1) = 1, left = round(200 / 2) = 100 and top = 0.
        left = Math.round((this.f_96543_ - 800f * scale) / 2f);
        top = Math.round((this.f_96544_ - 450f * scale) / 2f);
        String phase = state.m_128461_("phase");
        boolean host = state.m_128471_("host");
        boolean member = state.m_128471_("member");
        // Picker mode builds only the picker's buttons, so none of the bracket controls below can
        // be clicked.
        if (editing >= 0) {
            pickerControls();
            return;
        }

        button(20, 407, 148, "Exhibition", () -> action("exhibition"), false);
        button(704, 407, 76, "Close", this::m_7379_, false);
        // With no bracket, or a finished one, the only bracket control offered is creating a new
        // one.
        if (phase.isEmpty() || phase.equals("complete")) {
            button(202, 407, 180, "Create bracket", () -> action("create"), true);
            return;
        }
        if (phase.equals("lobby")) {
            if (host) {
                button(20, 181, 148, state.m_128471_("balanced") ? "Match player power" : "Story power", () -> action("power"), false);
                TournamentDifficulty difficulty = TournamentDifficulty.byId(state.m_128461_("difficulty"));
                button(20, 211, 148, difficulty.title() + " difficulty", () -> action("difficulty"), false);
                button(20, 277, 148, "All NPC tournament", () -> action("npcs"), false);
                button(20, 307, 148, "Shuffle draw", () -> action("shuffle"), false);
                button(202, 407, 145, "Start tournament", () -> action("start"), true);
                // Each Choose button sits just under its card, which spans y 270..346. The card
                // itself is also clickable through the mouse-click handler.
                for (int i = 0; i < 8; i++) {
                    int slot = i;
                    button(XS[i] - 33, 348, 66, "Choose", () -> {
                        editing = slot; page = 0; query = ""; players = false; m_232761_();
                    }, false);
                }
            }
            // Non-members get a join button. Members get a ready toggle only when flagged as
            // entrants, and a leave button whose label depends on whether they host.
            if (!member) button(365, 407, 165, "Join party bracket", () -> action("join"), true);
            else if (state.m_128471_("entrant")) button(365, 407, 120, state.m_128471_("ready") ? "Unready" : "Ready up", () -> action("ready"), true);
            if (member) button(545, 407, 143, host ? "End lobby" : "Leave", () -> action("leave"), false);
        } else {
            if (host && phase.equals("between")) {
                boolean queued = state.m_128471_("startQueued");
                // The label chooses among three texts, but the action checks startQueued again
                // when clicked, so a refresh in between changes what is sent.
                button(202, 407, 154, queued ? "Cancel queued start" : state.m_128471_("canSkip") ? "Watch NPC match" : "Begin next match", () -> action(state.m_128471_("startQueued") ? "cancelStart" : "next"), true);
            }
            if (host && state.m_128471_("canSkip")) button(370, 407, 140, "Skip NPC match", () -> action("skip"), false);
            if (member) button(545, 407, 143, host ? "End tournament" : "Forfeit & leave", () -> action("leave"), false);
        }
    }

    private void button(int x, int y, int w, String text, Runnable action, boolean primary) {
        // Positions and sizes are given in canvas units and converted here. Height never drops
        // below 12 pixels: at scale 0.4, round(9.2) = 9 becomes 12.
        m_142416_(new StyledButton(left + Math.round(x * scale), top + Math.round(y * scale), Math.round(w * scale),
                Math.max(12, Math.round(23 * scale)), text, action, primary, scale));
    }

    private void pickerControls() {
        button(142, 75, 145, "NPC fighters", () -> { players = false; page = 0; m_232761_(); }, !players);
        button(300, 75, 145, "Joined players", () -> { players = true; page = 0; m_232761_(); }, players);
        button(607, 38, 52, "Back", () -> { editing = -1; m_232761_(); }, false);
        List<CompoundTag> list = choices();
        // Shows only the current page's slice. Entries fill a 5x3 grid, so index 17 on page 1
        // becomes cell 2, at x = 143 + 2 * 105 = 353 and y = 145.
        for (int i = page * 15; i < Math.min(list.size(), page * 15 + 15); i++) {
            CompoundTag item = list.get(i);
            int cell = i % 15;
            int x = 143 + (cell % 5) * 105;
            int y = 145 + (cell / 5) * 73;
            // Players are sent as "@<uuid>", NPC fighters by their roster id.
            String selected = players ? "@" + item.m_128342_("id") : item.m_128461_("id");
            button(x, y + 47, 94, "Select", () -> {
                // The session is read straight from the state without the zero fallback used by
                // action. The slot index is taken from editing at click time.
                SparringNetwork.bracketAssign(source, state.m_128342_("session"), state.m_128451_("revision"), editing, selected);
                editing = -1; m_232761_();
            }, false);
        }
        if (page > 0) button(143, 376, 94, "Previous", () -> { page--; m_232761_(); }, false);
        // Next appears only when entries remain past this page: with 30 entries, page 1 checks 30
        // < 30 and hides it.
        if ((page + 1) * 15 < list.size()) button(562, 376, 94, "Next", () -> { page++; m_232761_(); }, false);
    }

    private List<CompoundTag> choices() {
        ArrayList<CompoundTag> result = new ArrayList<>();
        // Reads the list of compound tags named by the players flag. An empty query matches every
        // entry, because every string contains "".
        for (Tag tag : state.m_128437_(players ? "players" : "roster", 10)) {
            CompoundTag entry = (CompoundTag) tag;
            if (entry.m_128461_("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) result.add(entry);
        }
        return result;
    }

    @Override
    public boolean m_5534_(char c, int keyCode) {
        // While the picker is open, printable characters extend the query up to 40 characters, and
        // each change returns to the first page.
        if (editing >= 0 && !Character.isISOControl(c) && query.length() < 40) {
            query += c;
            page = 0;
            m_232761_();
            return true;
        }
        return super.m_5534_(c, keyCode);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (editing >= 0) {
            // Escape closes the picker, backspace edits the search query.
            if (key == 256) { editing = -1; m_232761_(); return true; }
            if (key == 259) {
                // Backspace on an empty query is still consumed and resets the page.
                if (!query.isEmpty()) query = query.substring(0, query.length() - 1);
                page = 0;
                m_232761_();
                return true;
            }
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_6375_(double rawX, double rawY, int button) {
        // Card clicks open the picker only for the host, in the lobby, while no picker is already
        // open.
        if (editing < 0 && state.m_128471_("host") && state.m_128461_("phase").equals("lobby")) {
            // Converts window coordinates back into canvas coordinates with the same left, top and
            // scale used for drawing.
            double x = (rawX - left) / scale;
            double y = (rawY - top) / scale;
            for (int i = 0; i < 8; i++) {
                // Hit area is the card body: within 33 of the slot centre, from y 270 up to but
                // excluding 346.
                if (x >= XS[i] - 33 && x <= XS[i] + 33 && y >= 270 && y < 346) {
                    editing = i; page = 0; query = ""; players = false;
                    m_232761_();
                    return true;
                }
            }
        }
        return super.m_6375_(rawX, rawY, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        // Dims the whole window in window coordinates, then pushes a translate-and-scale transform
        // so that everything up to the matching pop is drawn in canvas units.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xEE060A11);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, top, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        // In picker mode the transform is popped before the widgets render, because button
        // positions are already in window coordinates.
        if (editing >= 0) { picker(g); g.m_280168_().m_85849_(); super.m_88315_(g, mouseX, mouseY, partialTicks); return; }
        g.m_280024_(0, 0, 800, 450, 0xFF122237, 0xFF090F19);
        g.m_280509_(0, 0, 800, 3, GOLD);
        g.m_280509_(0, 0, 188, 450, 0xFF0C1522);
        g.m_280509_(188, 0, 189, 450, LINE);
        g.m_280056_(f_96547_, "WORLD", 20, 23, GOLD, false);
        large(g, "TOURNAMENT", 20, 40, 1.35f, WHITE);
        g.m_280056_(f_96547_, "CHAMPIONSHIP SERIES", 20, 64, MUTED, false);

        String phase = state.m_128461_("phase");
        int next = state.m_128451_("next");
        String round = phase.equals("lobby") ? "BUILD YOUR DRAW" : phase.equals("complete") ? "CHAMPIONSHIP RESULT" :
                phase.isEmpty() ? "THE WORLD STAGE" : next < 4 ? "QUARTER-FINALS" : next < 6 ? "SEMI-FINALS" : "THE FINAL";
        large(g, round, 207, 22, 1.35f, WHITE);
        g.m_280056_(f_96547_, "08 ENTRANTS   /   03 ROUNDS   /   01 CHAMPION", 207, 45, MUTED, false);
        g.m_280509_(207, 65, 780, 66, LINE);
        g.m_280509_(20, 92, 168, 93, LINE);
        g.m_280056_(f_96547_, phase.equals("lobby") ? "LOBBY SETTINGS" : "TOURNAMENT RULES", 20, 109, TEAL, false);
        wrap(g, phase.equals("lobby") ? "Select any fighter card to edit the matchup. Joined party players can be placed in any slot." :
                "Win by knockout, surrender or ring-out. Watch or skip matches between NPCs.", 20, 128, 145, MUTED);
        if (!phase.equals("lobby")) {
            g.m_280056_(f_96547_, "8-fighter elimination", 20, 205, WHITE, false);
            g.m_280056_(f_96547_, "3-minute match limit", 20, 221, MUTED, false);
        } else {
            TournamentDifficulty difficulty = TournamentDifficulty.byId(state.m_128461_("difficulty"));
            wrap(g, state.m_128471_("balanced") ? "NPC health: " + difficulty.healthMultiplier() + "x player maximum" : "Health follows story stats",
                    20, 243, 145, GOLD);
        }
        int human = 0;
        for (Tag tag : state.m_128437_("slots", 10)) if (!((CompoundTag) tag).m_128471_("npc")) human++;
        wrap(g, phase.isEmpty() ? "Create a draw, invite your party, or host an all-NPC championship." :
                human + " player fighters / " + (8 - human) + " NPCs", 20, 348, 145, MUTED);

        ListTag slots = state.m_128437_("slots", 10);
        // winners[0..3] are quarter-finals, [4..5] semi-finals, [6] the final.
        int[] win = state.m_128465_("winners");
        // Joins each pair of quarter-final cards at y 245 and raises a gold stem to that match's
        // winner box at y 208.
        for (int i = 0; i < 4; i++) {
            int x0 = XS[i * 2], x1 = XS[i * 2 + 1], mid = (x0 + x1) / 2;
            line(g, x0, 270, x0, 245, LINE); line(g, x1, 270, x1, 245, LINE); line(g, x0, 245, x1, 245, LINE); line(g, mid, 245, mid, 225, GOLD);
            winner(g, slots, win, i, mid, 208);
        }
        for (int i = 0; i < 2; i++) {
            // Semi-final feeds start at the midpoints of the quarter-final pairs. For i = 0 that
            // gives 275 and 417 with mid 346; for i = 1 it gives 559 and 701 with mid 630, which
            // the final's lines below reuse.
            int x0 = (XS[i * 4] + XS[i * 4 + 1]) / 2;
            int x1 = (XS[i * 4 + 2] + XS[i * 4 + 3]) / 2;
            int mid = (x0 + x1) / 2;
            line(g, x0, 208, x0, 185, LINE); line(g, x1, 208, x1, 185, LINE); line(g, x0, 185, x1, 185, LINE); line(g, mid, 185, mid, 165, GOLD);
            winner(g, slots, win, 4 + i, mid, 148);
        }
        line(g, 346, 148, 346, 125, LINE); line(g, 630, 148, 630, 125, LINE); line(g, 346, 125, 630, 125, LINE); line(g, 488, 125, 488, 115, GOLD);
        winner(g, slots, win, 6, 488, 97);
        g.m_280137_(f_96547_, "CHAMPION", 488, 79, GOLD);

        for (int i = 0; i < 8; i++) {
            // Indices past the end of the slots list draw as empty tags, which show as OPEN SLOT.
            CompoundTag slot = i < slots.size() ? slots.m_128728_(i) : new CompoundTag();
            int x = XS[i] - 33;
            boolean eliminated = false;
            // A slot is out once any decided match it fought in has a different winner. For
            // example, slot 3 is out when winners[1] == 2.
            for (int m = 0; m < win.length; m++) if (win[m] >= 0 && inMatch(i, m, win) && win[m] != i) eliminated = true;
            // Cards in the current match get a teal border. A negative match highlights none,
            // because inMatch rejects it.
            int stroke = state.m_128451_("match") >= 0 && inMatch(i, state.m_128451_("match"), win) ? TEAL : LINE;
            g.m_280509_(x - 1, 270, x + 67, 346, stroke);
            g.m_280024_(x, 271, x + 66, 345, PANEL, 0xFF0A1522);
            portrait(g, slot.m_128461_("fighter"), slot.m_128403_("player") ? slot.m_128342_("player") : null, x + 17, 275, 32, 39);
            g.m_280056_(f_96547_, String.format("%02d", i + 1), x + 4, 275, MUTED, false);
            String name = slot.m_128456_() ? "OPEN SLOT" : shortName(slot.m_128461_("name"));
            g.m_280137_(f_96547_, f_96547_.m_92834_(name, 62), XS[i], 319, WHITE);
            String role = eliminated ? "OUT" : slot.m_128471_("npc") ? "CPU" : slot.m_128471_("ready") ? "READY" : "PLAYER";
            g.m_280137_(f_96547_, role, XS[i], 332, slot.m_128471_("ready") ? TEAL : MUTED);
            // A translucent layer darkens the portrait area of eliminated cards, leaving the name
            // and role readable below it.
            if (eliminated) g.m_280509_(x, 271, x + 66, 315, 0x99090F19);
        }
        String message = state.m_128461_("message");
        // Before a bracket exists, a fixed prompt replaces the server's message.
        if (phase.isEmpty()) message = "Create your championship, then choose its eight entrants.";
        g.m_280056_(f_96547_, f_96547_.m_92834_(message, 568), 207, 382, MUTED, false);
        if (editing >= 0) picker(g);
        g.m_280168_().m_85849_();
        super.m_88315_(g, mouseX, mouseY, partialTicks);
    }

    private void picker(GuiGraphics g) {
        // Dark overlay and gold-framed panel drawn over the canvas. The picker's buttons come from
        // pickerControls and line up with the same 5x3 grid.
        g.m_280509_(0, 0, 800, 450, 0xD9070D16);
        g.m_280509_(128, 23, 675, 411, GOLD);
        g.m_280509_(129, 24, 674, 410, 0xFF101D2C);
        large(g, "CHOOSE SLOT " + (editing + 1), 143, 39, 1.3f, WHITE);
        g.m_280509_(143, 110, 657, 132, 0xFF08121E);
        g.m_280056_(f_96547_, query.isEmpty() ? "Type to search fighters..." : query + "_", 152, 117, query.isEmpty() ? MUTED : WHITE, false);
        List<CompoundTag> list = choices();
        for (int i = page * 15; i < Math.min(list.size(), page * 15 + 15); i++) {
            CompoundTag choice = list.get(i);
            int cell = i % 15;
            int x = 143 + (cell % 5) * 105, y = 145 + (cell / 5) * 73;
            g.m_280509_(x, y, x + 94, y + 46, PANEL);
            portrait(g, players ? "" : choice.m_128461_("id"), players ? choice.m_128342_("id") : null, x + 3, y + 3, 27, 34);
            wrap(g, choice.m_128461_("name").replace("Saiyan Saga ", "Early ").replace("Namek Saga ", "Namek "), x + 35, y + 6, 57, WHITE);
        }
        if (list.isEmpty()) g.m_280137_(f_96547_, "No matching entrants", 400, 215, MUTED);
        // Page count is rounded up with a minimum of 1: 16 entries give (16 + 14) / 15 = 2, and 0
        // entries give 1.
        g.m_280137_(f_96547_, (page + 1) + " / " + Math.max(1, (list.size() + 14) / 15), 400, 384, MUTED);
    }

    private void portrait(GuiGraphics g, String id, UUID player, int x, int y, int width, int height) {
        // Tries three sources in order: a catalog sprite for a roster fighter, the player's face
        // if the client knows that player, and otherwise a plain box with an initial.
        SparringRoster.Fighter fighter = SparringRoster.get(id);
        TournamentFighterCatalog.Entry entry = fighter == null ? null : TournamentFighterCatalog.entryFor(fighter);
        if (entry != null && TournamentSelectorSprites.isAvailable(entry.icon())) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0);
            // Scales the 288x400 sprite region down to the requested width and height.
            g.m_280168_().m_85841_(width / 288f, height / 400f, 1f);
            g.m_280163_(entry.icon(), 0, 0, 112, 80, 288, 400, 512, 512);
            g.m_280168_().m_85849_();
        } else if (player != null && f_96541_.m_91403_() != null && f_96541_.m_91403_().m_104949_(player) != null) {
            PlayerFaceRenderer.m_280354_(g, f_96541_.m_91403_().m_104949_(player).m_105337_(), x, y + 3, width);
        } else {
            g.m_280509_(x, y, x + width, y + height, 0xFF24394D);
            // An id not found in the roster shows "?"; otherwise the fighter name's first
            // character is shown.
            g.m_280137_(f_96547_, fighter == null ? "?" : fighter.name().substring(0, 1), x + width / 2, y + height / 2 - 4, MUTED);
        }
    }

    private static String shortName(String name) {
        // Removes everything up to and including the first " Saga ", so "X Saga Y" becomes "Y".
        // Names without it are unchanged.
        return name.replaceAll("^.*? Saga ", "");
    }

    private void wrap(GuiGraphics g, String text, int x, int y, int width, int color) {
        // Each wrapped line advances 12 canvas pixels, with no limit on the number of lines.
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(text), width)) {
            g.m_280649_(f_96547_, line, x, y, color, false);
            y += 12;
        }
    }

    private void large(GuiGraphics g, String text, int x, int y, float textScale, int color) {
        // Scales the text about its own top-left corner, so x and y stay in unscaled canvas units.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(textScale, textScale, 1);
        g.m_280056_(f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private boolean inMatch(int slot, int match, int[] winners) {
        // Match ids run 0..6; anything else belongs to no slot.
        if (match < 0 || match > 6) return false;
        // Quarter-final m holds slots 2m and 2m+1: slots 4 and 5 play match 2.
        if (match < 4) return slot / 2 == match;
        // Later rounds are fought between the winners of the two feeding matches.
        int base = (match - 4) * 2;
        // For example, match 5 uses base 2 and holds whichever slots won matches 2 and 3. A
        // winners array not exactly 7 long never matches.
        return winners.length == 7 && (winners[base] == slot || winners[base + 1] == slot);
    }

    private void winner(GuiGraphics g, ListTag slots, int[] winners, int match, int centerX, int y) {
        // A winner counts as known only if it is a valid index into slots. Otherwise the box shows
        // a placeholder label, "THE TITLE AWAITS" for the final.
        int slot = winners.length == 7 ? winners[match] : -1;
        boolean known = slot >= 0 && slot < slots.size();
        g.m_280509_(centerX - 59, y, centerX + 59, y + 18, known ? GOLD : LINE);
        g.m_280509_(centerX - 58, y + 1, centerX + 58, y + 17, PANEL);
        g.m_280137_(f_96547_, f_96547_.m_92834_(known ? shortName(slots.m_128728_(slot).m_128461_("name")) : match == 6 ? "THE TITLE AWAITS" : "Winner " + (match + 1), 111),
                centerX, y + 5, known ? GOLD : MUTED);
    }

    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Draws a one-pixel-thick rectangle covering both endpoints inclusively, in either order.
        g.m_280509_(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1) + 1, Math.max(y0, y1) + 1, color);
    }

    private static final class StyledButton extends Button {
        private final boolean primary;
        private final float scale;
        StyledButton(int x, int y, int width, int height, String label, Runnable action, boolean primary, float scale) {
            // The click runs the given action. Scale is kept to size the label in the custom
            // rendering.
            super(x, y, width, height, Component.m_237113_(label), button -> action.run(), f_252438_);
            this.primary = primary;
            this.scale = scale;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            int border = m_198029_() ? TEAL : primary ? GOLD : LINE;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), border);
            g.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + m_5711_() - 1, m_252907_() + m_93694_() - 1,
                    m_198029_() ? 0xFF254052 : PANEL);
            Font font = Minecraft.m_91087_().f_91062_;
            // Shrink the label if it would not fit inside the button.
            float buttonScale = Math.min(scale, (m_5711_() - 6f) / Math.max(1, font.m_92852_(m_6035_())));
            g.m_280168_().m_85836_();
            // Centres the scaled 9-pixel text line vertically and anchors it at the button's
            // horizontal centre for centred drawing.
            g.m_280168_().m_252880_(m_252754_() + m_5711_() / 2f, m_252907_() + (m_93694_() - 9f * buttonScale) / 2f, 0);
            g.m_280168_().m_85841_(buttonScale, buttonScale, 1);
            g.m_280653_(font, m_6035_(), 0, 0, primary ? GOLD : WHITE);
            g.m_280168_().m_85849_();
        }
    }
}
