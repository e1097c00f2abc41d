/*
 * Builds the catalogue of roaming story encounters ("moments") and picks the ones open to a player
 * for their story progress and current realm. all() turns every native saga kill objective into a
 * moment. It then adds per-arc hero line-ups, Tien and Chaozu allies, tournament guests and a
 * moon-training Vegeta, and rebuilds the whole list on every call. family() folds the many entity
 * ids of one character into one family key. eligible() keeps only the highest-ranked passing
 * moment per family, so later forms replace earlier ones as the story advances.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class StoryRoamingCatalog {
    /**
     * entity is either an explicit entity id or empty, in which case the type comes from the kill
     * objective. When arc is negative there is no arc gate. death names the quest whose completion
     * marks the family dead. rank decides which moment a family keeps.
     */
    public record Moment(String id, String family, String label, String quest, int objective, String entity,
                         String style, long power, int arc, String death, boolean hero, boolean alien, boolean guest,
                         boolean moon, int rank) {
        /**
         * Returns null when the quest is unknown, the index is out of range, or that objective is
         * not a kill objective.
         */
        public KillObjective kill() {
            Quest q = QuestRegistry.getQuest(quest);
            return q != null && objective >= 0 && objective < q.getObjectives().size()
                    && q.getObjectives().get(objective) instanceof KillObjective k ? k : null;
        }

        public EntityType<?> type() {
            if (!entity.isEmpty()) return ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(entity));
            KillObjective k = kill();
            return k == null ? null : k.resolveEntityType();
        }

        public boolean eligible(StoryRoamingPolicy.Progress p, StoryRoamingPolicy.Realm realm) {
            // Every moment needs a kill objective, including hero and guest moments anchored at
            // objective 0 of their quest. If that objective is not a kill, the moment never shows.
            if (realm == StoryRoamingPolicy.Realm.NONE || kill() == null) return false;
            if (guest && !p.all()) return false;
            // Moon moments skip every later rule: Moon realm only, progress arc 1 or 2, and
            // frieza_saga:6 known.
            if (moon) return realm == StoryRoamingPolicy.Realm.MOON && p.arc() >= 1 && p.arc() <= 2
                    && p.knows("frieza_saga:6");
            if (arc >= 0 && p.arc() < arc) return false;
            if (!p.knows(quest)) return false;
            if (id.equals("ally_goku_end_3") && !p.knows("buu_saga:4")) return false;
            if (id.equals("ally_vegeta_end_3") && !p.knows("buu_saga:3")) return false;
            // A family is dead once its death quest is done; a hero family can also be dead
            // through StoryRoamingPolicy.heroDead.
            boolean dead = p.done(death) || (hero && StoryRoamingPolicy.heroDead(family, p));
            // Paikuhan appears only in Otherworld, whatever the death state.
            if (family.equals("paikuhan")) return realm == StoryRoamingPolicy.Realm.OTHERWORLD;
            // The dead appear only in the afterlife: heroes in Otherworld, villains in Hell.
            if (dead) return realm == (hero ? StoryRoamingPolicy.Realm.OTHERWORLD : StoryRoamingPolicy.Realm.HELL);
            // Living characters never appear in either afterlife realm.
            if (realm == StoryRoamingPolicy.Realm.HELL || realm == StoryRoamingPolicy.Realm.OTHERWORLD) return false;
            if (realm == StoryRoamingPolicy.Realm.PLANET || realm == StoryRoamingPolicy.Realm.MOON) return alien;
            // Namek hosts aliens, plus the five core heroes during arc 1.
            if (realm == StoryRoamingPolicy.Realm.NAMEK) return alien
                    || (hero && p.arc() == 1 && Set.of("goku", "vegeta", "gohan", "piccolo", "krillin").contains(family));
            // In any other realm, villains from frieza_saga quests stay away; heroes and all other
            // quests are allowed.
            return !quest.startsWith("frieza_saga:") || hero;
        }
    }

    /**
     * Families that count as heroes: this decides the afterlife realm and the heroDead check.
     */
    private static final Set<String> HEROES = Set.of("goku", "vegeta", "gohan", "piccolo", "krillin", "yamcha", "tien",
            "chaozu", "trunks", "kid_trunks", "goten", "gotenks", "vegito", "a17", "a18", "buufat", "shin", "kibito", "paikuhan", "future_gohan");
    /**
     * Maps a family to the quest whose completion marks it dead; families not listed have no death
     * quest.
     */
    private static final Map<String, String> DEATHS = Map.ofEntries(
            Map.entry("raditz", "saiyan_saga:1"), Map.entry("nappa", "saiyan_saga:9"), Map.entry("saibaman", "saiyan_saga:8"),
            Map.entry("cui", "frieza_saga:2"), Map.entry("dodoria", "frieza_saga:4"), Map.entry("zarbon", "frieza_saga:5"),
            Map.entry("guldo", "frieza_saga:7"), Map.entry("recoome", "frieza_saga:8"), Map.entry("burter", "frieza_saga:9"), Map.entry("jeice", "frieza_saga:9"),
            Map.entry("ginyu", "frieza_saga:11"), Map.entry("frieza", "frieza_saga:15"), Map.entry("king_cold", "android_saga:2"),
            Map.entry("drgero", "android_saga:6"), Map.entry("a19", "android_saga:5"), Map.entry("a16", "android_saga:14"), Map.entry("cell", "android_saga:15"),
            Map.entry("cell_jr", "android_saga:14"), Map.entry("spopovich", "buu_saga:9"), Map.entry("puipui", "buu_saga:11"),
            Map.entry("yakon", "buu_saga:12"), Map.entry("dabura", "buu_saga:13"), Map.entry("babidi", "buu_saga:17"),
            Map.entry("evilbuu", "buu_saga:34"), Map.entry("superbuu", "buu_saga:34"), Map.entry("kidbuu", "buu_saga:34"),
            Map.entry("garlick_jr", "movies_saga:3"), Map.entry("dr_wheelo", "movies_saga:6"), Map.entry("turles", "movies_saga:10"),
            Map.entry("slug", "movies_saga:13"), Map.entry("slug_soldier", "movies_saga:11"), Map.entry("neiz", "movies_saga:14"),
            Map.entry("salza", "movies_saga:14"), Map.entry("dore", "movies_saga:14"), Map.entry("cooler", "movies_saga:16"),
            Map.entry("metal_cooler", "movies_saga:19"), Map.entry("gete_robot", "movies_saga:17"), Map.entry("a14", "movies_saga:20"),
            Map.entry("a15", "movies_saga:20"), Map.entry("a13", "movies_saga:22"), Map.entry("broly", "movies_saga:32"),
            Map.entry("paragus", "movies_saga:24"), Map.entry("bujin", "movies_saga:26"), Map.entry("bido", "movies_saga:26"),
            Map.entry("zangya", "movies_saga:26"), Map.entry("gokua", "movies_saga:27"), Map.entry("bojack", "movies_saga:29"),
            Map.entry("bio_broly", "movies_saga:34"), Map.entry("janemba", "movies_saga:37"), Map.entry("hirudegarn", "movies_saga:40"),
            Map.entry("future_a17", "future_saga:5"), Map.entry("future_a18", "future_saga:5"), Map.entry("future_cell", "future_saga:6"));

    /**
     * Strips the tag or saga prefix, then maps variants to a family. The order of checks matters:
     * cell_jr comes before cell_, metal_cooler before cooler, bio_broly before broly, and gotenks
     * before goten. For example, "#dragonminez:frieza_soldiers" becomes "frieza_soldiers"; it
     * skips the frieza rule because it contains "soldier" and ends as "frieza_soldier".
     * "dragonminez:saga_gohan_cell" becomes "gohan".
     */
    public static String family(String raw) {
        String s = raw.replace("#dragonminez:", "").replace("dragonminez:saga_", "");
        if (s.startsWith("gokua")) return "gokua";
        if (s.startsWith("goku")) return "goku";
        if (s.contains("vegeta")) return "vegeta";
        if (s.contains("gohan") && !s.contains("superbuu")) return s.startsWith("f") ? "future_gohan" : "gohan";
        if (s.startsWith("piccolo")) return "piccolo";
        if (s.startsWith("ftrunks")) return "trunks";
        if (s.startsWith("kid_trunks")) return "kid_trunks";
        if (s.startsWith("gotenks")) return "gotenks";
        if (s.startsWith("goten")) return "goten";
        if (s.startsWith("vegetto")) return "vegito";
        if (s.startsWith("cell_jr")) return "cell_jr";
        if (s.startsWith("cell_")) return "cell";
        if (s.contains("frieza") && !s.contains("soldier")) return "frieza";
        if (s.startsWith("frieza_soldier")) return "frieza_soldier";
        if (s.startsWith("saibam")) return "saibaman";
        if (s.startsWith("ginyu")) return "ginyu";
        if (s.startsWith("zarbon")) return "zarbon";
        if (s.startsWith("superbuu")) return "superbuu";
        if (s.startsWith("metal_cooler")) return "metal_cooler";
        if (s.startsWith("cooler")) return "cooler";
        if (s.startsWith("bio_broly")) return "bio_broly";
        if (s.startsWith("broly")) return "broly";
        if (s.contains("janemba")) return "janemba";
        if (s.contains("hirudegarn")) return "hirudegarn";
        if (s.contains("a13")) return "a13";
        if (s.startsWith("garlick")) return "garlick_jr";
        if (s.startsWith("slug") && !s.contains("soldier")) return "slug";
        if (s.startsWith("bojack")) return "bojack";
        // An unmatched id stays as its stripped name, except that "chaoz" is renamed "chaozu".
        return s.equals("chaoz") ? "chaozu" : s;
    }

    /**
     * Alien families are the only ones allowed on Planet and Moon realms, and are also allowed on
     * Namek.
     */
    private static boolean alien(String f) {
        return Set.of("frieza_soldier", "cui", "dodoria", "zarbon", "guldo", "recoome", "burter", "jeice",
                "ginyu", "frieza", "king_cold", "cooler", "metal_cooler", "neiz", "salza", "dore",
                "slug", "slug_soldier", "turles", "paragus", "saibaman", "gete_robot")
                .contains(f);
    }

    public static List<Moment> all() {
        List<Moment> out = new ArrayList<>();
        // Every story kill objective with a native saga entity becomes a roaming moment.
        for (var entry : new TreeMap<>(QuestRegistry.getAllQuests()).entrySet()) {
            String q = entry.getKey();
            // Only numbered quests from the six story sagas take part.
            if (!q.matches("(saiyan|frieza|android|buu|future|movies)_saga:[0-9]+")) continue;
            // A quest missing from the native order gives a position below 0, so chapter is 0 or
            // less and the quest is skipped.
            int chapter = NativeStoryOrder.position(q) + 1;
            if (chapter <= 0) continue;
            for (int i = 0; i < entry.getValue().getObjectives().size(); i++) {
                if (!(entry.getValue().getObjectives().get(i) instanceof KillObjective k)) continue;
                String raw = k.getEntityId();
                String f = family(raw);
                // Because && binds before ||, an objective is dropped when its entity is neither a
                // saga entity nor one of the two tags, or when its id mentions shadow, dino or
                // dummy.
                if (!raw.startsWith("dragonminez:saga_") && !raw.equals("#dragonminez:frieza_soldiers")
                        && !raw.equals("#dragonminez:saibamen")
                        || raw.contains("shadow") || raw.contains("dino") || raw.contains("dummy")) continue;
                // Future-saga androids and Cell get their own families, so their future_saga death
                // entries apply and they never merge with their present-day selves.
                if (q.startsWith("future_saga:") && Set.of("a17", "a18", "cell").contains(f)) f = "future_" + f;
                boolean hero = HEROES.contains(f);
                // Objective 0 of "frieza_saga:4" gets the id "frieza_saga_4_0".
                String id = q.replace(':', '_') + "_" + i;
                // Rank is a saga base plus the chapter, so a buu_saga quest at chapter 12 ranks
                // 312. Movie and future villains start at 400, while heroes in those sagas start
                // at 0.
                int sagaRank = q.startsWith("buu") ? 300 : q.startsWith("android") ? 200 : q.startsWith("frieza") ? 100
                        : q.startsWith("saiyan") ? 0 : hero ? 0 : 400;
                // The arc is -1, so only knowledge of the quest and the death rules gate these
                // moments.
                out.add(new Moment(id, f, arcLabel(q), q, i, "", "", 0, -1, DEATHS.getOrDefault(f, ""), hero,
                        alien(f), false, false, sagaRank + chapter));
            }
        }
        // Hero line-ups per arc, each anchored to the quest that opens that arc.
        String[] anchors = {"saiyan_saga:1", "frieza_saga:6", "android_saga:8", "buu_saga:1", "buu_saga:31"};
        String[][] heroes = {{"goku_saiyan", "vegeta_saiyan", "gohan_kid", "piccolo_saiyan", "krillin", "yamcha"},
                {"goku_namek", "vegeta_namek", "gohan_kid", "piccolo_saiyan", "krillin", "yamcha"},
                {"goku_namek_ssj", "vegeta_android_ssj", "gohan_cell", "piccolo_kami",
                        "trunks_future_ssj", "krillin", "yamcha", "android_16"},
                {"goku_end", "vegeta_end", "gohan_end", "piccolo_kami", "trunks_kid", "krillin", "yamcha"},
                {"goku_end_ssj3", "vegeta_end_ssj2", "gohan_ultimate", "piccolo_kami", "trunks_kid_ssj",
                        "krillin", "yamcha", "majin_buu", "android_17", "android_18"}};
        // Roster ids with no fighter are skipped; the rest become hero moments at rank arc*100.
        for (int arc = 0; arc < heroes.length; arc++)
            for (String id : heroes[arc]) {
                SparringRoster.Fighter f = SparringRoster.get(id);
                if (f != null) addHero(out, f, arc, anchors[arc]);
            }
        // Tien and Chaozu get one hero moment per arc anchor, with an explicit saga entity id and
        // rank arc*100, so the latest arc a player has reached wins.
        for (int arc = 0; arc < 5; arc++) {
            for (String id : List.of("tien_early", "chaoz")) {
                String f = family("dragonminez:saga_" + id);
                out.add(new Moment("ally_" + f + "_" + arc, f, arcLabel(anchors[arc]), anchors[arc], 0,
                        "dragonminez:saga_" + id, "", 0, arc, "", true, false, false, false, arc * 100));
            }
        }
        // Special tournament fighters, apart from four excluded ids, become guests. Each has its
        // own family, needs full progress (p.all()), is gated at arc 4, and is an alien only when
        // listed here.
        for (SparringRoster.Fighter f : SparringRoster.forMaster("tournament")) {
            if (!f.isSpecial() || Set.of("sonic", "karin_master", "roshi_master", "oldkai_master").contains(f.id())) continue;
            out.add(new Moment("guest_" + f.id(), "guest_" + f.id(), f.name() + " \u00b7 Post-story training",
                    "buu_saga:34", 0, f.entityType().toString(), f.style(), f.battlePower(), 4, "", true,
                    Set.of("frost_base", "frost_final", "bergamo", "gas_young", "gas_adult", "gas_awakened_aging").contains(f.id()),
                    true, false, 1000));
        }
        SparringRoster.Fighter v = SparringRoster.get("vegeta_namek");
        // The moon flag sends this moment down the Moon-only branch in Moment.eligible.
        out.add(new Moment("moon_vegeta", "moon_vegeta", "Vegeta \u00b7 Namek-era moon training", "frieza_saga:6",
                0, v.entityType().toString(), "", v.battlePower(), 1, "", true, false, false, true, 0));
        // The result is immutable and rebuilt from the registries on each call; eligible and the
        // spawn command both pay this cost.
        return List.copyOf(out);
    }

    private static void addHero(List<Moment> out, SparringRoster.Fighter f, int arc, String anchor) {
        // The family comes from the fighter's entity type, so different forms of one character
        // share a family and compete on rank.
        String family = family(f.entityType().toString());
        out.add(new Moment("ally_" + f.id() + "_" + arc, family, arcLabel(anchor), anchor, 0, f.entityType().toString(),
                f.style(), 0, arc, DEATHS.getOrDefault(family, ""), true, false, false, false, arc * 100));
    }

    public static List<Moment> eligible(StoryRoamingPolicy.Progress p, StoryRoamingPolicy.Realm realm) {
        // Per family, only the highest-ranked eligible moment is kept.
        Map<String, Moment> latest = new TreeMap<>();
        // merge keeps the existing moment when ranks tie, so the first moment in catalogue order
        // wins. The result is ordered by family name.
        for (Moment m : all()) if (m.eligible(p, realm)) latest.merge(m.family(), m, (a, b) -> a.rank() >= b.rank() ? a : b);
        return List.copyOf(latest.values());
    }

    public static String arcLabel(String q) {
        // Takes the prefix before ':'. A string without ':' makes substring(0, -1) throw, so
        // callers pass quest ids.
        return switch (q.substring(0, q.indexOf(':'))) {
            case "saiyan_saga" -> "Saiyan Saga";
            case "frieza_saga" -> "Namek Saga";
            case "android_saga" -> "Android / Cell Saga";
            case "buu_saga" -> "Buu Saga";
            case "future_saga" -> "Future timeline";
            default -> "Movies Saga";
        };
    }

    private StoryRoamingCatalog() {}
}
