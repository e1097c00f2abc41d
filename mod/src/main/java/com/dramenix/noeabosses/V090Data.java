/*
 * Holds one player's extra state: fusion sessions and their looks, master win counts, remembered
 * fusion names, captured fighters, demon and Majin abilities, two player-built forms, spirit
 * infusion and a bean pouch. It moves that state to and from a compound tag stored under ROOT in
 * the player's persistent data. Callers read with get or getOrMigrate, change public fields or use
 * the bounded mutators, and write back with save. Both toTag and a non-null fromTag run sanitize,
 * which clamps numbers, normalizes ids, enforces collection caps and, when fusionRecovery is
 * false, wipes most fusion fields.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Fields are public and mutable, and their ranges only hold after sanitize. Code that assigns them
 * directly should go through toTag, save or an explicit sanitize call before relying on those
 * bounds.
 */
public final class V090Data {
    /**
     * Key of the serialized compound inside the player's persistent data; get, getOrMigrate, save
     * and writable all address this key.
     */
    public static final String ROOT = "DragonBlockNoeaV090";
    /**
     * Written as "version" by toTag. writable refuses to let this code overwrite a stored entry
     * whose version is higher than this value.
     */
    public static final int VERSION = 21;
    /**
     * Cap on distinct master ids in masterWins. addMasterWin and setMasterWins refuse a new id
     * once it is reached, and sanitize and fromTag drop entries beyond it.
     */
    public static final int MAX_MASTERS = 128;
    /**
     * Cap on captured fighters. addAbsorption fails when the list is full unless the id is already
     * held, and sanitize cuts longer lists from the end.
     */
    public static final int MAX_ABSORPTIONS = 4;
    /**
     * normalizeId cuts ids to this many characters before checking their characters, so a long id
     * is shortened rather than rejected.
     */
    private static final int MAX_ID_LENGTH = 96;
    /**
     * Limit boundedName applies to ability names and captured-fighter display names.
     */
    private static final int MAX_NAME_LENGTH = 64;
    /**
     * Cap on remembered fusion names. rememberFusionName evicts the oldest inserted key to make
     * room for a new one.
     */
    public static final int MAX_FUSION_NAMES = 64;

    /**
     * Maps a master id to its win count in insertion order. Keys are normalized ids, and values
     * stay between 0 and 1,000,000.
     */
    private final LinkedHashMap<String, Integer> masterWins = new LinkedHashMap<>();
    /**
     * Captured fighters, at most MAX_ABSORPTIONS. After sanitize they are ordered by
     * capturedPower, highest first, with stableId breaking ties, and activeAbsorption indexes into
     * this list.
     */
    private final ArrayList<AbsorptionRecord> absorptions = new ArrayList<>();
    /**
     * Maps a normalized fusion key to a cleaned display name. Insertion order decides which entry
     * rememberFusionName evicts, and overwriting an existing key does not move it.
     */
    private final LinkedHashMap<String, String> fusionNames = new LinkedHashMap<>();

    public String bodyMindRace = "";
    public String bodySwapId = "";
    /**
     * Floored at 0 by sanitize. Unlike most fusion fields it is not cleared when fusionRecovery is
     * false, so a cooldown outlives the fusion it came from.
     */
    public long fusionCooldownEnd;
    /**
     * Gate for the fusion section. When false, sanitize clears the session, partner, appearance,
     * master and form fields. The ability and partner-profile fill-in only runs while it is true.
     */
    public boolean fusionRecovery;
    /**
     * After sanitize, the session and controller ids are canonical UUID strings or empty. The
     * state is a FusionLifecycleState name, RECOVERY or empty, and the method is a known
     * FusionMethod id or empty.
     */
    public String fusionSessionId = "", fusionState = "", fusionMethod = "",
            fusionControllerUuid = "", fusionContributorUuids = "";
    /**
     * Plain text, with newlines turned into spaces and cut to 64 characters by sanitize.
     */
    public String fusionPartnerName = "";
    public String fusionNameKey = "";
    public String fusionDisplayName = "";
    public String fusionPartnerProfileId = "";
    /**
     * Text of up to 192 characters. It is refilled from FusionPartnerProfile along with the
     * profile id when an active fusion has no profile id.
     */
    public String fusionPartnerForms = "";
    /**
     * Comma-separated list of up to five distinct normalized ids.
     */
    public String fusionAvailableRaces = "";
	    public String fusionVisualRace = "";
    public String fusionHeadVisualRace = "";
    /**
     * Free text bounded to 96 characters. fusionValidationError below is bounded to 192 and,
     * unlike this field, is not cleared when fusionRecovery is false.
     */
    public String fusionConsentState = "";
	    public String fusionValidationError = "";
	    public boolean fusionSafeUnfuse;
	    /**
	     * Clamped to the range 0.75 to 2.0. A tag without the key loads as 1.0 instead of a raw
	     * zero that would clamp to 0.75.
	     */
	    public float fusionScale = 1.0F;
	    /**
	     * Clamped by sanitize to the range 0 to 1,000,000,000,000,000,000.
	     */
	    public long fusionBattlePowerOverride;
	    public boolean fusionVitalsPending;
	    public boolean fusionVitalsFullRefill;
	    /**
	     * Fraction of health between 0 and 1. NaN or infinite values reset to 1 instead of being
	     * clamped.
	     */
	    public float fusionVitalsHealthFraction = 1.0F;
	    public long fusionVitalsApplyAt;
	    public long fusionPresentationEnd;
	    public String fusionFormSignature = "";
	    public boolean fusionPermanent;
    /**
     * Normalized id. While fusionRecovery is true and the ability or partner profile is missing,
     * sanitize resolves them from this value.
     */
    public String activeFusionMaster = "";
    public String activeFusionMasterUuid = "";
    public String activeFusionRecipe = "";
    public String activeFusionLayer = "";
    /**
     * After sanitize, activeFusionType is one of dance, potara, five_way, arm_band or split, or it
     * is empty for any other text.
     */
    public String activeFusionMask = "", activeFusionAccentLayer = "", activeFusionType = "";
    /**
     * Stored as the string form of a parsed ResourceLocation, or empty when the normalized text
     * does not parse.
     */
    public String fusionMobEntityType = "";
    public String fusionAbilityId = "", fusionAbilityName = "";
    /**
     * RGB colours. sanitize keeps only the low 24 bits of each and zeroes them all when no fusion
     * is active.
     */
    public int fusionPrimaryTint, fusionSecondaryTint, fusionAccentTint,
            fusionHairTint, fusionHairPrimaryTint, fusionHairSecondaryTint, fusionEyeTint,
            fusionBaseHairTint, fusionBaseEyeTint;
    /**
     * Held between 0 and 255, and reset to 0 outside a fusion.
     */
    public int fusionMasterHairPreset;
    /**
     * Survives sanitize only while fusionRecovery is true and activeFusionType is five_way.
     */
    public boolean ultraFusionAppearance;
	    /**
	     * RGB colours for the five-way look. Each is masked to 24 bits and zeroed outside a
	     * fusion, like the fusion tints above.
	     */
	    public int ultraJacketTint, ultraLiningTint, ultraLowerJacketTint,
	            ultraSashTint, ultraPantsTint, ultraBootsTint, ultraGauntletsTint,
	            ultraBandsTint, ultraLegWrapTint, ultraBeltTint, ultraHairTint,
	            ultraHairSecondaryTint, ultraTailTint, ultraAuraPrimaryTint,
	            ultraAuraSecondaryTint;
    /**
     * Comma-separated list of at most four distinct normalized ids.
     */
    public String ultraContributorIds = "";
    public boolean ultraUseAuthoredHair, ultraHeadband, ultraFinalExplosionUsed;
    /**
     * When empty, sanitize clears the tail flag and nativeFusionParts. Outside a fusion, the race
     * itself survives only while nativeFusionParts is set.
     */
    public String fusionSecondaryRace = "";
    public boolean fusionSecondarySaiyanTail, nativeFusionParts;
    /**
     * fusionMaxForm is held between 0 and 2, and fusionFormLevel between 0 and fusionMaxForm.
     */
    public int fusionFormLevel, fusionMaxForm;
    public long activeFusionEnd, fusionTechniqueCooldownEnd;
    /**
     * Only the letters U, D, L and R, at most 12 of them. fusionDanceProgress stays between 0 and
     * the length of this sequence.
     */
    public String fusionDanceSequence = "";
    public int fusionDanceProgress;
    public long fusionDanceDeadline;
    public String fusionDanceMaster = "";
    /**
     * When the cutscene type is empty or unknown, sanitize zeroes its master UUID and both times.
     */
    public String fusionCutsceneType = "", fusionCutsceneMasterUuid = "";
    public long fusionCutsceneStart, fusionCutsceneEnd;
    /**
     * fromTag clamps this to the range 0 to 2 when loading.
     */
    public int saiyanAwakening;
	    public boolean saiyanRequirementsDisabled;
	    public boolean demonEvilEye;
	    /**
	     * Held between 0 and 1,000 by sanitize. The form value is bounded by
	     * EvilEyeScale.clampForm.
	     */
	    public int demonEvilEyePower;
	    public int demonEvilEyeForm;
	    public long demonEvilEyeOverloadEnd;
    public long demonEvilEyeLockoutEnd;
    /**
     * Palette index, held between 0 and 6.
     */
    public int demonPalette;
    public long demonPassiveCooldownEnd;
    public boolean eyeOverlayEnabled;
    /**
     * Loaded as text of at most eight characters.
     */
    public String absorptionEffectOwner = "";
    /**
     * guideDisplayEnabled is on by default, both here and on load when its key is missing.
     * eyeOverlayEnabled loads as off without its key.
     */
    public boolean experimentalCombat, experimentalGrabs, guideDisplayEnabled = true;

    /**
     * Range of eyeOverlayPixelOffset. sanitize clamps the field to it, and the encode and decode
     * helpers map this range onto non-negative values.
     */
    public static final int MIN_EYE_OVERLAY_PIXEL_OFFSET = -8;
    public static final int MAX_EYE_OVERLAY_PIXEL_OFFSET = 8;

	    /**
	     * Maps a pixel offset onto 0 to 16 by clamping it to -8 to 8 and then shifting it up by 8.
	     * For example, -3 becomes 5 and 8 becomes 16. An input of 20 clamps to 8 and also gives
	     * 16.
	     */
	    public static int encodeEyeOverlayOffset(int pixels) {
	        int clamped = Math.max(MIN_EYE_OVERLAY_PIXEL_OFFSET,
	                Math.min(MAX_EYE_OVERLAY_PIXEL_OFFSET, pixels));
	        return clamped - MIN_EYE_OVERLAY_PIXEL_OFFSET;
	    }

