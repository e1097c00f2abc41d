/*
 * Rebuilds the list of form nodes that the radial menu's moreForms call returns, after the
 * original has run. Created custom forms go first, but only when the client knows the owner state.
 * The Orange Piccolo, Majin Android and Gamma heads are then each pushed to the front in that
 * order, so the last one applied ends up first. Each step flattens the "more" node, drops entries
 * matching the form being placed, and refolds the list so at most five slots show, with the fifth
 * becoming a "moreforms" node once six or more entries remain.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.GammaData;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.CustomFormTierOneRadialNode;
import com.dramenix.noeabosses.client.GammaClientPacketHandler;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.FormGroupHeadNode;
import com.dragonminez.client.gui.radial.nodes.FormSelectNode;
import com.dragonminez.client.gui.radial.nodes.MoreNode;
import com.dragonminez.client.gui.radial.nodes.RadialForms;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RadialForms.class, remap = false)
public abstract class GammaRadialPlacementMixin {
    @Inject(method = "moreForms", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noeabosses$addGammaToExtraForms(StatsData stats, CallbackInfoReturnable<List<RadialNode>> cir) {
        // Without a local player there is no UUID for the client-state lookups, so the method
        // returns early and the original list stands unchanged.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || stats == null || stats.getCharacter() == null) return;
        String race = stats.getCharacter().getRaceName();
        List<RadialNode> nodes = cir.getReturnValue();
        V090Data customForms = V090ClientState.get(player.m_20148_());
        boolean ownerStateKnown = V090ClientState.hasOwnerState(player.m_20148_());
        // A custom form counts as present once its tier is reached or its created flag is set; the
        // second one only changes how the tier-one node is built.
        boolean showFirstCustomForm = customForms.customFormTier >= 1 || customForms.customFormCreated;
        boolean showSecondCustomForm = customForms.customFormTier >= 2 || customForms.customForm2Created;

        List<RadialNode> createdForms = new ArrayList<>();
        // The created list stays empty until owner state has arrived, but composeCreatedForms
        // still runs, so Beast filtering and the five-slot refold happen either way.
        if (ownerStateKnown && showFirstCustomForm) {
            createdForms.add(new CustomFormTierOneRadialNode(race, showSecondCustomForm));
        }
        nodes = composeCreatedForms(nodes, createdForms, stats);

        // Level 1 of pureprogress adds the Orange Piccolo head with no children; level 2 also
        // gives it a Giant Orange Piccolo child.
        if ("namekian".equalsIgnoreCase(race) && stats.getSkills().getSkillLevel("pureprogress") >= 1) {
            List<RadialNode> orangePiccoloChildren = new ArrayList<>();
            if (stats.getSkills().getSkillLevel("pureprogress") >= 2) {
                orangePiccoloChildren.add(new FormSelectNode("namekian", "pureprogress", "giantorangepiccolo", false));
            }
            RadialNode orangePiccolo = new FormGroupHeadNode("namekian", "pureprogress", "orangepiccolo", false, orangePiccoloChildren);
            nodes = prioritizeSpecial(nodes, orangePiccolo, "pureprogress", "orangepiccolo");
        }

        boolean majinAndroidOwned = ownerStateKnown && customForms.majinAndroidUnlocked;
        if ("human".equalsIgnoreCase(race) && majinAndroidOwned) {
            RadialNode majinAndroid = new FormGroupHeadNode("human", "majinandroidforms", "majinandroid", false, List.of());
            nodes = prioritizeSpecial(nodes, majinAndroid, "majinandroidforms", "majinandroid");
        }

        // Prefers the data the packet handler holds for this player and falls back to
        // GammaData.get on the player only when nothing has been received.
        GammaData syncedSyndrome = GammaClientPacketHandler.get(player.m_20148_());
        GammaData syndrome = syncedSyndrome != null ? syncedSyndrome : GammaData.get(player);
        boolean gammaUnlocked = syndrome.gammaUnlocked;
        if (gammaUnlocked && ("human".equalsIgnoreCase(race) || "bioandroid".equalsIgnoreCase(race))) {
            List<String> forms = List.of("gamma", "gamma120", "gamma150");
            List<RadialNode> children = new ArrayList<>();
            // Index 0 becomes the group head and indices 1 and 2 its children, so gamma carries
            // gamma120 and gamma150 under it.
            for (int i = 1; i < forms.size(); i++) children.add(new FormSelectNode(race, "androidforms", forms.get(i), false));
            RadialNode head = new FormGroupHeadNode(race, "androidforms", forms.get(0), false, children);
            nodes = prioritizeGamma(nodes, head);
        }
        // Set even when no special branch fired, because composeCreatedForms has already rebuilt
        // and refolded the list.
        cir.setReturnValue(nodes);
    }

    @Unique
    private static List<RadialNode> prioritizeGamma(List<RadialNode> nodes, RadialNode gamma) {
        return prioritizeSpecial(nodes, gamma, "androidforms", "gamma");
    }

    @Unique
    private static List<RadialNode> composeCreatedForms(List<RadialNode> nodes,
                                                        List<RadialNode> createdForms, StatsData stats) {
        // The Beast leaves these forms only where the stack forms put it under a selectable Ultimate.
        boolean beastUnderUltimate = !TransformationsHelper.getSelectableStackFormNames(stats, "ultimate").isEmpty();
        return prioritizeCreatedForms(beastUnderUltimate ? removeStandaloneBeast(nodes) : nodes, createdForms);
    }

    @Unique
    private static ArrayList<RadialNode> removeStandaloneBeast(List<RadialNode> nodes) {
        ArrayList<RadialNode> kept = new ArrayList<>();
        for (RadialNode node : nodes) {
            // Any order key containing "beast", in any case, is dropped, so both Beast groups and
            // single Beast forms leave the top level.
            if (node.orderKey().toLowerCase(Locale.ROOT).contains("beast")) continue;
            if (node instanceof MoreNode more) {
                // Recurses into "more" nodes and keeps one only if something survives, rebuilt
                // under the same category key.
                ArrayList<RadialNode> options = removeStandaloneBeast(more.options());
                if (!options.isEmpty()) kept.add(new MoreNode(more.categoryKey(), options));
                continue;
            }
            kept.add(node);
        }
        return kept;
    }

    @Unique
    private static List<RadialNode> prioritizeCreatedForms(List<RadialNode> nodes,
                                                           List<RadialNode> createdForms) {
        // Keyed by lower-cased order key with putIfAbsent, so the first node with a key wins and
        // later duplicates, including those found inside "more" nodes, are dropped while insertion
        // order is kept.
        LinkedHashMap<String, RadialNode> preserved = new LinkedHashMap<>();
        collectNonCreatedForms(nodes, preserved);
        ArrayList<RadialNode> ordered = new ArrayList<>(createdForms);
        ordered.addAll(preserved.values());
        // At most five slots; anything past the fourth goes into a "more" node.
        if (ordered.size() <= 5) return ordered;
        // Example: with 7 entries, entries 0 to 3 stay as slots and entries 4 to 6 go into the
        // "moreforms" node, giving five slots.
        ArrayList<RadialNode> result = new ArrayList<>(ordered.subList(0, 4));
        result.add(new MoreNode("moreforms", new ArrayList<>(ordered.subList(4, ordered.size()))));
        return result;
    }

    @Unique
    private static void collectNonCreatedForms(List<RadialNode> nodes,
                                               LinkedHashMap<String, RadialNode> preserved) {
        for (RadialNode node : nodes) {
            if (node instanceof MoreNode more) {
                collectNonCreatedForms(more.options(), preserved);
                continue;
            }
            String key = node.orderKey().toLowerCase(Locale.ROOT);
            // Skips every existing created-forms node, whether bare, grouped, stack-grouped or a
            // single form, because the fresh createdForms list takes their place at the front.
            if (key.equals("createdforms") || key.equals("group:createdforms")
                    || key.equals("group:stack:createdforms") || key.startsWith("form:createdforms:")) continue;
            preserved.putIfAbsent(key, node);
        }
    }

    @Unique
    private static List<RadialNode> prioritizeSpecial(List<RadialNode> nodes, RadialNode special,
                                                      String groupMarker, String formMarker) {
        ArrayList<RadialNode> ordered = new ArrayList<>();
        for (RadialNode node : nodes) {
            // Only one level of "more" is flattened; a nested "more" node inside the options is
            // added as a single entry.
            if (node instanceof MoreNode more) ordered.addAll(more.options());
            else ordered.add(node);
        }
        // Removes any earlier copy of this form before the new head goes to index 0, so applying
        // the same special twice leaves only one copy.
        ordered.removeIf(node -> isSpecial(node, groupMarker, formMarker));
        ordered.add(0, special);
        if (ordered.size() <= 5) return ordered;

        ArrayList<RadialNode> result = new ArrayList<>(ordered.subList(0, 4));
        result.add(new MoreNode("moreforms", new ArrayList<>(ordered.subList(4, ordered.size()))));
        return result;
    }

    /**
     * Matches the bare group marker and its "group:", "group:stack:" and "stack:" forms exactly.
     * Any other key matches only if it contains both the group marker and the form marker, so a
     * key holding "androidforms" and "gamma" is removed, while one holding "androidforms" with
     * other form text is kept.
     */
    private static boolean isSpecial(RadialNode node, String groupMarker, String formMarker) {
        String key = node.orderKey().toLowerCase(Locale.ROOT);
        return key.equals(groupMarker)
                || key.equals("group:" + groupMarker)
                || key.equals("group:stack:" + groupMarker)
                || key.equals("stack:" + groupMarker)
                || key.contains(groupMarker) && (key.contains(formMarker) || key.equals(groupMarker));
    }
}
