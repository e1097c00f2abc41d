package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.Config;

import net.minecraftforge.fml.loading.mixin.MixinAgent;

/** The mixins are woven as the game weaves them: each one whose target class the host holds applies, every handler injected. */
class MixinWeavingTest {
    /** The mixins that do not apply yet: their targets still lack members they name (the open issues on the stand-in's targets). */
    private static final Set<String> STILL_OPEN = Set.of(
            // DragonMineZ common targets
            "AppearanceEditFinishMixin",
            "AppearanceEditGenderMixin",
            "DBSagasTransformationMixin",
            "LegacyQuestCatalogMixin",
            "LegacyQuestContinuityGuardMixin",
            "LegacyQuestContractAvailabilityMixin",
            "LegacyQuestContractRegistryMixin",
            "LegacyQuestContractServiceMixin",
            "LegacyQuestDataMixin",
            "NamekVillagerBrainRepairMixin",
            "NativeTechniquePersistenceMixin",
            "NativeTechniqueRewardGuardMixin",
            "client.GammaCapeTextureMixin",
            "client.MajinMimicHairAccessMixin",
            // DragonMineZ server targets
            "AbsorbedFormEffectsMixin",
            "ArmBandMetamoruMixin",
            "CombatTrainingRewardMixin",
            "EnmaPlanetRevivalMixin",
            "NativeFusionTimerMixin",
            "NativeHellStampedeMixin",
            "NativeJanembaLairMixin",
            "NativeJanembaManagerMixin",
            "NativeJanembaSessionRecoveryMixin",
            "NativeOtherworldNpcReadinessMixin",
            "NativeRaidOmenMixin",
            "NativeTournamentAdmissionMixin",
            "NativeWorldBossAdmissionMixin",
            "OtherworldRegionPreservationMixin",
            "PassiveTrainingRewardMixin",
            "SaiyanBirthMixin",
            "SaiyanChargedAwakeningMixin",
            "SparkingFilmPartyCreditMixin",
            // DragonMineZ client targets
            "client.AlienBodyLayersMixin",
            "client.AlienCreatorAccessor",
            "client.AlienCreatorControlsMixin",
            "client.AllRaceGodKiRacePartsMixin",
            "client.AllRaceGodKiSkinMixin",
            "client.BeastRadialPlacementMixin",
            "client.BeastUltimateChildrenMixin",
            "client.CandyBeamMasterOfferingMixin",
            "client.CandyConversionDmzPlayerScaleMixin",
            "client.CandyConversionSagaScaleMixin",
            "client.CharacterEyeOverlayMixin",
            "client.CharacterStatsFusionNameMixin",
            "client.CombatFlightHoverMixin",
            "client.CustomFormAuthoredPaletteMixin",
            "client.CustomFormBoneVisibilityMixin",
            "client.CustomFormFaceIdentityMixin",
            "client.CustomFormLightningQueueMixin",
            "client.CustomFormModelIdentityMixin",
            "client.CustomFormRacePartsMixin",
            "client.CustomFormSkillsOwnershipMixin",
            "client.CustomFormSkinGathererMixin",
            "client.CustomFormSkinIdentityMixin",
            "client.DMZRenderHandMixin",
            "client.DemonEarBodyTypeMixin",
            "client.DodgePlayerRenderMixin",
            "client.EvilEyeAuraMixin",
            "client.EvilEyePlayerScaleMixin",
            "client.EvilEyeRegisteredOutlineMixin",
            "client.EvilEyeSkinGathererMixin",
            "client.FastFlightAuraPlayerMixin",
            "client.FastFlightAuraSagaMixin",
            "client.FlyClashChargeAuraMixin",
            "client.FlyClashStableBodyMixin",
            "client.FormSelectNodeAccessor",
            "client.FormSelectNodeIconMixin",
            "client.FusionMobDmzRendererMixin",
            "client.FusionRacePartsMixin",
            "client.GammaBodySuppressMixin",
            "client.GammaCapeMixin",
            "client.GammaFinLayerMixin",
            "client.GammaHairMixin",
            "client.GammaRacePartsMixin",
            "client.GammaRadialPlacementMixin",
            "client.GammaSkinLayerVisibilityMixin",
            "client.HakaiTechniqueInputMixin",
            "client.HellCombatFlightMixin",
            "client.LimitBreakerAuraMixin",
            "client.LimitBreakerEnrolledTailMixin",
            "client.LimitBreakerOutlineMixin",
            "client.LimitBreakerTailSkinMixin",
            "client.LockOnAcquisitionMixin",
            "client.MajinMimicTailMixin",
            "client.MajinTailRadialMixin",
            "client.MasterFusionPoseMixin",
            "client.MergedMasterRenderMixin",
            "client.NativeAuraFrameTimingMixin",
            "client.NativeDmzEyeSuppressionMixin",
            "client.NativeFlightAuraMixin",
            "client.NativePotaraSuppressionMixin",
            "client.NativeShoulderCameraAccess",
            "client.QuestNPCDialogueSparMixin",
            "client.RaceSelectionDefaultsMixin",
            "client.SizeAwareLockOnAimMixin",
            "client.SkinGathererGammaMixin",
            "client.SonicCombatFlightMixin",
            "client.SonicFlightNativeAccess",
            "client.SonicSearchFlightMixin",
            "client.SphinxianCreationPanoramaMixin",
            "client.StagedSagaFusionPoseMixin",
            "client.TournamentLockedPreviewMixin",
            "client.UltraEgoMasterOfferingMixin",
            "client.UltraVisualRaceMixin",
            "client.UnifiedFusionRadialFormsMixin",
            "client.UniverseKiActionsMixin",
            "client.UniverseLegacySenseMixin",
            "client.UtilityMenuFormLabelMixin",
            "client.UtilityMenuScreenClickMixin");

    @Test
    void everyMixinWhoseTargetIsPresentApplies() throws ClassNotFoundException {
        GameSession.get();
        assertTrue(MixinAgent.weaving(), "the tests run with the agent");
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (Config config : MixinAgent.configs()) {
            for (String target : config.getConfig().getTargets()) {
                if (loader.getResource(target.replace('.', '/') + ".class") != null) Class.forName(target, false, loader);
            }
        }
        Map<String, String> failed = new TreeMap<>(MixinAgent.failures());
        failed.keySet().removeAll(STILL_OPEN);
        assertEquals(Map.of(), failed);
    }
}