	    /**
	     * Inverse of encodeEyeOverlayOffset. It bounds the input to 0 to 16, then shifts it down
	     * by 8. For example, 5 gives -3, and -4 is bounded to 0 and gives -8.
	     */
	    public static int decodeEyeOverlayOffset(int argument) {
	        int maxWireValue = MAX_EYE_OVERLAY_PIXEL_OFFSET - MIN_EYE_OVERLAY_PIXEL_OFFSET;
	        int bounded = Math.max(0, Math.min(maxWireValue, argument));
	        return bounded + MIN_EYE_OVERLAY_PIXEL_OFFSET;
	    }

	    public int eyeOverlayPixelOffset;
	    /**
	     * When false, sanitize clears the berserk flag and both of its times.
	     */
	    public boolean majinAndroidUnlocked;
	    public boolean majinAndroidBerserk;
		public long majinAndroidBerserkEnd;
		public long majinAndroidNextInstability;
		/**
		 * sanitize replaces this with LEGACY when it is null or not valid. The same rule applies
		 * to the second form's appearance.
		 */
		public CustomFormAppearance customFormAppearance = CustomFormAppearance.LEGACY;
		public boolean customFormCreated;
		/** 0 is unforged, 1 is first forge, 2 is created form II. */
		public int customFormTier;
		/**
		 * Cut to 24 characters, keeping only letters, digits, underscore, apostrophe, space and
		 * hyphen. An empty result falls back to this default.
		 */
		public String customFormName = "Created Form";
		/**
		 * Hair style is held between 0 and 5, and aura style between 0 and 2.
		 */
		public int customFormHairStyle, customFormAuraStyle;
		public boolean customFormLightning, customFormAuraEnabled = true,
			customFormParticlesEnabled = true;
		/**
		 * Colour defaults. sanitize masks them to 24 bits, and fromTag uses the same values for
		 * missing keys, so an absent colour is not read as black.
		 */
		public int customFormHairColor = 0xF4F4F4;
		public int customFormBodyColor = 0xE8B58A;
		public int customFormBodyColor2 = 0xC7835F;
		public int customFormBodyColor3 = 0xF0D0AE;
		public int customFormEyeColor = 0x55E7FF;
		public int customFormEyeColor2 = 0xFFFFFF;
		public int customFormAuraColor = 0x55E7FF;
		public int customFormAuraColor2 = 0xFFFFFF;
		/**
		 * Each stat is held between 0 and 3, and the three may total at most 6. sanitize removes
		 * any excess from speed first, then guard, then power.
		 */
		public int customFormPower = 2;
		public int customFormGuard = 2;
		public int customFormSpeed = 2;
		/**
		 * Second created form, kept under the same rules as the first. Its existence is tied to
		 * customFormTier reaching 2.
		 */
		public CustomFormAppearance customForm2Appearance = CustomFormAppearance.LEGACY;
		public boolean customForm2Created;
		public String customForm2Name = "Created Form II";
		public int customForm2HairStyle, customForm2AuraStyle;
		public boolean customForm2Lightning, customForm2AuraEnabled = true,
			customForm2ParticlesEnabled = true;
		public int customForm2HairColor = 0xF4F4F4;
		public int customForm2BodyColor = 0xE8B58A;
		public int customForm2BodyColor2 = 0xC7835F;
		public int customForm2BodyColor3 = 0xF0D0AE;
		public int customForm2EyeColor = 0x55E7FF;
		public int customForm2EyeColor2 = 0xFFFFFF;
		public int customForm2AuraColor = 0x55E7FF;
		public int customForm2AuraColor2 = 0xFFFFFF;
		public int customForm2Power = 2;
		public int customForm2Guard = 2;
		public int customForm2Speed = 2;
    public int spiritInfusionForm;              // 0 is none, up to 3
    /**
     * Times are floored at 0. They, the bomb size and the projectile id all reset when
     * spiritInfusionForm is 0.
     */
    public long spiritInfusionStart, spiritInfusionAbsorbEnd, spiritInfusionEnd;
    public float spiritInfusionInitialBombSize;
    /**
     * -1 means no projectile, and sanitize never lets the value drop below -1.
     */
    public int spiritInfusionProjectileId = -1;
    /**
     * Passed through AbsorptionRules.finite on save and on load.
     */
    public double absorptionPower, absorptionMelee, absorptionKi;
    /**
     * Index into absorptions, or -1 when nothing is selected.
     */
    public int activeAbsorption = -1;
    public boolean majinAndroidAbsorption;
    public long absorptionCooldownEnd;
    public boolean absorptionConsent;
    /**
     * -1 means no pouch. Otherwise the tier is 0 to 3, and the capacity comes from
     * capacityForTier.
     */
    public int pouchTier = -1;
    /**
     * Held between 0 and pouchCapacity.
     */
    public int pouchBeans;
    public long senzuCooldownEnd;

    /**
     * Deep copy made by serializing with the owner view and parsing the result back. Because toTag
     * sanitizes first, this call also normalizes the source object in place.
     */
    public V090Data copy() {
        return fromTag(toTag(true));
    }

    /**
     * Read-only view backed by the live map, so it reflects later changes. Writes must go through
     * addMasterWin or setMasterWins.
     */
    public Map<String, Integer> masterWins() {
        return Collections.unmodifiableMap(masterWins);
    }

    /**
     * Read-only view of the live list. The order changes whenever sanitize re-sorts it.
     */
    public List<AbsorptionRecord> absorptions() {
        return Collections.unmodifiableList(absorptions);
    }

    public Map<String, String> fusionNames() {
        return Collections.unmodifiableMap(fusionNames);
    }

    /**
     * Looks up the normalized key. An unknown key, or one that fails normalization, gives an empty
     * string.
     */
    public String rememberedFusionName(String key) {
        return fusionNames.getOrDefault(normalizeFusionNameKey(key), "");
    }

    /**
     * Returns false without changing anything when the key normalizes to empty or the name cleans
     * to empty. A new key arriving when 64 are held evicts the first inserted entry, while a known
     * key is overwritten in place.
     */
    public boolean rememberFusionName(String key, String name) {
        String cleanKey = normalizeFusionNameKey(key), cleanName = boundedFusionName(name);
        if (cleanKey.isEmpty() || cleanName.isEmpty()) return false;
        if (!fusionNames.containsKey(cleanKey) && fusionNames.size() >= MAX_FUSION_NAMES)
            fusionNames.remove(fusionNames.keySet().iterator().next());
        fusionNames.put(cleanKey, cleanName);
        return true;
    }

    /**
     * Normalizes the id first, so " Master_A" and "master_a" share one count. Unknown ids give 0.
     */
    public int winsFor(String masterId) {
        return masterWins.getOrDefault(normalizeId(masterId), 0);
    }

    /**
     * Returns the new count. It returns 0 when the id is invalid, or when the id is new and the
     * map is full. The count stops at 1,000,000, so a win at the cap returns 1,000,000 again.
     */
    public int addMasterWin(String masterId) {
        String id = normalizeId(masterId);
        if (id.isEmpty()) return 0;
        if (!masterWins.containsKey(id) && masterWins.size() >= MAX_MASTERS) return 0;
        int next = Math.min(1_000_000, winsFor(id) + 1);
        masterWins.put(id, next);
        return next;
    }

    /**
     * Stores the count clamped to 0 to 1,000,000, so -5 stores 0. Returns false when the id is
     * invalid or would be a new id past MAX_MASTERS.
     */
    public boolean setMasterWins(String masterId, int wins) {
        String id = normalizeId(masterId);
        if (id.isEmpty() || !masterWins.containsKey(id) && masterWins.size() >= MAX_MASTERS) return false;
        masterWins.put(id, Math.max(0, Math.min(1_000_000, wins)));
        return true;
    }

    /**
     * Appends a sanitized copy and selects it. If the id is already held, the existing record is
     * selected instead and true is still returned. If the list is full and the id is new, it
     * returns false and leaves the selection unchanged.
     */
    public boolean addAbsorption(AbsorptionRecord record) {
        if (record == null || record.stableId().isEmpty()) return false;

        for (int i = 0; i < absorptions.size(); i++) {
            if (absorptions.get(i).stableId().equals(record.stableId())) {
                // An existing capture with the same id is kept and selected rather than replaced.
                activeAbsorption = i;
                return true;
            }
        }
        if (absorptions.size() >= MAX_ABSORPTIONS) return false;
        absorptions.add(record.sanitize());
        activeAbsorption = absorptions.size() - 1;
        return true;
    }

    /**
     * Keeps activeAbsorption on the same record. Removing the selected record clears it, and
     * removing an earlier one shifts it down; for example, with index 3 selected, removing index 1
     * leaves index 2 selected. The final sanitize then re-sorts the list and re-checks the whole
     * object.
     */
    public boolean removeAbsorption(int index) {
        if (index < 0 || index >= absorptions.size()) return false;
        absorptions.remove(index);
        if (activeAbsorption == index) activeAbsorption = -1;
        else if (activeAbsorption > index) activeAbsorption--;
        sanitize();
        return true;
    }

    /**
     * Follows the current pouchTier, so lowering the tier shrinks the capacity. pouchBeans is only
     * re-clamped by the next sanitize.
     */
    public int pouchCapacity() {
        return capacityForTier(pouchTier);
    }

    /**
     * A tier below 0 gives 0. Otherwise the capacity is 2 plus 2 per tier, with tiers above 3
     * counted as 3. So tier 0 gives 2, tier 2 gives 6 and tier 5 gives 8.
     */
    public static int capacityForTier(int tier) {
        return tier < 0 ? 0 : 2 + Math.min(3, tier) * 2;
    }

