/*
 * Widens who hears a Sparking film chat line to suitable party members of the line's owner.
 * Quest-completed events record, per player and film chapter, one shared set of party ids that
 * watched the closing. includeFilmParty later reads that map, together with each member's quest
 * state and distance, to pick extra listeners. Entries leave the map when their player logs out,
 * and all of them are cleared when the server stops. A line is tied to a chapter by its
 * translation key, found on the line itself or on the first matching nested component.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestParty;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SparkingFilmAudience {

    private static final String BROLY_LINES = "message.dmzsparking.classic.super.broly.";
    private static final String HERO_LINES = "message.dmzsparking.classic.super.hero.";
    /**
     * 64 blocks, compared as the squared distance 4096.
     */
    private static final double HEARING_DISTANCE_SQUARED = 64.0 * 64.0;
    /**
     * Keyed by player and chapter; every member of one completion points at the same immutable id
     * set.
     */
    private static final Map<MemberChapter, Set<UUID>> CLOSING_AUDIENCES = new HashMap<>();

    private record MemberChapter(UUID player, String quest) {}

    private record FilmLine(String quest, boolean opening, boolean brolyJumpCaption) {}

    private SparkingFilmAudience() {}

    /**
     * Runs at lowest priority, after handlers at higher priorities have seen the completion.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rememberClosingAudience(DMZEvent.QuestCompletedEvent event) {
        if (!SparkingCompatibility.usesFilmParticipantPause(event.getQuestKey())) return;
        MemberChapter member = new MemberChapter(
                event.getPlayer().m_20148_(), event.getQuestKey());
        // An entry recorded earlier, for example when a party mate completed the same chapter, is
        // kept as it is.
        if (CLOSING_AUDIENCES.containsKey(member)) return;

        Set<UUID> viewers = new LinkedHashSet<>();
        viewers.add(member.player());
        for (ServerPlayer participant : event.getPartyMembers()) {
            viewers.add(participant.m_20148_());
        }
        // When A completes in a party of A, B and C, keys A, B and C all map to {A, B, C};
        // putIfAbsent leaves any member's existing entry untouched.
        Set<UUID> snapshot = Set.copyOf(viewers);
        for (UUID viewer : snapshot) {
            CLOSING_AUDIENCES.putIfAbsent(
                    new MemberChapter(viewer, member.quest()), snapshot);
        }
    }

    @SubscribeEvent
    public static void forgetPlayer(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID player = event.getEntity().m_20148_();
        // Removes only entries keyed by this player; the player's id stays inside other members'
        // snapshots.
        CLOSING_AUDIENCES.keySet().removeIf(member -> member.player().equals(player));
    }

    @SubscribeEvent
    public static void clear(ServerStoppedEvent event) {
        CLOSING_AUDIENCES.clear();
    }

    /** Adds party members who should hear a Sparking film line to the line's original audience. */
    public static List<ServerPlayer> includeFilmParty(List<ServerPlayer> original, ServerLevel level,
                                                      Vec3 location,
                                                      ServerPlayer owner, Component line) {
        // Lines from players outside a party keep their original audience untouched.
        if (owner == null || !PartyManager.isInParty(owner)) return original;
        FilmLine film = filmLine(line);
        if (film == null || !SparkingCompatibility.usesFilmParticipantPause(film.quest())) {
            return original;
        }

        Set<UUID> closing = CLOSING_AUDIENCES.getOrDefault(
                new MemberChapter(owner.m_20148_(), film.quest()), Set.of());
        // Keeps the original order and drops duplicates; added members come after the original
        // ones.
        Set<ServerPlayer> viewers = new LinkedHashSet<>(original);
        for (ServerPlayer member : PartyManager.getAllPartyMembers(owner)) {
            // Skips members who are already listening or in another level, and those rejected by
            // the two entity-state checks.
            if (viewers.contains(member) || member.m_284548_() != level
                    || !member.m_6084_() || member.m_5833_()) {
                continue;
            }
            boolean nearby = member.m_20182_().m_82557_(location) <= HEARING_DISTANCE_SQUARED;
            // The Broly jump check runs only for chapter-5 turn captions, and only for members out
            // of hearing range.
            boolean hearsDuringJump = !nearby && film.brolyJumpCaption()
                    && SparkingBrolyJumpEvents.wasNearJumpOrigin(
                            level, owner, member, location, HEARING_DISTANCE_SQUARED);
            if (!nearby && !hearsDuringJump) continue;
            // A member who is still paused by Sparking is not added.
            if (!SparkingCompatibility.filmParticipantReady(member)) continue;

            PlayerQuestData history = QuestParty.questData(member);
            if (history == null) continue;
            // Members who accepted the chapter hear it if either range test passed. Otherwise they
            // must be within hearing distance and either be in this owner's recorded closing
            // audience or, for gather or open lines, be able to start the chapter.
            if (history.isQuestAccepted(film.quest())
                    || nearby && (closing.contains(member.m_20148_())
                            || film.opening() && canStartFilm(member, history, film.quest()))) {
                viewers.add(member);
            }
        }
        // Returns an immutable copy.
        return List.copyOf(viewers);
    }

    private static boolean canStartFilm(
            ServerPlayer player, PlayerQuestData history, String quest) {
        // A completed chapter never starts again.
        if (history.isQuestCompleted(quest)) return false;

        // The chapter's position in its saga feeds the availability check. A quest not found in
        // the list gives -1 and so false, as does a missing stats capability.
        QuestService.ResolvedQuest resolved = QuestService.resolveQuest(quest);
        if (resolved == null || resolved.saga() == null) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        int index = resolved.saga().getQuests().indexOf(resolved.quest());
        return stats != null && index >= 0
                && QuestAvailabilityChecker.isSagaQuestAvailable(
                        resolved.quest(), resolved.saga(), index, stats);
    }

    /**
     * Keys look like prefix, chapter, dot, beat.
     * "message.dmzsparking.classic.super.broly.5.turn.a" yields quest "dmzsparking_s6_broly:5"
     * with the jump caption set, and "...super.hero.1.open.a" yields "dmzsparking_s7_superhero:1"
     * as an opening.
     */
    private static FilmLine filmLine(Component line) {
        if (line.m_214077_() instanceof TranslatableContents translation) {
            String key = translation.m_237508_();
            // The saga is picked before the prefix test; a key under neither prefix fails
            // key.startsWith(prefix) below.
            String saga = key.startsWith(BROLY_LINES) ? "dmzsparking_s6_broly:" : "dmzsparking_s7_superhero:";
            String prefix = key.startsWith(BROLY_LINES) ? BROLY_LINES : HERO_LINES;
            int chapterStart = prefix.length();
            // The length test ensures there is at least one beat character after the dot.
            if (key.startsWith(prefix) && key.length() > chapterStart + 2
                    && key.charAt(chapterStart + 1) == '.') {
                String quest = saga + key.charAt(chapterStart);
                if (SparkingCompatibility.isFilmQuest(quest)) {
                    String beat = key.substring(chapterStart + 2);
                    return new FilmLine(quest,
                            beat.startsWith("gather.") || beat.startsWith("open."),
                            "dmzsparking_s6_broly:5".equals(quest) && beat.startsWith("turn."));
                }
            }
        }
        // Otherwise the components from m_7360_() are searched depth first, and the first film
        // line found wins; null means there is no film line anywhere.
        for (Component sibling : line.m_7360_()) {
            FilmLine nested = filmLine(sibling);
            if (nested != null) return nested;
        }
        return null;
    }

}
