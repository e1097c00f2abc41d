/*
 * Runs Test Lab requests on the server for one player: handle checks authorization against the
 * current policy snapshot, then passes the action to a local helper or another service, with
 * results reported in chat. The render gallery spawns four frozen, tagged divine mobs in a row in
 * front of the player. Clearing finds those mobs again by that tag within a box around the player,
 * and spawning clears first so galleries do not stack. The Beerus travel diagnostic scans the
 * space-pod destination list and sums up registry, unlock and dimension state in one coloured
 * line. The God Ki inspection looks up the active form in a ledger and prints its visual profile.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side diagnostics and test helpers for the v0.95 Test Lab. */
public final class V095TestLabService
{
    /**
     * Entity tag stamped on every gallery mob; clearing selects by this tag alone, so other
     * entities nearby are left alone.
     */
    private static final String GALLERY_TAG = "noeabosses.v095.divine_render_gallery";
    /**
     * Added on each side of the player's bounding box when clearing, so gallery mobs up to 96
     * blocks away along each axis are still found.
     */
    private static final double GALLERY_RADIUS = 96.0D;

    private V095TestLabService() {}

    public static void handle(ServerPlayer player, V095TestAction action)
    {
        // An unauthorized player gets a red notice and no action runs.
        if (!authorized(player))
        {
            player.m_213846_(Component.m_237113_("The v0.95 Test Lab is limited to the single-player owner or server operators.").m_130940_(ChatFormatting.RED));
            return;
        }
        switch (action)
        {
            case SPAWN_DIVINE_RENDER_GALLERY -> spawnGallery(player);
            case CLEAR_DIVINE_RENDER_GALLERY -> clearGallery(player);
            case DIAGNOSE_BEERUS_TRAVEL -> diagnoseBeerusTravel(player);
            case UNLOCK_BEERUS_TRAVEL -> DivineVisitorEvents.unlock(player);
            case DIAGNOSE_V095_FOUNDATION -> V095AdminService.report(player.m_20203_(), player);
            case INSPECT_FORM_COMPOSITION -> FormCompositionShadowService.report(player.m_20203_(), player);
            case INSPECT_FUSION_COMPOSITION -> FusionCompositionAuthority.report(player.m_20203_(), player);
            case INSPECT_GOD_KI_VARIANT -> inspectGodKiVariant(player);
            case PREVIEW_UI_DODGE -> DodgeCueService.preview(player);
            case PREPARE_DESTROYER_PROGRESSION -> DestroyerRoleService.grantTestProgress(player);
        }
    }

    /** Operators at the configured level, or the single-player owner when the policy allows it. */
    static boolean authorized(ServerPlayer player)
    {
        // The policy is read fresh on each call, so a changed permission level or owner setting
        // applies to the next request.
        V095ServerPolicySnapshot policy = V095ServerPolicySnapshot.current();
        return player.m_20310_(policy.diagnosticsPermissionLevel())
                || (policy.allowSingleplayerOwnerDiagnostics() && player.f_8924_.m_7779_(player.m_36316_()));
    }