    /**
     * Brings each field into range and clears state that does not fit its flags. The order
     * matters: text fields are normalized before the checks that read them, and the fusion wipe
     * runs last, after the migration that fills missing ability and profile data.
     */
    public void sanitize() {
        // Re-normalizing the keys can merge two entries into one, keeping the later value at the
        // first position. Entries beyond the cap are dropped.
        LinkedHashMap<String, Integer> cleanedWins = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : masterWins.entrySet()) {
            String id = normalizeId(entry.getKey());
            if (!id.isEmpty() && cleanedWins.size() < MAX_MASTERS)
                cleanedWins.put(id, Math.max(0, Math.min(1_000_000, entry.getValue())));
        }
        masterWins.clear();
        masterWins.putAll(cleanedWins);
        // Same pass for fusion names. An entry whose key or name cleans to empty is dropped.
        LinkedHashMap<String, String> cleanedNames = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : fusionNames.entrySet()) {
            String key = normalizeFusionNameKey(entry.getKey()), name = boundedFusionName(entry.getValue());
            if (!key.isEmpty() && !name.isEmpty() && cleanedNames.size() < MAX_FUSION_NAMES)
                cleanedNames.put(key, name);
        }
        fusionNames.clear();
        fusionNames.putAll(cleanedNames);
        while (absorptions.size() > MAX_ABSORPTIONS) absorptions.remove(absorptions.size() - 1);
        for (int i = 0; i < absorptions.size(); i++) absorptions.set(i, absorptions.get(i).sanitize());
        fusionCooldownEnd = Math.max(0L, fusionCooldownEnd);
		majinAndroidBerserkEnd = Math.max(0L, majinAndroidBerserkEnd);
		majinAndroidNextInstability = Math.max(0L, majinAndroidNextInstability);
		// While the Majin Android form is locked, it cannot keep berserk state or its timers.
		if (!majinAndroidUnlocked) {
			majinAndroidBerserk = false;
			majinAndroidBerserkEnd = 0L;
			majinAndroidNextInstability = 0L;
		}
		fusionSessionId = uuidString(fusionSessionId);
        fusionState = lifecycleState(fusionState);
        fusionMethod = fusionMethod(fusionMethod);
        fusionControllerUuid = uuidString(fusionControllerUuid);
        // Keeps at most five distinct canonical UUIDs from the comma-separated list and drops
        // unparsable parts.
        fusionContributorUuids = boundedUuidList(fusionContributorUuids, 5);
        fusionPartnerName = boundedText(fusionPartnerName, 64);
        fusionNameKey = normalizeFusionNameKey(fusionNameKey);
        fusionDisplayName = boundedFusionName(fusionDisplayName);
        fusionPartnerProfileId = normalizeId(fusionPartnerProfileId);
        fusionPartnerForms = boundedText(fusionPartnerForms, 192);
        fusionAvailableRaces = boundedIdList(fusionAvailableRaces, 5);
        fusionVisualRace = normalizeId(fusionVisualRace);
        fusionHeadVisualRace = normalizeId(fusionHeadVisualRace);
        fusionConsentState = boundedText(fusionConsentState, 96);
        fusionValidationError = boundedText(fusionValidationError, 192);
        fusionScale = Math.max(0.75F, Math.min(2.0F, fusionScale));
        fusionBattlePowerOverride = Math.max(0L,
                Math.min(1_000_000_000_000_000_000L, fusionBattlePowerOverride));
        fusionVitalsHealthFraction = Float.isFinite(fusionVitalsHealthFraction)
                ? Math.max(0F, Math.min(1F, fusionVitalsHealthFraction)) : 1F;
        fusionVitalsApplyAt = Math.max(0L, fusionVitalsApplyAt);
        fusionPresentationEnd = Math.max(0L, fusionPresentationEnd);
        fusionFormSignature = boundedText(fusionFormSignature, 192);
        activeFusionMasterUuid = uuidString(activeFusionMasterUuid);
        activeFusionMaster = normalizeId(activeFusionMaster);
        activeFusionRecipe = normalizeId(activeFusionRecipe);
        activeFusionLayer = normalizeId(activeFusionLayer);
        activeFusionMask = normalizeId(activeFusionMask);
        activeFusionAccentLayer = normalizeId(activeFusionAccentLayer);
        activeFusionType = fusionType(activeFusionType);
        fusionMobEntityType = resourceId(fusionMobEntityType);
        fusionAbilityId = normalizeId(fusionAbilityId);
        fusionAbilityName = boundedName(fusionAbilityName);
        // Resolve a missing ability for an active fusion.
        if (fusionRecovery && fusionAbilityId.isEmpty() && !activeFusionMaster.isEmpty()) {
            FusionAbilityService.Ability migrated = FusionAbilityService.resolve(
                    activeFusionMaster, fusionPartnerName, fusionMobEntityType);
            fusionAbilityId = migrated.id();
            fusionAbilityName = migrated.name();
        }
        // Same fill-in for the partner profile, which also replaces fusionPartnerForms with the
        // resolved forms.
        if (fusionRecovery && fusionPartnerProfileId.isEmpty() && !activeFusionMaster.isEmpty()) {
            FusionPartnerProfile.Profile migrated = FusionPartnerProfile.resolve(
                    activeFusionMaster, fusionPartnerName, activeFusionRecipe);
            fusionPartnerProfileId = migrated.id();
            fusionPartnerForms = migrated.forms();
        }
        fusionPrimaryTint &= 0xFFFFFF;
        fusionSecondaryTint &= 0xFFFFFF;
        fusionAccentTint &= 0xFFFFFF;
        fusionHairTint &= 0xFFFFFF;
        fusionHairPrimaryTint &= 0xFFFFFF;
        fusionHairSecondaryTint &= 0xFFFFFF;
        fusionEyeTint &= 0xFFFFFF;
        fusionBaseHairTint &= 0xFFFFFF;
        fusionBaseEyeTint &= 0xFFFFFF;
			ultraJacketTint &= 0xFFFFFF;
			ultraLiningTint &= 0xFFFFFF;
			ultraLowerJacketTint &= 0xFFFFFF;
			ultraSashTint &= 0xFFFFFF;
			ultraPantsTint &= 0xFFFFFF;
			ultraBootsTint &= 0xFFFFFF;
			ultraGauntletsTint &= 0xFFFFFF;
			ultraBandsTint &= 0xFFFFFF;
			ultraLegWrapTint &= 0xFFFFFF;
			ultraBeltTint &= 0xFFFFFF;
			ultraHairTint &= 0xFFFFFF;
			ultraHairSecondaryTint &= 0xFFFFFF;
			ultraTailTint &= 0xFFFFFF;
			ultraAuraPrimaryTint &= 0xFFFFFF;
			ultraAuraSecondaryTint &= 0xFFFFFF;
			ultraContributorIds = boundedIdList(ultraContributorIds, 4);
			// Reads activeFusionType after it was normalized, so a stored "five-way" still counts
			// as five_way.
			ultraFusionAppearance = fusionRecovery &&
					"five_way".equals(activeFusionType) &&
					ultraFusionAppearance;
		fusionMasterHairPreset = Math.max(0, Math.min(255, fusionMasterHairPreset));
        fusionSecondaryRace = normalizeId(fusionSecondaryRace);
        if (fusionSecondaryRace.isEmpty()) {
            fusionSecondarySaiyanTail = false;
            nativeFusionParts = false;
        }
        fusionMaxForm = Math.max(0, Math.min(2, fusionMaxForm));
        // Clamped after fusionMaxForm so the level cannot exceed the maximum. For example, a
        // maximum of 5 becomes 2, and a level of 3 then becomes 2.
        fusionFormLevel = Math.max(0, Math.min(fusionMaxForm, fusionFormLevel));
        activeFusionEnd = Math.max(0L, activeFusionEnd);
        fusionTechniqueCooldownEnd = Math.max(0L, fusionTechniqueCooldownEnd);
        fusionDanceSequence = boundedDanceSequence(fusionDanceSequence);
        // The sequence is cleaned first so that progress is clamped to its final length. A
        // progress of 20 on "UDLR" becomes 4.
        fusionDanceProgress = Math.max(0, Math.min(fusionDanceSequence.length(), fusionDanceProgress));
        fusionDanceDeadline = Math.max(0L, fusionDanceDeadline);
        fusionDanceMaster = normalizeId(fusionDanceMaster);
        // fusionType maps unknown text to empty, which the check below treats as no cutscene.
        fusionCutsceneType = fusionType(fusionCutsceneType);
        fusionCutsceneMasterUuid = uuidString(fusionCutsceneMasterUuid);
        fusionCutsceneStart = Math.max(0L, fusionCutsceneStart);
        fusionCutsceneEnd = Math.max(0L, fusionCutsceneEnd);
        if (fusionCutsceneType.isEmpty()) {
            fusionCutsceneMasterUuid = "";
            fusionCutsceneStart = 0L;
            fusionCutsceneEnd = 0L;
        }
		demonPalette = Math.max(0, Math.min(6, demonPalette));
		demonEvilEyePower = Math.max(0, Math.min(1_000, demonEvilEyePower));
		// Bounded by EvilEyeScale's own rule rather than a fixed range here.
		demonEvilEyeForm = EvilEyeScale.clampForm(demonEvilEyeForm);
		demonEvilEyeOverloadEnd = Math.max(0L, demonEvilEyeOverloadEnd);
		demonEvilEyeLockoutEnd = Math.max(0L, demonEvilEyeLockoutEnd);
			demonPassiveCooldownEnd = Math.max(0L, demonPassiveCooldownEnd);
			eyeOverlayPixelOffset = Math.max(MIN_EYE_OVERLAY_PIXEL_OFFSET,
					Math.min(MAX_EYE_OVERLAY_PIXEL_OFFSET, eyeOverlayPixelOffset));
			if (customFormAppearance == null || !customFormAppearance.valid())
				customFormAppearance = CustomFormAppearance.LEGACY;
			customFormName = boundedCustomFormName(customFormName);
			if (customFormName.isEmpty()) customFormName = "Created Form";
			// Tier and flags are made to agree in both directions. For example, customForm2Created
			// true with tier 0 raises the tier to 2, which then also sets customFormCreated. A
			// stored tier of 1 with both flags false sets customFormCreated.
			customFormTier = Math.max(0, Math.min(2, customFormTier));
			if (customFormCreated && customFormTier < 1) customFormTier = 1;
			if (customForm2Created && customFormTier < 2) customFormTier = 2;
			if (customFormTier >= 1) customFormCreated = true;
			if (customFormTier >= 2) customForm2Created = true;
			customFormHairStyle = Math.max(0, Math.min(5, customFormHairStyle));
			customFormAuraStyle = Math.max(0, Math.min(2, customFormAuraStyle));
			customFormHairColor &= 0xFFFFFF;
			customFormBodyColor &= 0xFFFFFF;
			customFormBodyColor2 &= 0xFFFFFF;
			customFormBodyColor3 &= 0xFFFFFF;
			customFormEyeColor &= 0xFFFFFF;
			customFormEyeColor2 &= 0xFFFFFF;
			customFormAuraColor &= 0xFFFFFF;
			customFormAuraColor2 &= 0xFFFFFF;
			customFormPower = Math.max(0, Math.min(3, customFormPower));
			customFormGuard = Math.max(0, Math.min(3, customFormGuard));
			customFormSpeed = Math.max(0, Math.min(3, customFormSpeed));
			// Each stat is already at most 3 here. For example, power 3, guard 3 and speed 2 give
			// 2 excess points, all taken from speed, which leaves 3, 3 and 0.
			int excessForgePoints = customFormPower + customFormGuard
					+ customFormSpeed - 6;
			if (excessForgePoints > 0) {
				int removed = Math.min(excessForgePoints, customFormSpeed);
				customFormSpeed -= removed; excessForgePoints -= removed;
				removed = Math.min(excessForgePoints, customFormGuard);
				customFormGuard -= removed; excessForgePoints -= removed;
				customFormPower = Math.max(0, customFormPower - excessForgePoints);
			}
			if (customForm2Appearance == null || !customForm2Appearance.valid())
				customForm2Appearance = CustomFormAppearance.LEGACY;
			customForm2Name = boundedCustomFormName(customForm2Name);
			if (customForm2Name.isEmpty()) customForm2Name = "Created Form II";
			customForm2HairStyle = Math.max(0, Math.min(5, customForm2HairStyle));
			customForm2AuraStyle = Math.max(0, Math.min(2, customForm2AuraStyle));
			customForm2HairColor &= 0xFFFFFF;
			customForm2BodyColor &= 0xFFFFFF;
			customForm2BodyColor2 &= 0xFFFFFF;
			customForm2BodyColor3 &= 0xFFFFFF;
			customForm2EyeColor &= 0xFFFFFF;
			customForm2EyeColor2 &= 0xFFFFFF;
			customForm2AuraColor &= 0xFFFFFF;
			customForm2AuraColor2 &= 0xFFFFFF;
			customForm2Power = Math.max(0, Math.min(3, customForm2Power));
			customForm2Guard = Math.max(0, Math.min(3, customForm2Guard));
			customForm2Speed = Math.max(0, Math.min(3, customForm2Speed));
			// Same point trimming for the second form, which is limited to a total of 6 on its
			// own.
			int excessForgePoints2 = customForm2Power + customForm2Guard
					+ customForm2Speed - 6;
			if (excessForgePoints2 > 0) {
				int removed = Math.min(excessForgePoints2, customForm2Speed);
				customForm2Speed -= removed; excessForgePoints2 -= removed;
				removed = Math.min(excessForgePoints2, customForm2Guard);
				customForm2Guard -= removed; excessForgePoints2 -= removed;
				customForm2Power = Math.max(0, customForm2Power - excessForgePoints2);
			}
			absorptionCooldownEnd = Math.max(0L, absorptionCooldownEnd);
        // Stale or negative indexes become -1 before a record is read from the list.
        if (activeAbsorption < -1 || activeAbsorption >= absorptions.size()) activeAbsorption = -1;
        AbsorptionRecord selectedAbsorption =
                activeAbsorption < 0 ? null : absorptions.get(activeAbsorption);
        // Strongest capture first; the selected record stays selected after sorting.
        absorptions.sort(Comparator.comparingDouble(AbsorptionRecord::capturedPower).reversed()
                .thenComparing(AbsorptionRecord::stableId));
        // Finds the previously selected record again by record equality after the sort, or gives
        // -1 if it is gone. For example, a selected record at index 2 with the highest
        // capturedPower moves to index 0, and activeAbsorption becomes 0.
        activeAbsorption = selectedAbsorption == null ? -1 : absorptions.indexOf(selectedAbsorption);
        // The Majin Android absorption flag needs a selected record.
        if (activeAbsorption < 0) majinAndroidAbsorption = false;
        pouchTier = Math.max(-1, Math.min(3, pouchTier));
        // Beans are bounded after the tier because the capacity depends on it. Tier 1 allows 4, so
        // 7 beans become 4.
        pouchBeans = Math.max(0, Math.min(pouchCapacity(), pouchBeans));
        senzuCooldownEnd = Math.max(0L, senzuCooldownEnd);
        // Form is held between 0 and 3. A value of 0 clears the timing and projectile fields
        // below.
        spiritInfusionForm = Math.max(0, Math.min(3, spiritInfusionForm));
        spiritInfusionStart = Math.max(0L, spiritInfusionStart);
        spiritInfusionAbsorbEnd = Math.max(0L, spiritInfusionAbsorbEnd);
        spiritInfusionEnd = Math.max(0L, spiritInfusionEnd);
        spiritInfusionInitialBombSize = Math.max(0F, spiritInfusionInitialBombSize);
        spiritInfusionProjectileId = Math.max(-1, spiritInfusionProjectileId);
        if (spiritInfusionForm == 0) {
            spiritInfusionStart = 0L;
            spiritInfusionAbsorbEnd = 0L;
            spiritInfusionEnd = 0L;
            spiritInfusionInitialBombSize = 0F;
            spiritInfusionProjectileId = -1;
        }

        // Without an active fusion, all fusion state is cleared.
        if (!fusionRecovery) {
            // The fusion cooldowns, technique cooldown, dance, cutscene and fusionValidationError
            // fields are not part of this reset.
            fusionSessionId = ""; fusionState = ""; fusionMethod = ""; fusionControllerUuid = "";
            fusionContributorUuids = ""; fusionPartnerName = ""; fusionNameKey = "";
            fusionDisplayName = ""; fusionPartnerProfileId = "";
            fusionPartnerForms = ""; fusionAvailableRaces = ""; fusionVisualRace = "";
            fusionHeadVisualRace = ""; fusionConsentState = ""; fusionSafeUnfuse = false;
            fusionScale = 1F; fusionBattlePowerOverride = 0L; fusionVitalsPending = false;
            fusionVitalsFullRefill = false; fusionVitalsHealthFraction = 1F;
            fusionVitalsApplyAt = 0L; fusionPresentationEnd = 0L;
            fusionFormSignature = ""; fusionPermanent = false; activeFusionMaster = "";
            activeFusionMasterUuid = ""; activeFusionRecipe = ""; activeFusionLayer = ""; activeFusionMask = "";
            activeFusionAccentLayer = ""; activeFusionType = ""; fusionMobEntityType = "";
            fusionAbilityId = ""; fusionAbilityName = "";
            fusionPrimaryTint = 0; fusionSecondaryTint = 0; fusionAccentTint = 0;
            fusionHairTint = 0; fusionHairPrimaryTint = 0; fusionHairSecondaryTint = 0;
            fusionEyeTint = 0; fusionBaseHairTint = 0; fusionBaseEyeTint = 0;
			fusionMasterHairPreset = 0;
			ultraFusionAppearance = false;
			ultraJacketTint = 0; ultraLiningTint = 0;
			ultraLowerJacketTint = 0; ultraSashTint = 0;
			ultraPantsTint = 0; ultraBootsTint = 0;
			ultraGauntletsTint = 0; ultraBandsTint = 0;
			ultraLegWrapTint = 0; ultraBeltTint = 0;
			ultraHairTint = 0; ultraHairSecondaryTint = 0;
			ultraTailTint = 0; ultraAuraPrimaryTint = 0;
			ultraAuraSecondaryTint = 0; ultraContributorIds = "";
			ultraUseAuthoredHair = false; ultraHeadband = false;
			ultraFinalExplosionUsed = false;
			fusionFormLevel = 0; fusionMaxForm = 0; activeFusionEnd = 0L;
        }
        // Outside a fusion, the secondary race and its tail flag survive only while
        // nativeFusionParts is set.
        if (!fusionRecovery && !nativeFusionParts) {
            fusionSecondaryRace = ""; fusionSecondarySaiyanTail = false;
        }
    }

    /**
     * Sanitizes this object in place, then writes its fields. With ownerView false the tag leaves
     * out the master wins, fusion names, cooldowns, dance progress, evil-eye timers, absorption
     * consent, pouch and senzu state, spirit bomb size, projectile id and berserk times. Reading
     * that tag back with fromTag gives defaults for those fields.
     */
    public CompoundTag toTag(boolean ownerView) {
        sanitize();
        CompoundTag tag = new CompoundTag();
			// Stamps VERSION so that writable can recognize entries from a newer version.
			tag.m_128405_("version", VERSION);
        tag.m_128359_("bodyMindRace", bodyMindRace);
        tag.m_128359_("bodySwapId", bodySwapId);
        tag.m_128379_("fusionRecovery", fusionRecovery);
        tag.m_128359_("fusionSessionId", fusionSessionId);
        tag.m_128359_("fusionState", fusionState);
        tag.m_128359_("fusionMethod", fusionMethod);
        tag.m_128359_("fusionControllerUuid", fusionControllerUuid);
        tag.m_128359_("fusionContributorUuids", fusionContributorUuids);
        tag.m_128359_("fusionPartnerName", fusionPartnerName);
        tag.m_128359_("fusionNameKey", fusionNameKey);
        tag.m_128359_("fusionDisplayName", fusionDisplayName);
        tag.m_128359_("fusionPartnerProfileId", fusionPartnerProfileId);
        tag.m_128359_("fusionPartnerForms", fusionPartnerForms);
        tag.m_128359_("fusionAvailableRaces", fusionAvailableRaces);
        tag.m_128359_("fusionVisualRace", fusionVisualRace);
        tag.m_128359_("fusionHeadVisualRace", fusionHeadVisualRace);
        tag.m_128359_("fusionConsentState", fusionConsentState);
        tag.m_128359_("fusionValidationError", fusionValidationError);
        tag.m_128379_("fusionSafeUnfuse", fusionSafeUnfuse);
        tag.m_128350_("fusionScale", fusionScale);
        tag.m_128356_("fusionBattlePowerOverride", fusionBattlePowerOverride);
        tag.m_128379_("fusionVitalsPending", fusionVitalsPending);
        tag.m_128379_("fusionVitalsFullRefill", fusionVitalsFullRefill);
        tag.m_128350_("fusionVitalsHealthFraction", fusionVitalsHealthFraction);
        tag.m_128356_("fusionVitalsApplyAt", fusionVitalsApplyAt);
        tag.m_128356_("fusionPresentationEnd", fusionPresentationEnd);
        tag.m_128359_("fusionFormSignature", fusionFormSignature);
        tag.m_128379_("fusionPermanent", fusionPermanent);
        tag.m_128359_("activeFusionMaster", activeFusionMaster);
        tag.m_128359_("activeFusionMasterUuid", activeFusionMasterUuid);
            tag.m_128359_("activeFusionRecipe", activeFusionRecipe);
            tag.m_128359_("activeFusionLayer", activeFusionLayer);
            tag.m_128359_("activeFusionMask", activeFusionMask);
            tag.m_128359_("activeFusionAccentLayer", activeFusionAccentLayer);
            tag.m_128359_("activeFusionType", activeFusionType);
            tag.m_128359_("fusionMobEntityType", fusionMobEntityType);
            tag.m_128359_("fusionAbilityId", fusionAbilityId);
            tag.m_128359_("fusionAbilityName", fusionAbilityName);
            tag.m_128405_("fusionPrimaryTint", fusionPrimaryTint);
            tag.m_128405_("fusionSecondaryTint", fusionSecondaryTint);
            tag.m_128405_("fusionAccentTint", fusionAccentTint);
            tag.m_128405_("fusionHairTint", fusionHairTint);
            tag.m_128405_("fusionHairPrimaryTint", fusionHairPrimaryTint);
            tag.m_128405_("fusionHairSecondaryTint", fusionHairSecondaryTint);
            tag.m_128405_("fusionEyeTint", fusionEyeTint);
            tag.m_128405_("fusionBaseHairTint", fusionBaseHairTint);
            tag.m_128405_("fusionBaseEyeTint", fusionBaseEyeTint);
	            tag.m_128405_("fusionMasterHairPreset", fusionMasterHairPreset);
			tag.m_128379_("ultraFusionAppearance", ultraFusionAppearance);
				tag.m_128405_("ultraJacketTint", ultraJacketTint);
				tag.m_128405_("ultraLiningTint", ultraLiningTint);
				tag.m_128405_("ultraLowerJacketTint", ultraLowerJacketTint);
				tag.m_128405_("ultraSashTint", ultraSashTint);
				tag.m_128405_("ultraPantsTint", ultraPantsTint);
				tag.m_128405_("ultraBootsTint", ultraBootsTint);
				tag.m_128405_("ultraGauntletsTint", ultraGauntletsTint);
				tag.m_128405_("ultraBandsTint", ultraBandsTint);
				tag.m_128405_("ultraLegWrapTint", ultraLegWrapTint);
				tag.m_128405_("ultraBeltTint", ultraBeltTint);
				tag.m_128405_("ultraHairTint", ultraHairTint);
				tag.m_128405_("ultraHairSecondaryTint", ultraHairSecondaryTint);
				tag.m_128405_("ultraTailTint", ultraTailTint);
				tag.m_128405_("ultraAuraPrimaryTint", ultraAuraPrimaryTint);
				tag.m_128405_("ultraAuraSecondaryTint", ultraAuraSecondaryTint);
				tag.m_128359_("ultraContributorIds", ultraContributorIds);
				tag.m_128379_("ultraUseAuthoredHair", ultraUseAuthoredHair);
				tag.m_128379_("ultraHeadband", ultraHeadband);
				tag.m_128379_("ultraFinalExplosionUsed", ultraFinalExplosionUsed);
            tag.m_128359_("fusionSecondaryRace", fusionSecondaryRace);
            tag.m_128379_("fusionSecondarySaiyanTail", fusionSecondarySaiyanTail);
            tag.m_128379_("nativeFusionParts", nativeFusionParts);
        tag.m_128405_("fusionFormLevel", fusionFormLevel);
        tag.m_128405_("fusionMaxForm", fusionMaxForm);
        tag.m_128356_("activeFusionEnd", activeFusionEnd);
        tag.m_128359_("fusionCutsceneType", fusionCutsceneType);
        tag.m_128359_("fusionCutsceneMasterUuid", fusionCutsceneMasterUuid);
        tag.m_128356_("fusionCutsceneStart", fusionCutsceneStart);
        tag.m_128356_("fusionCutsceneEnd", fusionCutsceneEnd);
        tag.m_128405_("saiyanAwakening", saiyanAwakening);
        tag.m_128379_("saiyanRequirementsDisabled", saiyanRequirementsDisabled);
        tag.m_128379_("demonEvilEye", demonEvilEye);
	        tag.m_128405_("demonEvilEyePower", demonEvilEyePower);
	        tag.m_128405_("demonEvilEyeForm", demonEvilEyeForm);
	        tag.m_128405_("demonPalette", demonPalette);
        tag.m_128379_("eyeOverlayEnabled", eyeOverlayEnabled);
        tag.m_128359_("absorptionEffectOwner", absorptionEffectOwner);
        tag.m_128379_("experimentalCombat", experimentalCombat);
        tag.m_128379_("experimentalGrabs", experimentalGrabs);
        tag.m_128379_("guideDisplayEnabled", guideDisplayEnabled);
	        tag.m_128405_("eyeOverlayPixelOffset", eyeOverlayPixelOffset);
        tag.m_128379_("majinAndroidUnlocked", majinAndroidUnlocked);
        tag.m_128379_("majinAndroidBerserk", majinAndroidBerserk);
			// Appearances are written as nested compounds produced by CustomFormAppearance.save.
			tag.m_128365_("customFormAppearance", customFormAppearance.save());
			tag.m_128379_("customFormCreated", customFormCreated);
			tag.m_128405_("customFormTier", customFormTier);
			tag.m_128359_("customFormName", customFormName);
			tag.m_128405_("customFormHairStyle", customFormHairStyle);
			tag.m_128405_("customFormAuraStyle", customFormAuraStyle);
			tag.m_128379_("customFormLightning", customFormLightning);
			tag.m_128379_("customFormAuraEnabled", customFormAuraEnabled);
			tag.m_128379_("customFormParticlesEnabled", customFormParticlesEnabled);
			tag.m_128405_("customFormHairColor", customFormHairColor);
			tag.m_128405_("customFormBodyColor", customFormBodyColor);
			tag.m_128405_("customFormBodyColor2", customFormBodyColor2);
			tag.m_128405_("customFormBodyColor3", customFormBodyColor3);
			tag.m_128405_("customFormEyeColor", customFormEyeColor);
			tag.m_128405_("customFormEyeColor2", customFormEyeColor2);
			tag.m_128405_("customFormAuraColor", customFormAuraColor);
			tag.m_128405_("customFormAuraColor2", customFormAuraColor2);
			tag.m_128405_("customFormPower", customFormPower);
			tag.m_128405_("customFormGuard", customFormGuard);
				tag.m_128405_("customFormSpeed", customFormSpeed);
				tag.m_128365_("customForm2Appearance", customForm2Appearance.save());
				tag.m_128379_("customForm2Created", customForm2Created);
				tag.m_128359_("customForm2Name", customForm2Name);
				tag.m_128405_("customForm2HairStyle", customForm2HairStyle);
				tag.m_128405_("customForm2AuraStyle", customForm2AuraStyle);
				tag.m_128379_("customForm2Lightning", customForm2Lightning);
				tag.m_128379_("customForm2AuraEnabled", customForm2AuraEnabled);
				tag.m_128379_("customForm2ParticlesEnabled", customForm2ParticlesEnabled);
				tag.m_128405_("customForm2HairColor", customForm2HairColor);
				tag.m_128405_("customForm2BodyColor", customForm2BodyColor);
				tag.m_128405_("customForm2BodyColor2", customForm2BodyColor2);
				tag.m_128405_("customForm2BodyColor3", customForm2BodyColor3);
				tag.m_128405_("customForm2EyeColor", customForm2EyeColor);
				tag.m_128405_("customForm2EyeColor2", customForm2EyeColor2);
				tag.m_128405_("customForm2AuraColor", customForm2AuraColor);
				tag.m_128405_("customForm2AuraColor2", customForm2AuraColor2);
				tag.m_128405_("customForm2Power", customForm2Power);
				tag.m_128405_("customForm2Guard", customForm2Guard);
				tag.m_128405_("customForm2Speed", customForm2Speed);
				tag.m_128405_("spiritInfusionForm", spiritInfusionForm);
        tag.m_128356_("spiritInfusionStart", spiritInfusionStart);
        tag.m_128356_("spiritInfusionAbsorbEnd", spiritInfusionAbsorbEnd);
        tag.m_128356_("spiritInfusionEnd", spiritInfusionEnd);
        // Non-finite doubles are passed through AbsorptionRules.finite before they are written.
        tag.m_128347_("absorptionPower", AbsorptionRules.finite(absorptionPower));
        tag.m_128347_("absorptionMelee", AbsorptionRules.finite(absorptionMelee));
        tag.m_128347_("absorptionKi", AbsorptionRules.finite(absorptionKi));
        tag.m_128405_("activeAbsorption", activeAbsorption);
        tag.m_128379_("majinAndroidAbsorption", majinAndroidAbsorption);
            // Absorptions are written in both views, and each record sanitizes itself again inside
            // its own toTag.
            ListTag absorbed = new ListTag();
            for (AbsorptionRecord record : absorptions) absorbed.add(record.toTag(ownerView));
            tag.m_128365_("absorptions", absorbed);
            // Owner-only section: it is written only when ownerView is true, as with save and
            // copy.
            if (ownerView) {
            ListTag wins = new ListTag();
            // Each win becomes its own small compound with the keys id and wins, in map order, so
            // reloading keeps the insertion order.
            for (Map.Entry<String, Integer> entry : masterWins.entrySet()) {
                CompoundTag value = new CompoundTag();
                value.m_128359_("id", entry.getKey());
                value.m_128405_("wins", entry.getValue());
                wins.add(value);
            }
            tag.m_128365_("masterWins", wins);
            ListTag names = new ListTag();
            for (Map.Entry<String, String> entry : fusionNames.entrySet()) {
                CompoundTag value = new CompoundTag();
                value.m_128359_("key", entry.getKey());
                value.m_128359_("name", entry.getValue());
                names.add(value);
            }
            tag.m_128365_("fusionNames", names);
            tag.m_128356_("fusionCooldownEnd", fusionCooldownEnd);
            tag.m_128356_("fusionTechniqueCooldownEnd", fusionTechniqueCooldownEnd);
            tag.m_128359_("fusionDanceSequence", fusionDanceSequence);
            tag.m_128405_("fusionDanceProgress", fusionDanceProgress);
            tag.m_128356_("fusionDanceDeadline", fusionDanceDeadline);
            tag.m_128359_("fusionDanceMaster", fusionDanceMaster);
	            tag.m_128356_("demonPassiveCooldownEnd", demonPassiveCooldownEnd);
	            tag.m_128356_("demonEvilEyeOverloadEnd", demonEvilEyeOverloadEnd);
	            tag.m_128356_("demonEvilEyeLockoutEnd", demonEvilEyeLockoutEnd);
				                tag.m_128356_("absorptionCooldownEnd", absorptionCooldownEnd);
            tag.m_128379_("absorptionConsent", absorptionConsent);
            tag.m_128405_("pouchTier", pouchTier);
            tag.m_128405_("pouchBeans", pouchBeans);
            tag.m_128356_("senzuCooldownEnd", senzuCooldownEnd);
            tag.m_128405_("spiritInfusionProjectileId", spiritInfusionProjectileId);
            tag.m_128350_("spiritInfusionInitialBombSize", spiritInfusionInitialBombSize);
				tag.m_128356_("majinAndroidBerserkEnd", majinAndroidBerserkEnd);
				tag.m_128356_("majinAndroidNextInstability", majinAndroidNextInstability);
            }
        return tag;
    }

    /**
     * Starts from defaults, overwrites them with the keys the tag holds, then sanitizes. A null
     * tag gives an unsanitized default object. Keys whose default is not zero or false are read
     * behind a presence check, so a missing key keeps the field's default.
     */
    public static V090Data fromTag(CompoundTag tag) {
        V090Data data = new V090Data();
        if (tag == null) return data;
        // bodyMindRace is normalized only here, and bodySwapId is stored as read; sanitize touches
        // neither.
        data.bodyMindRace = normalizeId(tag.m_128461_("bodyMindRace"));
        data.bodySwapId = tag.m_128461_("bodySwapId");

        // 10 is the compound tag type id
        ListTag wins = tag.m_128437_("masterWins", 10);
        // Only the first 128 list entries are examined. An invalid id among them still uses up a
        // slot, and a repeated id overwrites the earlier count. Win values are clamped later by
        // sanitize.
        for (int i = 0; i < wins.size() && i < MAX_MASTERS; i++) {
            CompoundTag entry = wins.m_128728_(i);
            String id = normalizeId(entry.m_128461_("id"));
            if (!id.isEmpty()) data.masterWins.put(id, entry.m_128451_("wins"));
        }
        ListTag names = tag.m_128437_("fusionNames", 10);
        // Same scan for remembered names, limited to the first 64 entries, with each key and name
        // cleaned as it is read.
        for (int i = 0; i < names.size() && i < MAX_FUSION_NAMES; i++) {
            CompoundTag entry = names.m_128728_(i);
            String key = normalizeFusionNameKey(entry.m_128461_("key")), name = boundedFusionName(entry.m_128461_("name"));
            if (!key.isEmpty() && !name.isEmpty()) data.fusionNames.put(key, name);
        }
        data.fusionCooldownEnd = tag.m_128454_("fusionCooldownEnd");
        data.fusionTechniqueCooldownEnd = tag.m_128454_("fusionTechniqueCooldownEnd");
        data.fusionRecovery = tag.m_128471_("fusionRecovery");
        data.fusionSessionId = tag.m_128461_("fusionSessionId");
        data.fusionState = tag.m_128461_("fusionState");
        data.fusionMethod = tag.m_128461_("fusionMethod");
        data.fusionControllerUuid = tag.m_128461_("fusionControllerUuid");
        data.fusionContributorUuids = tag.m_128461_("fusionContributorUuids");
        data.fusionPartnerName = tag.m_128461_("fusionPartnerName");
        data.fusionNameKey = tag.m_128461_("fusionNameKey");
        data.fusionDisplayName = tag.m_128461_("fusionDisplayName");
        data.fusionPartnerProfileId = tag.m_128461_("fusionPartnerProfileId");
        data.fusionPartnerForms = tag.m_128461_("fusionPartnerForms");
        data.fusionAvailableRaces = tag.m_128461_("fusionAvailableRaces");
        data.fusionVisualRace = tag.m_128461_("fusionVisualRace");
        data.fusionHeadVisualRace = tag.m_128461_("fusionHeadVisualRace");
        data.fusionConsentState = tag.m_128461_("fusionConsentState");
        data.fusionValidationError = tag.m_128461_("fusionValidationError");
        data.fusionSafeUnfuse = tag.m_128471_("fusionSafeUnfuse");
        // A missing scale loads as 1 instead of a raw zero that sanitize would raise to 0.75.
        data.fusionScale = tag.m_128441_("fusionScale")
                ? tag.m_128457_("fusionScale") : 1F;
        data.fusionBattlePowerOverride =
                tag.m_128454_("fusionBattlePowerOverride");
        data.fusionVitalsPending = tag.m_128471_("fusionVitalsPending");
        data.fusionVitalsFullRefill = tag.m_128471_("fusionVitalsFullRefill");
        // A missing fraction loads as full health, not zero.
        data.fusionVitalsHealthFraction = tag.m_128441_("fusionVitalsHealthFraction")
                ? tag.m_128457_("fusionVitalsHealthFraction") : 1F;
        data.fusionVitalsApplyAt = tag.m_128454_("fusionVitalsApplyAt");
        data.fusionPresentationEnd = tag.m_128454_("fusionPresentationEnd");
        data.fusionFormSignature = tag.m_128461_("fusionFormSignature");
        data.fusionPermanent = tag.m_128471_("fusionPermanent");
        data.activeFusionMaster = tag.m_128461_("activeFusionMaster");
        data.activeFusionMasterUuid = tag.m_128461_("activeFusionMasterUuid");
            data.activeFusionRecipe = tag.m_128461_("activeFusionRecipe");
            data.activeFusionLayer = tag.m_128461_("activeFusionLayer");
            data.activeFusionMask = tag.m_128461_("activeFusionMask");
            data.activeFusionAccentLayer = tag.m_128461_("activeFusionAccentLayer");
            data.activeFusionType = tag.m_128461_("activeFusionType");
            data.fusionMobEntityType = tag.m_128461_("fusionMobEntityType");
            data.fusionAbilityId = tag.m_128461_("fusionAbilityId");
            data.fusionAbilityName = tag.m_128461_("fusionAbilityName");
            data.fusionPrimaryTint = tag.m_128451_("fusionPrimaryTint");
            data.fusionSecondaryTint = tag.m_128451_("fusionSecondaryTint");
            data.fusionAccentTint = tag.m_128451_("fusionAccentTint");
            data.fusionHairTint = tag.m_128451_("fusionHairTint");
            data.fusionHairPrimaryTint =
                    tag.m_128451_("fusionHairPrimaryTint");
            data.fusionHairSecondaryTint =
                    tag.m_128451_("fusionHairSecondaryTint");
            data.fusionEyeTint = tag.m_128451_("fusionEyeTint");
            data.fusionBaseHairTint = tag.m_128451_("fusionBaseHairTint");
            data.fusionBaseEyeTint = tag.m_128451_("fusionBaseEyeTint");
	            data.fusionMasterHairPreset =
	                    tag.m_128451_("fusionMasterHairPreset");
				data.ultraFusionAppearance =
						tag.m_128471_("ultraFusionAppearance");
				data.ultraJacketTint =
						tag.m_128451_("ultraJacketTint");
				data.ultraLiningTint =
						tag.m_128451_("ultraLiningTint");
				data.ultraLowerJacketTint =
						tag.m_128451_("ultraLowerJacketTint");
				data.ultraSashTint =
						tag.m_128451_("ultraSashTint");
				data.ultraPantsTint =
						tag.m_128451_("ultraPantsTint");
				data.ultraBootsTint =
						tag.m_128451_("ultraBootsTint");
				data.ultraGauntletsTint =
						tag.m_128451_("ultraGauntletsTint");
				data.ultraBandsTint =
						tag.m_128451_("ultraBandsTint");
				data.ultraLegWrapTint =
						tag.m_128451_("ultraLegWrapTint");
				data.ultraBeltTint =
						tag.m_128451_("ultraBeltTint");
				data.ultraHairTint =
						tag.m_128451_("ultraHairTint");
				data.ultraHairSecondaryTint =
						tag.m_128451_("ultraHairSecondaryTint");
				data.ultraTailTint =
						tag.m_128451_("ultraTailTint");
				data.ultraAuraPrimaryTint =
						tag.m_128451_("ultraAuraPrimaryTint");
				data.ultraAuraSecondaryTint =
						tag.m_128451_("ultraAuraSecondaryTint");
				data.ultraContributorIds =
						tag.m_128461_("ultraContributorIds");
				data.ultraUseAuthoredHair =
						tag.m_128471_("ultraUseAuthoredHair");
				data.ultraHeadband =
						tag.m_128471_("ultraHeadband");
				data.ultraFinalExplosionUsed =
						tag.m_128471_("ultraFinalExplosionUsed");
	            data.fusionSecondaryRace = tag.m_128461_("fusionSecondaryRace");
        data.fusionSecondarySaiyanTail = tag.m_128471_("fusionSecondarySaiyanTail");
        data.nativeFusionParts = tag.m_128471_("nativeFusionParts");
        data.fusionFormLevel = tag.m_128451_("fusionFormLevel");
        data.fusionMaxForm = tag.m_128451_("fusionMaxForm");
        data.activeFusionEnd = tag.m_128454_("activeFusionEnd");
        data.fusionCutsceneType = tag.m_128461_("fusionCutsceneType");
        data.fusionCutsceneMasterUuid = tag.m_128461_("fusionCutsceneMasterUuid");
        data.fusionCutsceneStart = tag.m_128454_("fusionCutsceneStart");
        data.fusionCutsceneEnd = tag.m_128454_("fusionCutsceneEnd");
        data.fusionDanceSequence = tag.m_128461_("fusionDanceSequence");
        data.fusionDanceProgress = tag.m_128451_("fusionDanceProgress");
        data.fusionDanceDeadline = tag.m_128454_("fusionDanceDeadline");
        data.fusionDanceMaster = tag.m_128461_("fusionDanceMaster");
        // Clamped here because sanitize does not bound this field.
        data.saiyanAwakening = Math.max(0, Math.min(2, tag.m_128451_("saiyanAwakening")));
        data.saiyanRequirementsDisabled = tag.m_128471_("saiyanRequirementsDisabled");
	        data.demonEvilEye = tag.m_128471_("demonEvilEye");
	        data.demonEvilEyePower = tag.m_128451_("demonEvilEyePower");
	        data.demonEvilEyeForm = tag.m_128451_("demonEvilEyeForm");
	        data.demonPalette = tag.m_128451_("demonPalette");
        // Off unless the key is present and set.
        data.eyeOverlayEnabled = tag.m_128441_("eyeOverlayEnabled") && tag.m_128471_("eyeOverlayEnabled");
        data.absorptionEffectOwner = boundedText(tag.m_128461_("absorptionEffectOwner"), 8);
        data.experimentalCombat = tag.m_128471_("experimentalCombat");
        data.experimentalGrabs = tag.m_128471_("experimentalGrabs");
        // On unless the key is present and cleared.
        data.guideDisplayEnabled = !tag.m_128441_("guideDisplayEnabled") || tag.m_128471_("guideDisplayEnabled");
		data.eyeOverlayPixelOffset = tag.m_128451_("eyeOverlayPixelOffset");
	        data.majinAndroidUnlocked = tag.m_128471_("majinAndroidUnlocked");
	        data.majinAndroidBerserk = tag.m_128471_("majinAndroidBerserk");
			data.customFormAppearance = CustomFormAppearance.load(
					tag.m_128469_("customFormAppearance"));
			data.customFormCreated = tag.m_128471_("customFormCreated");
			// A tag without a tier key infers the tier from the created flag: created gives tier
			// 1, otherwise 0.
			data.customFormTier = tag.m_128441_("customFormTier")
					? tag.m_128451_("customFormTier")
					: data.customFormCreated ? 1 : 0;
			data.customFormName = tag.m_128441_("customFormName")
					? tag.m_128461_("customFormName") : "Created Form";
			data.customFormHairStyle = tag.m_128451_("customFormHairStyle");
			data.customFormAuraStyle = tag.m_128451_("customFormAuraStyle");
			data.customFormLightning = tag.m_128471_("customFormLightning");
			// Both flags stay on unless the tag holds them and they are false.
			data.customFormAuraEnabled = !tag.m_128441_("customFormAuraEnabled")
					|| tag.m_128471_("customFormAuraEnabled");
			data.customFormParticlesEnabled = !tag.m_128441_("customFormParticlesEnabled")
					|| tag.m_128471_("customFormParticlesEnabled");
			data.customFormHairColor = tag.m_128441_("customFormHairColor")
					? tag.m_128451_("customFormHairColor") : 0xF4F4F4;
			data.customFormBodyColor = tag.m_128441_("customFormBodyColor")
					? tag.m_128451_("customFormBodyColor") : 0xE8B58A;
			data.customFormBodyColor2 = tag.m_128441_("customFormBodyColor2")
					? tag.m_128451_("customFormBodyColor2") : 0xC7835F;
			data.customFormBodyColor3 = tag.m_128441_("customFormBodyColor3")
					? tag.m_128451_("customFormBodyColor3") : 0xF0D0AE;
			data.customFormEyeColor = tag.m_128441_("customFormEyeColor")
					? tag.m_128451_("customFormEyeColor") : 0x55E7FF;
			data.customFormEyeColor2 = tag.m_128441_("customFormEyeColor2")
					? tag.m_128451_("customFormEyeColor2") : 0xFFFFFF;
			data.customFormAuraColor = tag.m_128441_("customFormAuraColor")
					? tag.m_128451_("customFormAuraColor") : 0x55E7FF;
			data.customFormAuraColor2 = tag.m_128441_("customFormAuraColor2")
					? tag.m_128451_("customFormAuraColor2") : 0xFFFFFF;
			data.customFormPower = tag.m_128441_("customFormPower")
					? tag.m_128451_("customFormPower") : 2;
			data.customFormGuard = tag.m_128441_("customFormGuard")
					? tag.m_128451_("customFormGuard") : 2;
				data.customFormSpeed = tag.m_128441_("customFormSpeed")
						? tag.m_128451_("customFormSpeed") : 2;
				data.customForm2Appearance = CustomFormAppearance.load(
						tag.m_128469_("customForm2Appearance"));
				data.customForm2Created = tag.m_128471_("customForm2Created");
				data.customForm2Name = tag.m_128441_("customForm2Name")
						? tag.m_128461_("customForm2Name") : "Created Form II";
				data.customForm2HairStyle = tag.m_128451_("customForm2HairStyle");
				data.customForm2AuraStyle = tag.m_128451_("customForm2AuraStyle");
				data.customForm2Lightning = tag.m_128471_("customForm2Lightning");
				data.customForm2AuraEnabled = !tag.m_128441_("customForm2AuraEnabled")
						|| tag.m_128471_("customForm2AuraEnabled");
				data.customForm2ParticlesEnabled = !tag.m_128441_("customForm2ParticlesEnabled")
						|| tag.m_128471_("customForm2ParticlesEnabled");
				data.customForm2HairColor = tag.m_128441_("customForm2HairColor")
						? tag.m_128451_("customForm2HairColor") : 0xF4F4F4;
				data.customForm2BodyColor = tag.m_128441_("customForm2BodyColor")
						? tag.m_128451_("customForm2BodyColor") : 0xE8B58A;
				data.customForm2BodyColor2 = tag.m_128441_("customForm2BodyColor2")
						? tag.m_128451_("customForm2BodyColor2") : 0xC7835F;
				data.customForm2BodyColor3 = tag.m_128441_("customForm2BodyColor3")
						? tag.m_128451_("customForm2BodyColor3") : 0xF0D0AE;
				data.customForm2EyeColor = tag.m_128441_("customForm2EyeColor")
						? tag.m_128451_("customForm2EyeColor") : 0x55E7FF;
				data.customForm2EyeColor2 = tag.m_128441_("customForm2EyeColor2")
						? tag.m_128451_("customForm2EyeColor2") : 0xFFFFFF;
				data.customForm2AuraColor = tag.m_128441_("customForm2AuraColor")
						? tag.m_128451_("customForm2AuraColor") : 0x55E7FF;
				data.customForm2AuraColor2 = tag.m_128441_("customForm2AuraColor2")
						? tag.m_128451_("customForm2AuraColor2") : 0xFFFFFF;
				data.customForm2Power = tag.m_128441_("customForm2Power")
						? tag.m_128451_("customForm2Power") : 2;
				data.customForm2Guard = tag.m_128441_("customForm2Guard")
						? tag.m_128451_("customForm2Guard") : 2;
				data.customForm2Speed = tag.m_128441_("customForm2Speed")
						? tag.m_128451_("customForm2Speed") : 2;
				data.majinAndroidBerserkEnd = tag.m_128454_("majinAndroidBerserkEnd");
				data.majinAndroidNextInstability = tag.m_128454_("majinAndroidNextInstability");
				data.spiritInfusionForm = tag.m_128451_("spiritInfusionForm");
        data.spiritInfusionStart = tag.m_128454_("spiritInfusionStart");
        data.spiritInfusionAbsorbEnd = tag.m_128454_("spiritInfusionAbsorbEnd");
        data.spiritInfusionEnd = tag.m_128454_("spiritInfusionEnd");
        data.spiritInfusionInitialBombSize = tag.m_128457_("spiritInfusionInitialBombSize");
        // A missing key loads as -1, meaning no projectile, rather than 0.
        data.spiritInfusionProjectileId = tag.m_128441_("spiritInfusionProjectileId")
                ? tag.m_128451_("spiritInfusionProjectileId") : -1;
	        data.demonPassiveCooldownEnd = tag.m_128454_("demonPassiveCooldownEnd");
	        data.demonEvilEyeOverloadEnd = tag.m_128454_("demonEvilEyeOverloadEnd");
	        data.demonEvilEyeLockoutEnd = tag.m_128454_("demonEvilEyeLockoutEnd");
	        ListTag absorbed = tag.m_128437_("absorptions", 10);
        // Only the first four entries are read, and a record whose sanitized id is empty is
        // skipped.
        for (int i = 0; i < absorbed.size() && i < MAX_ABSORPTIONS; i++) {
            AbsorptionRecord record = AbsorptionRecord.fromTag(absorbed.m_128728_(i));
            if (!record.stableId().isEmpty()) data.absorptions.add(record);
        }
        data.absorptionPower = AbsorptionRules.finite(tag.m_128459_("absorptionPower"));
        data.absorptionMelee = AbsorptionRules.finite(tag.m_128459_("absorptionMelee"));
        data.absorptionKi = AbsorptionRules.finite(tag.m_128459_("absorptionKi"));
        // A missing index loads as -1, so older tags start with nothing selected.
        data.activeAbsorption =
                tag.m_128441_("activeAbsorption") ? tag.m_128451_("activeAbsorption") : -1;
        data.majinAndroidAbsorption = tag.m_128471_("majinAndroidAbsorption");
							    data.absorptionCooldownEnd = tag.m_128454_("absorptionCooldownEnd");
								data.absorptionConsent =
				                        tag.m_128471_("absorptionConsent");
            // A missing key loads as -1, meaning no pouch, so pouchBeans is then clamped to 0.
            data.pouchTier = tag.m_128441_("pouchTier") ? tag.m_128451_("pouchTier") : -1;
            data.pouchBeans = tag.m_128451_("pouchBeans");
            data.senzuCooldownEnd = tag.m_128454_("senzuCooldownEnd");
        // Clamps the raw loaded values and reconciles the flags. For example, an activeAbsorption
        // read as 7 with two records becomes -1.
        data.sanitize();
        return data;
    }

    /**
     * Returns a detached, sanitized object. Changes to it reach the player only when save is
     * called.
     */
    public static V090Data get(Player player) {
        return fromTag(player.getPersistentData().m_128469_(ROOT));
    }

    /**
     * Returns the stored entry when ROOT holds a compound. Otherwise it writes a fresh default
     * entry, replacing any other value under ROOT, and returns that entry.
     */
    public static V090Data getOrMigrate(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (persistent.m_128425_(ROOT, 10)) return get(player);

        V090Data data = new V090Data();
        save(player, data);
        return data;
    }

    /**
     * Always writes the owner view and replaces whatever ROOT held. It also sanitizes data in
     * place as part of toTag.
     */
    public static void save(Player player, V090Data data) {
        player.getPersistentData().m_128365_(ROOT, data.toTag(true));
    }

    /** False while the player holds an entry this version cannot rewrite: not a compound, or from a newer version. */
    public static boolean writable(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // When there is no entry, nothing would be overwritten, so writing is allowed.
        if (!persistent.m_128441_(ROOT)) return true;
        return persistent.m_128425_(ROOT, 10) && persistent.m_128469_(ROOT).m_128451_("version") <= VERSION;
    }

    /** The entry a respawned player keeps: the old player's data over whatever the new one already holds. */
    public static CompoundTag clonedTag(CompoundTag original, CompoundTag destination) {
        // Works on a copy, so the destination passed in is not modified.
        CompoundTag merged = destination.m_6426_();
        merged.m_128391_(original);
        return merged;
    }

    /**
     * Trims, lower-cases with Locale.ROOT and cuts to 96 characters. It then rejects the whole id
     * if any character falls outside a to z, 0 to 9, underscore, dot, colon, slash and hyphen. For
     * example, " Minecraft:Zombie " gives "minecraft:zombie", while "fire ball" gives an empty
     * string because of the space.
     */
    public static String normalizeId(String value) {
        if (value == null) return "";
        String id = value.trim().toLowerCase(Locale.ROOT);
        if (id.length() > MAX_ID_LENGTH) id = id.substring(0, MAX_ID_LENGTH);
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            boolean safe = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == ':' || c == '/' || c == '-';
            if (!safe) return "";
        }
        return id;
    }

    /**
     * Normalizes first, then parses the result as a ResourceLocation and returns its string form.
     * A null parse result gives an empty string.
     */
    private static String resourceId(String value) {
        String normalized = normalizeId(value);
        if (normalized.isEmpty()) return "";
        ResourceLocation parsed = ResourceLocation.m_135820_(normalized);
        return parsed == null ? "" : parsed.toString();
    }

    /**
     * Removes control characters, trims and cuts to MAX_NAME_LENGTH. Other characters, including
     * the section sign, are kept.
     */
    private static String boundedName(String value) {
        if (value == null) return "";
        String clean = value.replaceAll("[\\p{Cntrl}]", "").trim();
        return clean.length() > MAX_NAME_LENGTH ? clean.substring(0, MAX_NAME_LENGTH) : clean;
    }

    /**
     * Drops control characters and the section sign, then anything that is not a letter, digit,
     * underscore, apostrophe, space or hyphen. It trims, collapses runs of whitespace and cuts to
     * 32 characters, trimming once more. For example, "  Ab§c!!  de " gives "Abc de".
     */
    public static String boundedFusionName(String value) {
        if (value == null) return "";
        String clean = value.replaceAll("[\\p{Cntrl}\u00A7]", "").replaceAll("[^\\p{L}\\p{N}_' -]", "").trim()
                .replaceAll("\\s+", " ");
        return clean.length() > 32 ? clean.substring(0, 32).trim() : clean;
    }

    /**
     * Same cleaning as boundedFusionName with a 24-character limit. sanitize substitutes a default
     * name when the result is empty.
     */
    public static String boundedCustomFormName(String value) {
        if (value == null) return "";
        String clean = value.replaceAll("[\\p{Cntrl}\u00A7]", "")
                .replaceAll("[^\\p{L}\\p{N}_' -]", "")
                .trim().replaceAll("\\s+", " ");
        return clean.length() > 24 ? clean.substring(0, 24).trim() : clean;
    }

    /**
     * Trims, lower-cases and cuts to 512 characters. It then accepts only a to z, 0 to 9 and the
     * characters _ . : / | , -, so keys can join several ids. For example, "A|b,C" gives "a|b,c",
     * while "a b" gives an empty string.
     */
    public static String normalizeFusionNameKey(String value) {
        if (value == null) return "";
        String clean = value.trim().toLowerCase(Locale.ROOT);
        if (clean.length() > 512) clean = clean.substring(0, 512);
        return clean.matches("[a-z0-9_.:/|,-]+") ? clean : "";
    }

    /**
     * Turns carriage returns and line feeds into spaces, trims, then cuts to the limit. Other
     * control characters stay.
     */
    private static String boundedText(String value, int limit) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= limit ? clean : clean.substring(0, limit);
    }

    /**
     * Splits on commas and keeps each part that parses as a UUID, in canonical form. It drops
     * repeats and stops once maximum entries are kept. Blank input gives an empty string.
     */
    private static String boundedUuidList(String value, int maximum) {
        if (value == null || value.isBlank()) return "";
        ArrayList<String> clean = new ArrayList<>();
        for (String part : value.split(",")) {
            String uuid = uuidString(part);
            if (!uuid.isEmpty() && !clean.contains(uuid)) clean.add(uuid);
            if (clean.size() >= maximum) break;
        }
        return String.join(",", clean);
    }

    /**
     * Same as boundedUuidList but with normalized ids, so "A,a, b" gives "a,b".
     */
    private static String boundedIdList(String value, int maximum) {
        if (value == null || value.isBlank()) return "";
        ArrayList<String> clean = new ArrayList<>();
        for (String part : value.split(",")) {
            String id = normalizeId(part);
            if (!id.isEmpty() && !clean.contains(id)) clean.add(id);
            if (clean.size() >= maximum) break;
        }
        return String.join(",", clean);
    }

    /**
     * Matches the trimmed, upper-cased text against FusionLifecycleState names. Blank input gives
     * an empty string, and any other unknown text gives RECOVERY.
     */
    private static String lifecycleState(String value) {
        if (value == null || value.isBlank()) return "";
        try {
            return FusionLifecycleState.valueOf(value.trim().toUpperCase(Locale.ROOT)).name();
        } catch (IllegalArgumentException ignored) {
            return "RECOVERY";
        }
    }

    /**
     * Trims, lower-cases and turns hyphens into underscores, then keeps the result only if some
     * FusionMethod id equals it. For example, " Some-Way " becomes "some_way" before that check.
     */
    private static String fusionMethod(String value) {
        if (value == null || value.isBlank()) return "";
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (FusionMethod method : FusionMethod.values()) {
            if (method.id().equals(normalized)) return normalized;
        }
        return "";
    }

    /**
     * Upper-cases the text and keeps only U, D, L and R, at most 12. For example, "u-d l?r x"
     * gives "UDLR".
     */
    private static String boundedDanceSequence(String value) {
        if (value == null) return "";
        String clean = value.toUpperCase(Locale.ROOT).replaceAll("[^UDLR]", "");
        return clean.length() > 12 ? clean.substring(0, 12) : clean;
    }

    /**
     * Accepts the listed spellings case-insensitively and maps hyphenated and short aliases onto
     * one id, so "Band" becomes "arm_band". Any other text gives an empty string.
     */
    private static String fusionType(String value) {
        if (value == null) return "";
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "dance" -> "dance"; case "potara" -> "potara";
			case "five_way", "five-way" -> "five_way";
			case "arm_band", "arm-band", "band" -> "arm_band"; case "split" -> "split"; default -> "";
        };
    }

    /**
     * Returns the lower-case canonical text of a parsed UUID, or an empty string when parsing
     * fails.
     */
    private static String uuidString(String value) {
        if (value == null || value.isBlank()) return "";
        try {
            return UUID.fromString(value.trim()).toString();
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * Snapshot of one captured fighter. The shorter constructors fill in zero power, an empty
     * formJson, outfit and identity, and texture variant 0.
     */
    public record AbsorptionRecord(String stableId, String displayName, int powerBand, String recipeId,
                                   int primaryTint, int secondaryTint, double capturedPower, String formJson,
                                   String outfit, String fighterIdentity, int textureVariant) {
        public AbsorptionRecord(String stableId, String displayName, int powerBand, String recipeId,
                                int primaryTint, int secondaryTint, double capturedPower,
                                String formJson, String outfit) {
            this(stableId, displayName, powerBand, recipeId, primaryTint, secondaryTint,
                    capturedPower, formJson, outfit, "", 0);
        }

        public AbsorptionRecord(String stableId, String displayName, int powerBand, String recipeId,
                                int primaryTint, int secondaryTint) {
            this(stableId, displayName, powerBand, recipeId, primaryTint, secondaryTint, 0D, "", "");
        }

        /**
         * Returns a new cleaned record. The identity is resolved first from recipeId and the
         * stored identity, and an outfit resolved from that identity and textureVariant wins. The
         * stored outfit is kept only when nothing resolves and AbsorptionOutfits accepts it. A
         * formJson over 24,000 characters is dropped entirely rather than cut.
         */
        public AbsorptionRecord sanitize() {
            String identity = CapturedFighterIdentity.resolve(recipeId, fighterIdentity);
            String corrected = AbsorptionOutfits.resolve(identity, textureVariant);
            return new AbsorptionRecord(normalizeId(stableId), boundedName(displayName),
                    Math.max(0, Math.min(20, powerBand)), normalizeId(recipeId),
                    primaryTint & 0xFFFFFF, secondaryTint & 0xFFFFFF,
                    AbsorptionRules.finite(capturedPower),
                    formJson != null && formJson.length() <= 24000
                            ? formJson : "",
                    !corrected.isEmpty() ? corrected
                            : AbsorptionOutfits.valid(outfit) ? outfit : "",
                    normalizeId(identity),
                    Math.max(0, Math.min(32, textureVariant)));
        }

        /**
         * Writes a sanitized copy, so stored tags hold cleaned values even for records built
         * directly through a constructor.
         */
        CompoundTag toTag(boolean ownerView) {
            AbsorptionRecord clean = sanitize();
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("stableId", clean.stableId);
            tag.m_128359_("displayName", clean.displayName);
            tag.m_128405_("powerBand", clean.powerBand);
            tag.m_128359_("recipeId", clean.recipeId);
            tag.m_128405_("primaryTint", clean.primaryTint);
            tag.m_128405_("secondaryTint", clean.secondaryTint);
            tag.m_128347_("capturedPower", clean.capturedPower);
            tag.m_128359_("formJson", clean.formJson);
            tag.m_128359_("outfit", clean.outfit);
            tag.m_128359_("fighterIdentity", clean.fighterIdentity);
            tag.m_128405_("textureVariant", clean.textureVariant);
            return tag;
        }

        /**
         * Reads each field from the tag and sanitizes the result, so missing keys become empty
         * strings or zeros that are then cleaned.
         */
        static AbsorptionRecord fromTag(CompoundTag tag) {
            return new AbsorptionRecord(tag.m_128461_("stableId"), tag.m_128461_("displayName"),
                    tag.m_128451_("powerBand"), tag.m_128461_("recipeId"),
                    tag.m_128451_("primaryTint"), tag.m_128451_("secondaryTint"),
                    tag.m_128459_("capturedPower"), tag.m_128461_("formJson"),
                    tag.m_128461_("outfit"), tag.m_128461_("fighterIdentity"),
                    tag.m_128451_("textureVariant")).sanitize();
        }
    }

}
