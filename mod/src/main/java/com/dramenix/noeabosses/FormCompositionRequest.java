/*
 * An immutable request that describes a subject's base appearance, its main and stackable form
 * layers, fusion state and runtime drains. The compact constructors clean their inputs through
 * four shared helpers. Null nested values become named defaults, identifiers are stripped to a
 * lowercase charset, free text is trimmed and capped, and colors become "#RRGGBB" or empty. The
 * main form, multiplier cap and stack limit pass through unchanged.
 */
package com.dramenix.noeabosses;

import java.util.List;
import java.util.Locale;

public record FormCompositionRequest(String subjectId, String race, String gender, int bodyType, BaseAppearance base,
		Layer mainForm, List<Layer> stackableForms, FusionState fusion, RuntimeDrains runtimeDrains,
		String godKiIdentity, double multiplierCap, int maximumStackLayers) {
	public enum Category { MAIN, STACKABLE }

	public record BaseAppearance(String hairGeometry, String hairColor, String eye1Color, String eye2Color,
			String skin1Color, String skin2Color, String skin3Color, String auraColor,
			String racePartsProfile, String physique, String clothingOwner, double physicalScale) {
		public static final BaseAppearance DEFAULT = new BaseAppearance("base", "", "", "", "", "", "", "",
				"base", "base", "dmz", 1.0);
		/**
		 * Blank geometry, parts profile and physique fall back to "base" and a blank clothing
		 * owner to "dmz". Invalid colors become empty, and physicalScale is kept as given.
		 */
		public BaseAppearance {
			hairGeometry = token(hairGeometry, "base");
			hairColor = color(hairColor);
			eye1Color = color(eye1Color); eye2Color = color(eye2Color);
			skin1Color = color(skin1Color); skin2Color = color(skin2Color); skin3Color = color(skin3Color);
			auraColor = color(auraColor); racePartsProfile = token(racePartsProfile, "base");
			physique = token(physique, "base"); clothingOwner = token(clothingOwner, "dmz");
		}
	}

	public record Scale3(double x, double y, double z) {
		public static final Scale3 IDENTITY = new Scale3(1.0, 1.0, 1.0);
	}

	public record Mechanics(double strength, double strikePower, double stamina, double defense, double vitality,
			double kiPower, double energy, double speed, double staminaDrainMultiplier,
			double rawEnergyDrain, double rawStaminaDrain, double rawHealthDrain, double attackSpeed) {
		/**
		 * Stat multipliers default to 1 and the three raw drains to 0, so applying this layer
		 * changes nothing.
		 */
		public static final Mechanics IDENTITY = new Mechanics(1,1,1,1,1,1,1,1,1,0,0,0,1);
	}

	public record RuntimeDrains(double energy, double stamina, double health) {
		public static final RuntimeDrains ZERO = new RuntimeDrains(0,0,0);
	}

	public record Layer(Category category, String groupId, String formId, String displayName,
			boolean supported, String source, String customModel, String hairGeometry, String hairColor,
			String eye1Color, String eye2Color, String skin1Color, String skin2Color, String skin3Color,
			String extraFormLayer, String extraFormColor, String auraType, int auraLayer, String auraColor,
			String extraAuraType, int extraAuraLayer, String extraAuraColor,
			boolean lightning, String lightningColor, String tintColor, double tintIntensity, Scale3 modelScale,
			Mechanics mechanics, List<String> incompatibleWith) {
		/**
		 * A null category defaults to MAIN. Null scale and mechanics default to their identity
		 * values.
		 */
		public Layer {
			category = category == null ? Category.MAIN : category;
			groupId = id(groupId); formId = id(formId); displayName = safe(displayName);
			source = token(source, "dmz"); customModel = token(customModel, "");
			hairGeometry = token(hairGeometry, ""); hairColor = color(hairColor);
			eye1Color = color(eye1Color); eye2Color = color(eye2Color);
			skin1Color = color(skin1Color); skin2Color = color(skin2Color); skin3Color = color(skin3Color);
			extraFormLayer = token(extraFormLayer, ""); extraFormColor = color(extraFormColor);
			auraType = token(auraType, ""); auraColor = color(auraColor);
			extraAuraType = token(extraAuraType, ""); extraAuraColor = color(extraAuraColor);
			// An extra aura layer outside 1 to 6, such as 0 or 7, disables the extra aura by
			// clearing its type and color and setting the layer to -1.
			if(extraAuraLayer<1 || extraAuraLayer>6){extraAuraType="";extraAuraColor="";extraAuraLayer=-1;}
			lightningColor = color(lightningColor); tintColor = color(tintColor);
			modelScale = modelScale == null ? Scale3.IDENTITY : modelScale;
			mechanics = mechanics == null ? Mechanics.IDENTITY : mechanics;
			// List.copyOf gives an unmodifiable copy and throws if the list holds a null element.
			incompatibleWith = List.copyOf(incompatibleWith == null ? List.of() : incompatibleWith);
		}
		/**
		 * Joins the normalized ids, so group "SSJ" and form "SSJ2" give "ssj/ssj2".
		 */
		public String key(){ return groupId + "/" + formId; }
	}

	public record FusionState(boolean active, boolean controller, String method, String visualRace,
			String headRace, List<String> contributorRaces, String outfit,
			double physicalScale, boolean temporary) {
		public static final FusionState NONE = new FusionState(false,false,"","","",List.of(),"",1,false);
		public FusionState {
			method = id(method); visualRace = id(visualRace); headRace = id(headRace);
			contributorRaces = List.copyOf(contributorRaces==null?List.of():contributorRaces);
			outfit = token(outfit, "");
		}
	}

	public FormCompositionRequest {
		// A negative body type is clamped to 0.
		subjectId = safe(subjectId); race = id(race); gender = id(gender); bodyType = Math.max(0,bodyType);
		base = base == null ? BaseAppearance.DEFAULT : base;
		stackableForms = List.copyOf(stackableForms == null ? List.of() : stackableForms);
		fusion = fusion == null ? FusionState.NONE : fusion;
		runtimeDrains = runtimeDrains == null ? RuntimeDrains.ZERO : runtimeDrains;
		godKiIdentity = id(godKiIdentity);
	}

	static String id(String value) {
		if(value==null) return "";
		// Lowercases with the root locale so results don't depend on the system locale, then drops
		// every character outside a-z, 0-9 and "_.:/-". For example, " Super Saiyan-2 " becomes
		// "supersaiyan-2".
		return value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:/-]", "");
	}

	static String token(String value, String fallback) {
		String safe = safe(value);
		// The fallback is used for null or whitespace-only input.
		return safe.isBlank() ? fallback : safe;
	}

	static String safe(String value) {
		if(value==null) return "";
		String safe = value.trim();
		// Trimmed text longer than 256 characters is cut to its first 256.
		return safe.length() <= 256 ? safe : safe.substring(0,256);
	}

	static String color(String value) {
		if(value==null) return "";
		String normalized = value.trim().toUpperCase(Locale.ROOT);
		// Both "#ff8800" and "ff8800" end as "#FF8800". Inputs such as "red" or "#F80" return an
		// empty string.
		if(normalized.matches("#[0-9A-F]{6}")) return normalized;
		return normalized.matches("[0-9A-F]{6}") ? "#" + normalized : "";
	}
}