    /**
     * Returns how many of the four mobs the level accepted; a null from creation is skipped,
     * leaving that slot empty rather than shifting the others along.
     */
    public static int spawnGallery(ServerPlayer player)
    {
        // Removes any earlier gallery within range first, so repeated spawns replace the subjects
        // rather than adding more.
        clearGalleryEntities(player);
        ServerLevel level = player.m_284548_();
        // Degrees to radians (pi/180); for yaw 0, forward is (0,0,1) and the perpendicular built
        // next is (1,0,0).
        float yaw = player.m_146908_() * 0.017453292F;
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        // The row centre sits 7 blocks ahead at the player's height, e.g. a player at (0,64,0)
        // with yaw 0 gives (0,64,7).
        Vec3 row = player.m_20182_().m_82549_(forward.m_82490_(7.0D));
        // Each index pairs one entity type with the label and lateral offset at the same index, so
        // the three arrays must stay the same length and order.
        Mob[] mobs = new Mob[]{
            MainEntities.MASTER_BEERUS.get().m_20615_(level),
            DivineEntities.BEERUS_BOSS.get().m_20615_(level),
            MainEntities.MASTER_WHIS.get().m_20615_(level),
            DivineEntities.WHIS_BOSS.get().m_20615_(level)
        };
        String[] labels = {"Beerus — Master render path", "Beerus — Saga render path", "Whis — Master render path", "Whis — Saga render path"};
        // Offsets along the perpendicular, 2.4 blocks apart and symmetric about the centre; with
        // yaw 0 the mobs land at x = -3.6, -1.2, 1.2, 3.6 and z = 7.
        double[] lateral = {-3.6D, -1.2D, 1.2D, 3.6D};
        int spawned = 0;
        for (int index = 0; index < mobs.length; index++)
        {
            Mob mob = mobs[index];
            if (mob == null) continue;
            Vec3 position = row.m_82549_(right.m_82490_(lateral[index]));
            // Yaw plus 180 turns each mob back toward the player; head and body rotation are set
            // as well, so the mob faces that way as soon as it appears.
            mob.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_() + 180.0F, 0.0F);
            mob.m_5616_(player.m_146908_() + 180.0F);
            mob.m_5618_(player.m_146908_() + 180.0F);
            // Frozen, silent, invulnerable and persistent so the subject stays in place for
            // inspection; the tag added below is what clearing matches.
            mob.m_21557_(true);
            mob.m_20225_(true);
            mob.m_20331_(true);
            mob.m_21530_();
            mob.m_20049_(GALLERY_TAG);
            mob.m_6593_(Component.m_237113_(labels[index]));
            mob.m_20340_(true);
            // Counts only mobs the level actually added, since the add call returns false when the
            // spawn is rejected.
            if (level.m_7967_(mob)) spawned++;
        }
        // Green only when all four spawned; a missing type or a rejected spawn shows yellow.
        player.m_213846_(Component.m_237113_("Spawned " + spawned + " divine render subjects. Walk around them to inspect both faces of ears and halos.")
                .m_130940_(spawned == 4 ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        return spawned;
    }

    /**
     * Returns the number removed, 0 when none were in range, and reports that count either way.
     */
    public static int clearGallery(ServerPlayer player)
    {
        int removed = clearGalleryEntities(player);
        player.m_213846_(Component.m_237113_("Cleared " + removed + " nearby v0.95 divine render subject(s).").m_130940_(ChatFormatting.YELLOW));
        return removed;
    }

    /**
     * Searches the player's box grown by 96 blocks for entities other than the player that carry
     * the gallery tag, discards each, and returns how many matched.
     */
    private static int clearGalleryEntities(ServerPlayer player)
    {
        ServerLevel level = player.m_284548_();
        AABB bounds = player.m_20191_().m_82400_(GALLERY_RADIUS);
        List<Entity> entities = level.m_6249_(player, bounds, entity -> entity.m_19880_().contains(GALLERY_TAG));
        entities.forEach(Entity::m_146870_);
        return entities.size();
    }

    /**
     * Inspects only the first "beerus" definition, while countBeerus counts every entry with that
     * id so duplicates show in the report; green needs exactly one definition, a passing unlock
     * rule, a loaded target level and a "space" entry.
     */
    public static void diagnoseBeerusTravel(ServerPlayer player)
    {
        List<SpacePodDestinationDefinition> all = SpacePodDestinationRegistry.getServerDestinations();
        int firstBeerus = -1, countBeerus = 0, firstSpace = -1;
        SpacePodDestinationDefinition beerus = null;
        for (int i = 0; i < all.size(); i++)
        {
            SpacePodDestinationDefinition destination = all.get(i);
            // Recorded before the beerus filter, so the first "space" slot is found whatever id
            // the other entries have.
            if ("space".equals(destination.id()) && firstSpace < 0) firstSpace = i;
            if (!"beerus".equals(destination.id())) continue;
            if (firstBeerus < 0)
            {
                firstBeerus = i;
                beerus = destination;
            }
            countBeerus++;
        }
        // The tag is only reported; the colour ignores it, so a tagged player whose rule fails
        // still sees yellow.
        boolean unlockTag = player.m_19880_().contains("noeabosses.beerus_planet_unlocked");
        // A missing definition or a null rule counts as not unlocked.
        boolean unlockRule = beerus != null && beerus.unlockRules() != null && beerus.unlockRules().test(player);
        boolean targetLoaded = player.f_8924_.m_129880_(BeerusPlanetTravelService.DIMENSION) != null;
        boolean riding = player.m_20202_() instanceof SpacePodEntity;
        // Slots print -1 when not found, e.g. "slot=-1/5, definitions=0, dimension=missing".
        String dimension = beerus == null ? "missing" : beerus.dimension();
        ChatFormatting colour = beerus != null && countBeerus == 1 && unlockRule && targetLoaded && firstSpace >= 0
                ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
        player.m_213846_(Component.m_237113_("Beerus travel diagnostic: slot=" + firstBeerus + "/" + all.size()
                + ", definitions=" + countBeerus + ", dimension=" + dimension
                + ", unlockTag=" + unlockTag + ", rule=" + unlockRule
                + ", targetLoaded=" + targetLoaded + ", deepSpaceSlot=" + firstSpace
                + ", ridingPod=" + riding + ".").m_130940_(colour));
    }

    /**
     * A missing stats capability gives null data, which is passed to the enhancement check as it
     * is; the method ends with yellow unless that check passes.
     */
    public static void inspectGodKiVariant(ServerPlayer player)
    {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!GodKiEnhancementRules.isEnhancementActive(data))
        {
            player.m_213846_(Component.m_237113_("No active Enhance with God Ki stack was found.").m_130940_(ChatFormatting.YELLOW));
            return;
        }
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        // Exact match on race, form group and form first; only if that fails and the player's
        // fusionRecovery flag is set does it retry as a borrowed fusion form, which is looked up
        // without the race.
        GodKiVariantLedger.Entry entry = GodKiVariantLedger.find(character.getRaceName(), character.getActiveFormGroup(), character.getActiveForm());
        if (entry == null && V090Data.getOrMigrate(player).fusionRecovery)
        {
            entry = GodKiVariantLedger.findBorrowedFusionForm(character.getActiveFormGroup(), character.getActiveForm());
        }
        // There is no fallback palette: with no entry the report ends in red.
        if (entry == null)
        {
            player.m_213846_(Component.m_237113_("Unsupported exact God Ki combination; no fallback palette is active.").m_130940_(ChatFormatting.RED));
            return;
        }
        GodKiVariantLedger.VisualProfile visuals = entry.visuals();
        player.m_213846_(Component.m_237113_("God Ki form: " + entry.enhancedName()
                + " [" + entry.race() + "/" + entry.formGroup() + "/" + entry.form() + "]").m_130940_(ChatFormatting.AQUA));
        // The source kind's enum name prints with underscores as spaces, e.g. a constant A_B shows
        // as "A B".
        player.m_213846_(Component.m_237113_("Source: " + entry.sourceKind().name().replace('_', ' ')
                + " — " + entry.sourceReference() + ".").m_130940_(ChatFormatting.LIGHT_PURPLE));
        player.m_213846_(Component.m_237113_("Visual: " + entry.visualIdentity()
                + ", hair/body=" + hex(visuals.hairColor())
                + ", eyes=" + hex(visuals.eyeColor())
                + ", aura=" + hex(visuals.innerAuraColor()) + "/" + hex(visuals.outerAuraColor()) + "/" + hex(visuals.crownAuraColor())
                + ", particles=" + visuals.particlePattern() + ".").m_130940_(ChatFormatting.GREEN));
    }

    /**
     * Keeps the low 24 bits, which drops alpha, and prints six upper-case hex digits, e.g.
     * 0xFF12AB34 gives #12AB34 and 0xFF gives #0000FF.
     */
    private static String hex(int colour)
    {
        return String.format("#%06X", colour & 0xFFFFFF);
    }
}
