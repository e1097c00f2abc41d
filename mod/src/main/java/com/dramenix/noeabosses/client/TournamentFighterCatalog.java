/*
 * Maps each known fighter id to a catalog entry holding its family, variant label, branch, parent,
 * portrait icon and introduction order, all filled once in the static initializer. entryFor
 * resolves any roster fighter, building a fallback entry for ids that are not catalogued.
 * sortByIntroduction and families use entryFor to order fighters and group them into families. The
 * Gogeta and Vegito fusions are listed under goku_late, also appended to the vegeta_late family,
 * and emitted again as their own two families. branchFighters and branchHint let callers filter or
 * describe fighters by branch.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.SparringRoster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class TournamentFighterCatalog {
    /**
     * Relation of an entry to its family root; families() picks the first BASE fighter as root,
     * and the two fusion values differ only in the text branchHint returns.
     */
    public enum Branch {
        BASE,
        FORM,
        BONUS_SKIN,
        FUSION_ABOVE,
        FUSION_BELOW
    }

    /**
     * parentFighterId is empty for roots, and icon is null for addWithoutIcon entries and for
     * fallback entries from entryFor; introductionOrder is the sort key used throughout.
     */
    public record Entry(
            String fighterId,
            String familyId,
            String variantLabel,
            Branch branch,
            String parentFighterId,
            ResourceLocation icon,
            int introductionOrder
    ) {}

    /**
     * fighters keeps the order families() built, and root is one of them.
     */
    public record Family(
            String id,
            String label,
            SparringRoster.Fighter root,
            List<SparringRoster.Fighter> fighters
    ) {}

    /**
     * Keyed by fighterId, so adding the same id twice keeps only the last entry; HashMap iteration
     * order is unspecified, which is why familyEntries sorts its result.
     */
    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    static {
        // Known fighters: id, family, variant label, branch, parent fighter, portrait icon, introduction order.
        add("goku_saiyan", "goku_early", "Saiyan Saga", Branch.BASE, "", "cs_gokubase_saiyansaga", 10);
        add("goku_saiyan_full", "goku_early", "No Weights", Branch.FORM, "goku_saiyan", "cs_gokubase_saiyansaga", 11);
        add("piccolo_saiyan", "piccolo", "Saiyan Saga", Branch.BASE, "", "cs_piccolo", 20);
        add("gohan_kid", "gohan", "Kid Gohan", Branch.BASE, "", "cs_kidgohan", 30);
        add("raditz", "raditz", "Raditz", Branch.BASE, "", "cs_raditz", 40);
        add("krillin", "krillin", "Krillin", Branch.BASE, "", "cs_krillin", 50);
        add("yamcha", "yamcha", "Yamcha", Branch.BASE, "", "cs_yamcha", 60);
        add("roshi_master", "roshi", "Master Roshi", Branch.BASE, "", "cs_masterroshi", 65);
        add("nappa", "nappa", "Nappa", Branch.BASE, "", "cs_nappa", 70);
        add("vegeta_saiyan", "vegeta_early", "Saiyan Saga", Branch.BASE, "", "cs_vegeta_saiyansaga", 80);
        add("vegeta_oozaru", "vegeta_early", "Great Ape", Branch.FORM, "vegeta_saiyan", "cs_greatapevegeta", 81);
        add("vegeta_namek", "vegeta_namek", "Namek Saga", Branch.BASE, "", "cs_vegetabase_cellsaga", 100);
        add("ginyu", "ginyu", "Captain Ginyu", Branch.BASE, "", "cs_captainginyu", 110);

        add("frieza_first", "frieza", "First Form", Branch.BASE, "", "cs_frieza_firstform", 120);
        add("frieza_second", "frieza", "Second Form", Branch.FORM, "frieza_first", "cs_frieza_secondform", 121);
        add("frieza_third", "frieza", "Third Form", Branch.FORM, "frieza_second", "cs_frieza_thirdform", 122);
        add("frieza_final", "frieza", "Final Form", Branch.FORM, "frieza_third", "cs_frieza_finalform", 123);
        add("frieza_full_power", "frieza", "100% Full Power", Branch.FORM, "frieza_final", "cs_frieza_fullpower", 124);
        // A parent can have several children (frieza_final parents the 100% Full Power, Mecha and
        // Golden entries), so parent links form a tree rather than a chain.
        add("frieza_mecha", "frieza", "Mecha (Final skin)", Branch.BONUS_SKIN, "frieza_final", "cs_mechafrieza", 125);
        add("frieza_golden", "frieza", "Golden", Branch.FORM, "frieza_final", "cs_goldenfrieza", 126);
        add("frieza_black", "frieza", "Black", Branch.FORM, "frieza_golden", "cs_blackfrieza", 127);

        add("goku_namek", "goku_namek", "Namek Base", Branch.BASE, "", "cs_gokubase_midsaga", 130);
        add("goku_namek_ssj", "goku_namek", "Super Saiyan", Branch.FORM, "goku_namek", "cs_gokussj_midsaga", 131);

        add("trunks_future", "trunks_future", "Future Trunks", Branch.BASE, "", "cs_trunksbase", 200);
        add("trunks_future_ssj", "trunks_future", "Super Saiyan", Branch.FORM, "trunks_future", "cs_trunks_ssj", 201);
        add("trunks_grade3", "trunks_future", "Super Grade", Branch.FORM, "trunks_future_ssj", "cs_trunks_super", 202);
        add("gero", "gero", "Dr. Gero", Branch.BASE, "", "cs_dr.gero", 210);
        add("android_16", "android_16", "Android 16", Branch.BASE, "", "cs_android16", 220);
        add("android_17", "android_17", "Android 17", Branch.BASE, "", "cs_android17", 221);
        add("android_18", "android_18", "Android 18", Branch.BASE, "", "cs_android18", 222);
        add("vegeta_android", "vegeta_cell", "Cell Saga", Branch.BASE, "", "cs_vegetabase_cellsaga", 230);
        add("vegeta_android_ssj", "vegeta_cell", "Super Saiyan", Branch.FORM, "vegeta_android", "cs_vegetassj_midsaga", 231);
        add("vegeta_grade2", "vegeta_cell", "Super Vegeta", Branch.FORM, "vegeta_android_ssj", "cs_vegetassj_midsaga", 232);
        add("cell_imperfect", "cell", "Imperfect", Branch.BASE, "", "cs_imperfectcell", 240);
        add("cell_semi", "cell", "Semi-Perfect", Branch.FORM, "cell_imperfect", "cs_semiperfectcell", 241);
        add("cell_perfect", "cell", "Perfect", Branch.FORM, "cell_semi", "cs_perfectcell", 242);
        add("cell_super", "cell", "Super Perfect", Branch.FORM, "cell_perfect", "cs_perfectcell", 243);

        // Files into the piccolo family despite order 250, so it sorts after piccolo_saiyan (20)
        // inside that family while the family itself still sorts by its root's 20.
        add("piccolo_kami", "piccolo", "Kami-Fused", Branch.FORM, "piccolo_saiyan", "cs_kamipiccolo", 250);
        add("gohan_cell", "gohan_cell", "Cell Games", Branch.BASE, "", "cs_gohanbase_cellgames", 260);
        add("gohan_cell_ssj", "gohan_cell", "Super Saiyan", Branch.FORM, "gohan_cell", "cs_gohanbase_cellgames", 261);
        add("gohan_cell_ssj2", "gohan_cell", "Super Saiyan 2", Branch.FORM, "gohan_cell_ssj", "cs_gohanssj2_cellgames", 262);

        add("goku_end", "goku_late", "End Saga Base", Branch.BASE, "", "cs_gokubase_endsaga", 300);
        add("goku_end_ssj", "goku_late", "Super Saiyan", Branch.FORM, "goku_end", "cs_gokussj_endsaga", 301);
        add("goku_end_ssj2", "goku_late", "Super Saiyan 2", Branch.FORM, "goku_end_ssj", "cs_gokussj_endsaga", 302);
        add("goku_end_ssj3", "goku_late", "Super Saiyan 3", Branch.FORM, "goku_end_ssj2", "cs_gokussj3_endsaga", 303);
        // These four fusions belong to goku_late here, so families() can show each one in
        // goku_late, in vegeta_late and in its fusion_gogeta or fusion_vegito family.
        add("gogeta_super", "goku_late", "Gogeta (Super)", Branch.FUSION_ABOVE, "goku_end", "cs_gogetabase_super", 304);
        add("gogeta_z", "goku_late", "Super Gogeta", Branch.FUSION_ABOVE, "goku_end", "cs_supergogeta", 305);
        add("vegito", "goku_late", "Vegito", Branch.FUSION_BELOW, "goku_end", "cs_vegito", 306);
        add("vegito_ssj", "goku_late", "Super Vegito", Branch.FUSION_BELOW, "vegito", "cs_supervegito", 307);

        add("vegeta_end", "vegeta_late", "End Saga Base", Branch.BASE, "", "cs_vegetabase_endsaga", 310);
        add("vegeta_end_ssj", "vegeta_late", "Super Saiyan", Branch.FORM, "vegeta_end", "cs_vegetassj_endsaga", 311);
        add("vegeta_end_ssj2", "vegeta_late", "Super Saiyan 2", Branch.FORM, "vegeta_end_ssj", "cs_vegetassj_endsaga", 312);
        add("vegeta_majin", "vegeta_late", "Majin Vegeta", Branch.FORM, "vegeta_end_ssj2", "cs_majinvegeta", 313);

        add("trunks_kid", "trunks_kid", "Kid Trunks", Branch.BASE, "", "cs_kidtrunksbase", 320);
        add("trunks_kid_ssj", "trunks_kid", "Super Saiyan", Branch.FORM, "trunks_kid", "cs_kidtrunksbase", 321);
        add("gohan_end", "gohan_late", "End Saga", Branch.BASE, "", "cs_gohanbase_endsaga", 330);
        add("gohan_end_ssj", "gohan_late", "Super Saiyan", Branch.FORM, "gohan_end", "cs_gohanbase_endsaga", 331);
        add("gohan_end_ssj2", "gohan_late", "Super Saiyan 2", Branch.FORM, "gohan_end_ssj", "cs_gohanssj2_cellgames", 332);
        add("gohan_ultimate", "gohan_late", "Ultimate", Branch.FORM, "gohan_end", "cs_mysticgohan", 333);
        // No portrait, so this entry's icon is null.
        addWithoutIcon("babidi", "babidi", "Babidi", Branch.BASE, "", 340);
        add("majin_buu", "buu", "Majin Buu", Branch.BASE, "", "cs_majinbuu", 350);
        add("evil_buu", "buu", "Evil Buu", Branch.FORM, "majin_buu", "cs_superbuu", 351);
        add("super_buu", "buu", "Super Buu", Branch.FORM, "evil_buu", "cs_superbuu", 352);
        add("buuhan", "buu", "Gohan Absorbed", Branch.FORM, "super_buu", "cs_superbuu", 353);
        add("kid_buu", "buu", "Kid Buu", Branch.FORM, "super_buu", "cs_kidbuu", 354);

        add("cooler", "cooler", "Cooler", Branch.BASE, "", "cs_cooler", 400);
        add("cooler_final", "cooler", "Fifth Form", Branch.FORM, "cooler", "cs_cooler_finalform", 401);
        add("broly", "broly_z", "Broly", Branch.BASE, "", "cs_brolybase", 410);
        add("broly_ssj", "broly_z", "Super Saiyan", Branch.FORM, "broly", "cs_brolybase", 411);
        add("broly_lssj", "broly_z", "Legendary", Branch.FORM, "broly_ssj", "cs_lssjbroly", 412);
        addWithoutIcon("janemba", "janemba", "Super Janemba", Branch.BASE, "", 420);

        add("beerus_master", "beerus", "Beerus", Branch.BASE, "", "cs_beerus", 500);
        add("whis_master", "whis", "Whis", Branch.BASE, "", "cs_whis", 510);
        add("frost_base", "frost", "First Form", Branch.BASE, "", "cs_frost_firstform", 520);
        add("frost_final", "frost", "Final Form", Branch.FORM, "frost_base", "cs_frost_finalform", 521);
        add("jiren", "jiren", "Jiren", Branch.BASE, "", "cs_jiren", 530);
        add("goku_black", "goku_black", "Goku Black", Branch.BASE, "", "cs_gokublack", 540);
        add("goku_black_rose", "goku_black", "Rosé", Branch.FORM, "goku_black", "cs_gokublack_rose", 541);
        add("fused_zamasu", "zamasu", "Fused Zamasu", Branch.BASE, "", "cs_fusedzamasu", 542);
        add("fused_zamasu_corrupted", "zamasu", "Corrupted", Branch.FORM, "fused_zamasu", "cs_fusedzamasu_corrupted", 543);
        add("bardock_canon", "bardock", "Bardock", Branch.BASE, "", "cs_bardock", 550);
        add("broly_super_base", "broly_super", "Base", Branch.BASE, "", "cs_brolybase_super", 560);
        add("broly_super_ssj", "broly_super", "Super Saiyan", Branch.FORM, "broly_super_base", "cs_brolyssj_super", 561);
        add("broly_super_full_power", "broly_super", "Full Power", Branch.FORM, "broly_super_ssj", "cs_brolylssj_super", 562);

        add("bergamo", "bergamo", "Bergamo", Branch.BASE, "", "cs_bergamo", 570);
        add("cabba_base", "cabba", "Cabba", Branch.BASE, "", "cs_cabbabase", 580);
        add("caulifla_base", "caulifla", "Caulifla", Branch.BASE, "", "cs_cauliflabase", 590);
        add("kale_base", "kale", "Kale", Branch.BASE, "", "cs_kalebase", 600);
        add("kefla", "kefla", "Kefla", Branch.BASE, "", "cs_keflabase", 610);
        add("future_gohan_custom", "future_gohan", "Future Gohan", Branch.BASE, "", "cs_gohanbase_cellsaga", 620);

        // goku_super and vegeta_super contain only bonus skins and no BASE entry, so families()
        // falls back to the first fighter as their root.
        add("goku_whis_gi", "goku_super", "Whis Gi", Branch.BONUS_SKIN, "", "cs_gokubase_super", 630);
        add("vegeta_god_whis_armor", "vegeta_super", "God / Whis Armor", Branch.BONUS_SKIN, "", "cs_vegetassg_super", 640);

        add("goku_gt_base", "goku_gt", "GT Base", Branch.BASE, "", "cs_gtgokubase", 650);
        add("goku_gt_ssj4", "goku_gt", "Super Saiyan 4", Branch.FORM, "goku_gt_base", "cs_gokussj4_gt", 651);
        add("vegeta_gt_base", "vegeta_gt", "GT Base", Branch.BASE, "", "cs_vegetabase_gt", 660);
        add("vegeta_gt_ssj4", "vegeta_gt", "Super Saiyan 4", Branch.FORM, "vegeta_gt_base", "cs_vegetassj4_gt", 661);
        // Alone in gogeta_gt with no BASE entry, so this fighter becomes its family's root through
        // the fallback.
        add("gogeta_gt_ssj4", "gogeta_gt", "Super Saiyan 4", Branch.FUSION_ABOVE, "goku_gt_ssj4", "cs_gogetassj4_gt", 662);
        add("goku_ssj4_daima", "goku_daima", "Daima Super Saiyan 4", Branch.BASE, "", "cs_gokussj4_daima", 670);

        add("gas_young", "gas", "Young", Branch.BASE, "", "cs_younggas", 680);
        add("gas_adult", "gas", "Adult", Branch.FORM, "gas_young", "cs_adultgas", 681);
        add("gas_awakened_aging", "gas", "Awakened (Aging)", Branch.FORM, "gas_adult", "cs_gasawakened", 682);
        addWithoutIcon("karin_master", "karin", "Korin", Branch.BASE, "", 690);
        addWithoutIcon("oldkai_master", "oldkai", "Elder Kai", Branch.BASE, "", 691);
        add("sonic", "sonic", "Sonic / Super", Branch.BASE, "", "cs_sonic", 900);
    }

    private TournamentFighterCatalog() {}

    /**
     * Unknown ids get a BASE entry whose label is the fighter's name, with no parent and no icon;
     * for example "foo_bar" gets family "foo" and order 700 plus its stableOrder offset.
     */
    public static Entry entryFor(SparringRoster.Fighter fighter) {
        Entry exact = ENTRIES.get(fighter.id());
        if (exact != null) return exact;
        String family = inferFamily(fighter.id());
        return new Entry(fighter.id(), family, fighter.name(), Branch.BASE, "", null, 700 + stableOrder(fighter.id()));
    }

    /**
     * Reads only catalogued entries, so fighters known only through the entryFor fallback never
     * appear here.
     */
    public static List<Entry> familyEntries(String familyId) {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : ENTRIES.values()) {
            if (entry.familyId().equals(familyId)) result.add(entry);
        }
        // vegeta_late also receives the four goku_late fusions, and the contains check keeps an
        // entry from being added twice.
        if ("vegeta_late".equals(familyId)) {
            for (Entry entry : ENTRIES.values()) {
                if (List.of("gogeta_super", "gogeta_z", "vegito", "vegito_ssj").contains(entry.fighterId())
                        && !result.contains(entry)) {
                    result.add(entry);
                }
            }
        }
        // Sorting purely by order puts the fusions (304 to 307) ahead of vegeta_end (310) through
        // vegeta_majin (313) in this list.
        result.sort(Comparator.comparingInt(Entry::introductionOrder));
        return List.copyOf(result);
    }

    /**
     * Ties on introduction order fall back to id, which keeps fallback fighters with colliding
     * offsets in a fixed order.
     */
    public static List<SparringRoster.Fighter> sortByIntroduction(List<SparringRoster.Fighter> fighters) {
        return fighters.stream()
                .sorted(Comparator.comparingInt((SparringRoster.Fighter fighter) -> entryFor(fighter).introductionOrder())
                        .thenComparing(SparringRoster.Fighter::id))
                .toList();
    }

    /**
     * Groups fighters by family in introduction order, attaches fusions to vegeta_late, adds the
     * standalone fusion families, then sorts the families by their root's order.
     */
    public static List<Family> families(List<SparringRoster.Fighter> fighters) {
        // LinkedHashMap keeps groups in first-seen order, and since input is pre-sorted each
        // group's list is already in introduction order.
        Map<String, List<SparringRoster.Fighter>> grouped = new LinkedHashMap<>();
        for (SparringRoster.Fighter fighter : sortByIntroduction(fighters)) {
            grouped.computeIfAbsent(entryFor(fighter).familyId(), ignored -> new ArrayList<>()).add(fighter);
        }
        Map<String, SparringRoster.Fighter> byId = new HashMap<>();
        // Built from the raw input, so for a repeated id the later fighter wins the lookup.
        for (SparringRoster.Fighter fighter : fighters) byId.put(fighter.id(), fighter);
        appendConnectedFusions(grouped, "vegeta_late", byId);
        List<Family> result = new ArrayList<>();
        for (var group : grouped.entrySet()) {
            List<SparringRoster.Fighter> variants = List.copyOf(group.getValue());
            // The first BASE fighter is the root; a family with none, such as goku_super, uses its
            // first fighter.
            SparringRoster.Fighter root = variants.stream()
                    .filter(fighter -> entryFor(fighter).branch() == Branch.BASE)
                    .findFirst()
                    .orElse(variants.get(0));
            result.add(new Family(group.getKey(), familyLabel(root), root, variants));
        }
        // Added whenever any listed fighter is present, independently of the goku_late and
        // vegeta_late groups that may already hold the same fighters.
        addDirectFusionFamily(result, "fusion_gogeta", "Gogeta", byId, List.of("gogeta_super", "gogeta_z"));
        addDirectFusionFamily(result, "fusion_vegito", "Vegito", byId, List.of("vegito", "vegito_ssj"));
        // List.sort is stable, so families whose roots share an order keep their insertion order.
        result.sort(Comparator.comparingInt(family -> entryFor(family.root()).introductionOrder()));
        return List.copyOf(result);
    }

    /**
     * Mutates the group list in place; computeIfAbsent created it as an ArrayList, so the change
     * is visible to families().
     */
    private static void appendConnectedFusions(
            Map<String, List<SparringRoster.Fighter>> grouped,
            String familyId,
            Map<String, SparringRoster.Fighter> byId
    ) {
        List<SparringRoster.Fighter> family = grouped.get(familyId);
        // Fusions are attached only if at least one vegeta_late fighter was in the input.
        if (family == null) return;
        for (String fighterId : List.of("gogeta_super", "gogeta_z", "vegito", "vegito_ssj")) {
            SparringRoster.Fighter fighter = byId.get(fighterId);
            if (fighter != null && !family.contains(fighter)) family.add(fighter);
        }
        // Own-family fighters sort before borrowed ones, then by order, giving vegeta_end 310
        // through vegeta_majin 313 followed by gogeta_super 304 through vegito_ssj 307.
        family.sort(Comparator.comparingInt((SparringRoster.Fighter fighter) ->
                        familyId.equals(entryFor(fighter).familyId()) ? 0 : 1)
                .thenComparingInt(fighter -> entryFor(fighter).introductionOrder()));
    }

    private static void addDirectFusionFamily(
            List<Family> result,
            String id,
            String label,
            Map<String, SparringRoster.Fighter> byId,
            List<String> fighterIds
    ) {
        // Keeps the order of fighterIds rather than introduction order, drops ids absent from the
        // input, and the first present fighter becomes root.
        List<SparringRoster.Fighter> variants = fighterIds.stream()
                .map(byId::get)
                .filter(Objects::nonNull)
                .toList();
        if (!variants.isEmpty()) result.add(new Family(id, label, variants.get(0), variants));
    }

    /**
     * Preserves the family's own fighter order.
     */
    public static List<SparringRoster.Fighter> branchFighters(Family family, Branch branch) {
        return family.fighters().stream()
                .filter(fighter -> entryFor(fighter).branch() == branch)
                .toList();
    }

    /**
     * FORM shows the raw family id with underscores, for example "Form of goku_late", while BASE
     * turns the id into "goku late".
     */
    public static String branchHint(Entry entry) {
        return switch (entry.branch()) {
            case FUSION_ABOVE -> "Connected fusion branch above";
            case FUSION_BELOW -> "Connected fusion branch below";
            case FORM -> "Form of " + entry.familyId();
            case BONUS_SKIN -> "Bonus skin";
            default -> entry.familyId().replace('_', ' ');
        };
    }

    private static String familyLabel(SparringRoster.Fighter root) {
        Entry entry = entryFor(root);
        // goku_black is excluded so it keeps its root's name instead of "Goku"; a fallback family
        // such as "goku" has no underscore after the prefix and also uses the root name.
        if (entry.familyId().startsWith("goku_") && !"goku_black".equals(entry.familyId())) return "Goku";
        if (entry.familyId().startsWith("vegeta_")) return "Vegeta";
        // future_gohan does not start with "gohan_", so it uses its root's name.
        if (entry.familyId().startsWith("gohan_")) return "Gohan";
        return root.name();
    }

    /**
     * Builds the icon from the given texture name through icon().
     */
    private static void add(String fighterId, String familyId, String variantLabel, Branch branch,
                            String parentFighterId, String icon, int introductionOrder) {
        ENTRIES.put(fighterId, new Entry(fighterId, familyId, variantLabel, branch, parentFighterId,
                icon(icon), introductionOrder));
    }

    private static void addWithoutIcon(String fighterId, String familyId, String variantLabel, Branch branch,
                                       String parentFighterId, int introductionOrder) {
        ENTRIES.put(fighterId, new Entry(fighterId, familyId, variantLabel, branch, parentFighterId,
                null, introductionOrder));
    }

    /**
     * For example "cs_dr.gero" becomes noeabosses:textures/gui/tournament/fighters/cs_dr.gero.png;
     * the name is lower-cased with Locale.ROOT so the path does not depend on the system locale.
     */
    private static ResourceLocation icon(String name) {
        return ResourceLocation.fromNamespaceAndPath("noeabosses",
                "textures/gui/tournament/fighters/" + name.toLowerCase(Locale.ROOT) + ".png");
    }

    // Uncatalogued fighters are grouped by the id prefix before the first underscore.
    private static String inferFamily(String fighterId) {
        int split = fighterId.indexOf('_');
        // An id with no underscore, or one starting with an underscore (split of 0), is used whole
        // as its family.
        return split > 0 ? fighterId.substring(0, split) : fighterId;
    }

    // Deterministic order offset for uncatalogued fighters.
    private static int stableOrder(String fighterId) {
        // floorMod keeps the offset in 0 to 189 even for a negative hash, so fallback orders land
        // between 700 and 889, after every catalogued entry but sonic at 900.
        return Math.floorMod(fighterId.hashCode(), 190);
    }
}
