/*
 * Switches an in-memory "realistic mode" on and off for the loaded form configurations, without
 * writing any config file. Applying the mode gives each loaded form entry fixed stat multipliers
 * chosen from its race, group and key, and adds race rules for unlocks and drains. Before the
 * first change, the values of each FormData object are saved into ORIGINALS, and the original
 * majin pureforms map is kept, so restoring can write them back. Server start resets this state
 * and applies the mode if the saved world flag is set, and server stop restores it. setEnabled
 * keeps each online player's health, energy and stamina at the same share of their maximums, then
 * resends forms and resources to clients.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class RealisticModeService {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Snapshots are keyed by object identity, so each FormData keeps its own entry even if two
	 * forms compare equal. applyGroup uses putIfAbsent, so the first capture (the loaded values)
	 * is kept and later applies never save already-scaled values.
	 */
	private static final Map<FormConfig.FormData, Multipliers> ORIGINALS = new IdentityHashMap<>();
	/**
	 * Holds the map each FormConfig had before it was reordered; restoreLoadedProfile puts that
	 * same map object back with setForms.
	 */
	private static final Map<FormConfig, Map<String, FormConfig.FormData>> ORIGINAL_FORM_ORDER = new IdentityHashMap<>();
	/**
	 * This is the majin unlock chain: index level-2 names the previous form, which becomes the
	 * prerequisite of the form at that level.
	 */
	private static final List<String> MAJIN_ORDER = List.of("evil", "super", "ultra", "kid");
	/**
	 * Guards apply and restore so neither runs twice in a row; that would stack changes or restore
	 * values that were never changed.
	 */
	private static boolean applied;
	private RealisticModeService() {
	}

	/**
	 * LOWEST priority makes this run after handlers at higher priorities for the same event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static synchronized void onServerStarted(ServerStartedEvent event) {
		// Static fields outlive a single server run in the same JVM, so snapshots from an earlier
		// server are cleared before anything is captured again.
		ORIGINALS.clear();
		ORIGINAL_FORM_ORDER.clear();
		applied = false;
		NoeaGameRules.initialize(event.getServer());
		if (RealisticModeSavedData.get(event.getServer().m_129783_()).enabled())
			applyLoadedProfile();
	}

	@SubscribeEvent
	public static synchronized void onServerStopped(ServerStoppedEvent event) {
		// Restore has to run before the clear, because it reads the snapshots in ORIGINALS.
		restoreLoadedProfile();
		ORIGINALS.clear();
		ORIGINAL_FORM_ORDER.clear();
		applied = false;
	}

	public static synchronized boolean isEnabled(MinecraftServer server) {
		return RealisticModeSavedData.get(server.m_129783_()).enabled();
	}

	/**
	 * Returns the number of snapshotted form entries. ORIGINALS is not cleared on disable, so
	 * after a disable the count still covers every form captured so far.
	 */
	public static synchronized int setEnabled(MinecraftServer server, boolean enabled) {
		RealisticModeSavedData data = RealisticModeSavedData.get(server.m_129783_());
		// Fractions are taken before the multipliers change. Example: 50 of 100 health is stored
		// as 0.5, and if the maximum is later 200, restore sets health to 100.
		HashMap<ServerPlayer, ResourceFractions> resources = new HashMap<>();
		for (ServerPlayer player : server.m_6846_().m_11314_())
			StatsProvider.get(StatsCapability.INSTANCE, player)
					.ifPresent(stats -> resources.put(player, ResourceFractions.capture(player, stats)));
		if (enabled)
			applyLoadedProfile();
		else
			restoreLoadedProfile();
		// The persisted flag is written after the in-memory change, so isEnabled reports the new
		// state from here on.
		data.setEnabled(enabled);
		NoeaGameRules.syncIndicator(server);
		resources.forEach((player, fractions) -> StatsProvider.get(StatsCapability.INSTANCE, player)
				.ifPresent(stats -> fractions.restore(player, stats)));
		// Clients receive the changed form configs and the adjusted resources only after the
		// server values are final.
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			syncForms(player);
			NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
		}
		return ORIGINALS.size();
	}

	/**
	 * Sends each race form group under "races/<race>/forms/<key>" and each stack group under
	 * "forms/<key>", each serialized as JSON from the live config objects.
	 */
	public static void syncForms(ServerPlayer player) {
		RealisticProgression.sync(player);
		Gson gson = new Gson();
		ConfigManager.getAllForms().forEach((race, groups) -> groups.forEach((key, group) -> NetworkHandler
				.sendToPlayer(new SyncServerConfigS2C("races/" + race + "/forms/" + key, gson.toJson(group), false),
						player)));
		ConfigManager.getAllStackForms().forEach((key, group) -> NetworkHandler
				.sendToPlayer(new SyncServerConfigS2C("forms/" + key, gson.toJson(group), false), player));
	}

	/**
	 * Walks every race group, then the stack groups under the pseudo-race "stack". The returned
	 * counts are only logged.
	 */
	private static void applyLoadedProfile() {
		if (applied)
			return;
		int changed = 0;
		for (Map.Entry<String, Map<String, FormConfig>> race : ConfigManager.getAllForms().entrySet())
			for (Map.Entry<String, FormConfig> group : race.getValue().entrySet())
				changed += applyGroup(race.getKey(), group.getKey(), group.getValue());
		for (Map.Entry<String, FormConfig> group : ConfigManager.getAllStackForms().entrySet())
			changed += applyGroup("stack", group.getKey(), group.getValue());
		applied = true;
		LOGGER.info("Realistic mode applied to {} Dragon Mine Z form entries without rewriting config files.", changed);
	}

	/**
	 * Returns 0 for a missing group or form map, and skips null entries.
	 */
	private static int applyGroup(String race, String groupKey, FormConfig group) {
		if (group == null || group.getForms() == null)
			return 0;
		// The original map is saved only once, then replaced by a copy in unlock order. The entry
		// loop below iterates that new map.
		if (race.equals("majin") && groupKey.equals("pureforms")) {
			ORIGINAL_FORM_ORDER.putIfAbsent(group, group.getForms());
			group.setForms(orderedMajinForms(group.getForms()));
		}
		int changed = 0;
		for (Map.Entry<String, FormConfig.FormData> entry : group.getForms().entrySet()) {
			FormConfig.FormData form = entry.getValue();
			if (form == null)
				continue;
			// A NaN target leaves the seven stat multipliers untouched, but the mastery, race and
			// drain rules below still apply, and the entry still counts as changed.
			double target = targetMultiplier(race, groupKey, entry.getKey(), form.getName());
			ORIGINALS.putIfAbsent(form, Multipliers.capture(form));
			if (Double.isFinite(target))
				ORIGINALS.get(form).applyScaled(form, target);
			// Forcing the mastery multiplier to 1 happens for every entry, whether or not a target
			// was found.
			form.setMaxStatsMultiplier(1D);
			applyRaceRules(race, groupKey, entry.getKey(), form);
			// The key is compared raw here, not normalized, so only this exact spelling has its
			// drains cleared.
			if (entry.getKey().equals("supersaiyanmastered")) {
				form.setEnergyDrain(0D);
				form.setStaminaDrain(0D);
				form.setHealthDrain(0D);
			}
			changed++;
		}
		return changed;
	}

	/**
	 * ORIGINALS is kept after restoring, so a later apply reuses the same loaded-value snapshots.
	 */
	private static void restoreLoadedProfile() {
		if (!applied)
			return;
		ORIGINALS.forEach((form, values) -> values.restore(form));
		ORIGINAL_FORM_ORDER.forEach(FormConfig::setForms);
		LOGGER.info("Realistic mode disabled; restored {} in-memory form entries to their loaded DMZ values.",
				ORIGINALS.size());
		applied = false;
	}

	/** A native Saiyan form's strength multiplier as DMZ loaded it, before any scaling here; NaN when absent. */
	static synchronized double authoredStrength(RealisticStoryBalance.NativeForm form) {
		// Looks up the live Saiyan form by group and form name.
		FormConfig.FormData data = ConfigManager.getForm("saiyan", form.group, form.form);
		if (data == null)
			return Double.NaN;
		// The snapshot is used when there is one, because the live value may already be scaled.
		// Without a snapshot, the current values are captured and read.
		Multipliers original = ORIGINALS.get(data);
		Double strength = (original != null ? original : Multipliers.capture(data)).str();
		return strength == null ? Double.NaN : strength;
	}

	/**
	 * Keys and groups are normalized and their spaces removed, e.g. "Super_Saiyan-2" becomes
	 * "super saiyan 2" and then "supersaiyan2", which gives 100. Checks run in order: created
	 * forms give NaN, then race-specific values, then group switches, then the general key table.
	 */
	static double targetMultiplier(String race, String group, String key, String displayName) {
		String k = normalize(key).replace(" ", "");
		String g = normalize(group).replace(" ", "");
		if (g.equals("createdforms"))
			return Double.NaN;
		// A finite race-specific value wins over every table below. For example,
		// majin/pureforms/evil yields 65 here, so the 150 in the pureforms branch is reached only
		// for other races.
		double raceTarget = raceMultiplier(normalize(race), g, k);
		if (Double.isFinite(raceTarget))
			return raceTarget;
		if (g.equals("kaioken"))
			return switch (k) {
				case "x2" -> 2D;
				case "x3" -> 3D;
				case "x4" -> 4D;
				case "x10" -> 10D;
				case "x20" -> 20D;
				default -> Double.NaN;
			};
		if (g.equals("ultrainstinct") || g.equals("ultraego"))
			return k.equals("sign") ? 5000D : 10000D;
		if (g.equals("frostgodforms"))
			return k.equals("golden") ? 2500D : k.equals("black") ? 10000D : Double.NaN;
		if (g.equals("pureforms"))
			return switch (k) {
				case "evil" -> 150D;
				case "super" -> 400D;
				case "ultra" -> 2500D;
				case "kid" -> 100D;
				default -> Double.NaN;
			};
		if (g.equals("demigraforms"))
			return switch (k) {
				case "awakening" -> 1600D;
				case "beast" -> 2500D;
				case "demonking" -> 5000D;
				default -> Double.NaN;
			};
		return switch (k) {
			case "supersaiyan", "supersaiyanmastered" -> 50D;
			case "supersaiyangrade2" -> 65D;
			case "supersaiyangrade3" -> 80D;
			case "supersaiyan2" -> 100D;
			case "supersaiyan3" -> 400D;
			case "supersaiyan4", "supersaiyanblue" -> 2500D;
			case "supersaiyangod" -> 1600D;
			case "supersaiyanblueevolved", "beast" -> 5000D;
			case "supersaiyanrose" -> 3125D;
			case "supersaiyanroseevolved" -> 6250D;
			case "ikari", "oozaru", "greatape" -> 10D;
			case "goldenoozaru" -> 500D;
			case "ssjhybrid" -> 85D;
			case "ssjfullpower", "lssj" -> 250D;
			case "ultimate" -> 550D;
			case "enhancewithgodki" -> 400D;
			case "androidbase", "fifth", "awakened", "huntinginstinct", "adaptation" -> 50D;
			// This compares the race exactly as passed. namekian/superforms/fullpower is already
			// caught by raceMultiplier with 10, so 80 applies to namekian full power in other
			// groups.
			case "fullpower" -> race.equals("namekian") ? 80D : 40D;
			case "supernamekian", "superandroid", "semiperfect", "archdemon" -> 100D;
			case "fusedandroid", "perfect", "supermajin", "evilnamek" -> 150D;
			case "superperfect", "ultraperfect", "extrasupermajin", "superdemon", "buffednamek" -> 400D;
			case "gamma", "orangepiccolo", "orangebioandroid", "sovereign", "apex", "ascendant" -> 400D;
			case "gamma120" -> 480D;
			case "gamma150" -> 600D;
			case "giantorangepiccolo", "orangegiantbioandroid" -> 550D;
			case "goldenbioandroid", "primordial", "cosmic", "xenomax" -> 2500D;
			case "blackbioandroid" -> 10000D;
			case "second" -> 2D;
			case "third" -> 4D;
			case "final" -> 20D;
			case "giant", "buffed", "shiyoken", "mecha" -> 10D;
			case "overdrive", "shinshiyoken", "metal" -> 50D;
			case "solaris", "choushiyoken", "metalcore", "xeno" -> 100D;
			case "xenofp", "innocencedemon" -> 250D;
			case "giantinnocencedemon", "evilgiantnamek", "corruptedgiant" -> 400D;
			case "majinandroid" -> 550D;
			// Unlisted keys that contain "perfect" together with "supersaiyan" or "ssj" get 1000,
			// e.g. "supersaiyanperfect"; other unlisted keys get NaN.
			default -> k.contains("perfect") && (k.contains("supersaiyan") || k.contains("ssj")) ? 1000D
					: Double.NaN;
		};
	}

	/**
	 * Takes the normalized race, group and key. Legendary forms match on race/key, android forms
	 * on the key alone for any race, and everything else on race/group/key.
	 */
	private static double raceMultiplier(String race, String group, String key) {
		if (group.equals("legendaryforms"))
			return switch (race + "/" + key) {
				case "human/shiyoken" -> 7.5D;
				case "human/shinshiyoken" -> 97.5D;
				case "human/choushiyoken" -> 600D;
				case "namekian/evilnamek" -> 3D;
				case "namekian/evilgiantnamek" -> 15D;
				case "namekian/buffednamek" -> 97.5D;
				case "majin/innocencedemon" -> 97.5D;
				case "majin/giantinnocencedemon" -> 180D;
				case "majin/superdemon" -> 525D;
				case "frostdemon/mecha" -> 52.5D;
				case "frostdemon/metal" -> 75D;
				case "frostdemon/metalcore" -> 150D;
				case "bioandroid/xeno" -> 120D;
				case "bioandroid/xenofp" -> 225D;
				case "bioandroid/xenomax" -> 750D;
				default -> Double.NaN;
			};
		if (group.equals("androidforms"))
			return switch (key) {
				case "androidbase" -> 50D;
				case "superandroid" -> 100D;
				case "fusedandroid" -> 150D;
				case "gamma" -> 400D;
				case "gamma120" -> 480D;
				case "gamma150" -> 500D;
				default -> Double.NaN;
			};
		return switch (race + "/" + group + "/" + key) {
			case "namekian/superforms/giant" -> 2D;
			case "namekian/superforms/fullpower" -> 10D;
			case "namekian/superforms/supernamekian" -> 65D;
			case "majin/pureforms/evil" -> 65D;
			case "majin/pureforms/super" -> 120D;
			case "majin/pureforms/ultra" -> 275D;
			case "majin/pureforms/kid" -> 350D;
			case "human/superforms/buffed" -> 2D;
			case "human/superforms/fullpower" -> 5D;
			case "human/superforms/overdrive" -> 65D;
			case "human/superforms/solaris" -> 400D;
			case "frostdemon/evolutionforms/second" -> 2D;
			case "frostdemon/evolutionforms/third" -> 10D;
			case "frostdemon/evolutionforms/final" -> 35D;
			case "frostdemon/evolutionforms/fullpower" -> 50D;
			case "frostdemon/evolutionforms/fifth" -> 100D;
			case "bioandroid/bioevolution/semiperfect" -> 50D;
			case "bioandroid/bioevolution/perfect" -> 80D;
			case "bioandroid/bioevolution/superperfect" -> 150D;
			case "bioandroid/bioevolution/ultraperfect" -> 300D;
			case "bioandroid/bioevolution/corruptedgiant" -> 500D;
			case "alien/alienforms/adaptation",
					"demon/demonforms/awakened",
					"sphinxian/sphinxianforms/huntinginstinct" -> 50D;
			case "alien/alienforms/ascendant",
					"demon/demonforms/archdemon",
					"sphinxian/sphinxianforms/apex" -> 100D;
			case "alien/alienforms/cosmic",
					"demon/demonforms/sovereign",
					"sphinxian/sphinxianforms/primordial" -> 400D;
			default -> Double.NaN;
		};
	}

	/**
	 * Returns the larger of twice the scaled cost, or 4% of max stamina plus half the regen per
	 * second, with negative inputs clamped to 0. Example: cost 5, max 200, regen 10 gives max(10,
	 * 8 + 5) = 13.
	 */
	public static double punchCost(double scaledCost, double maxStamina, double regenPerSecond) {
		return Math.max(scaledCost * 2D, Math.max(0D, maxStamina) * 0.04D + Math.max(0D, regenPerSecond) * 0.5D);
	}

	/**
	 * Compares the raw strings, not normalized ones. Runs after applyScaled, so the kaioken
	 * vitality set here overrides the target.
	 */
	static void applyRaceRules(String race, String group, String key, FormConfig.FormData form) {
		if (race.equals("stack") && group.equals("kaioken"))
			form.setVitMultiplier(1D);
		if (race.equals("namekian") && group.equals("superforms")
				&& (key.equals("fullpower") || key.equals("supernamekian")))
			form.setEnergyDrain(0D);
		if (group.equals("androidforms") && (race.equals("human") || race.equals("bioandroid")))
			form.setEnergyDrain(0D);
		// Example: "ultra" gets level 3, prerequisite "pureforms.super" of type "all", unlock at
		// 25 mastery and free transform at 50. Unlike the other three, it keeps its energy drain.
		if (race.equals("majin") && group.equals("pureforms")) {
			int level = switch (key) {
				case "evil" -> 1;
				case "super" -> 2;
				case "ultra" -> 3;
				case "kid" -> 4;
				default -> 0;
			};
			if (level > 0) {
				form.setUnlockOnSkillLevel(level);
				form.setFormRequisite(level == 1 ? "" : "pureforms." + MAJIN_ORDER.get(level - 2));
				form.setFormRequisiteType("all");
				form.setUnlockOnMastery(level == 1 ? 0D : 25D);
				form.setAllowFreeTransformOnMastery(level == 1 ? 0D : 50D);
				if (!key.equals("ultra"))
					form.setEnergyDrain(0D);
			}
		}
	}

	/**
	 * Builds a new map with the MAJIN_ORDER keys first, in that order, then the other entries in
	 * their original iteration order. The input map is not changed.
	 */
	static Map<String, FormConfig.FormData> orderedMajinForms(Map<String, FormConfig.FormData> forms) {
		Map<String, FormConfig.FormData> ordered = new LinkedHashMap<>();
		for (String key : MAJIN_ORDER)
			if (forms.containsKey(key))
				ordered.put(key, forms.get(key));
		forms.forEach(ordered::putIfAbsent);
		return ordered;
	}

	/**
	 * A null input becomes "". The result is lower-cased, dashes and underscores become spaces,
	 * whitespace runs collapse to one space, and the ends are trimmed.
	 */
	private static String normalize(String value) {
		return (" " + (value == null ? "" : value).toLowerCase(Locale.ROOT).replace('-', ' ')
				.replace('_', ' ').replaceAll("\\s+", " ")).trim();
	}

	/**
	 * Each value is a 0..1 share of the player's maximum, so it can be reapplied after the
	 * maximums change.
	 */
	private record ResourceFractions(double health, double energy, double stamina) {
		static ResourceFractions capture(ServerPlayer player, StatsData stats) {
			return new ResourceFractions(fraction(player.m_21223_(), player.m_21233_()),
					fraction(stats.getResources().getCurrentEnergy(), stats.getMaxEnergy()),
					fraction(stats.getResources().getCurrentStamina(), stats.getMaxStamina()));
		}

		void restore(ServerPlayer player, StatsData stats) {
			// The health bonus is applied before max health is read, so the stored share is
			// multiplied by the maximum that results.
			StatsEvents.applyHealthBonus(player);
			player.m_21153_((float) (health * player.m_21233_()));
			stats.getResources().setCurrentEnergy((float) (energy * stats.getMaxEnergy()));
			stats.getResources().setCurrentStamina((float) (stamina * stats.getMaxStamina()));
		}

		/**
		 * Returns 0 when either value is not finite or max is zero or below; otherwise it returns
		 * current/max clamped to [0, 1].
		 */
		private static double fraction(float current, float max) {
			return Float.isFinite(current) && Float.isFinite(max) && !(max <= 0F)
					? Math.max(0D, Math.min(1D, (double) current / max))
					: 0D;
		}
	}

	/**
	 * Boxed types let fields that are missing from the snapshot stay null, and restore then writes
	 * those nulls back.
	 */
	record Multipliers(Double str, Double skp, Double stm, Double def, Double vit, Double pwr, Double ene,
					   Double speed, Double mastery, Double energyDrain, Double staminaDrain, Double healthDrain,
					   Integer unlockLevel, String requisite, String requisiteType, Double unlockMastery,
					   Double freeMastery) {
		private static final Gson SNAPSHOT_GSON = new Gson();
		static Multipliers capture(FormConfig.FormData form) {
			// Fields are read from a Gson tree by their serialized names. Gson leaves out null
			// fields by default, so number and string see those as absent and return null.
			JsonObject raw = SNAPSHOT_GSON.toJsonTree(form).getAsJsonObject();
			return new Multipliers(number(raw, "strMultiplier"), number(raw, "skpMultiplier"),
					number(raw, "stmMultiplier"), number(raw, "defMultiplier"), number(raw, "vitMultiplier"),
					number(raw, "pwrMultiplier"), number(raw, "eneMultiplier"), number(raw, "speedMultiplier"),
					number(raw, "maxStatsMultiplier"), number(raw, "energyDrain"), number(raw, "staminaDrain"),
					number(raw, "healthDrain"), form.getUnlockOnSkillLevel(), string(raw, "formRequisite"),
					string(raw, "formRequisiteType"), number(raw, "unlockOnMastery"),
					number(raw, "allowFreeTransformOnMastery"));
		}

		void applyScaled(FormConfig.FormData form, double target) {
			form.setStrMultiplier(target);
			form.setSkpMultiplier(target);
			form.setStmMultiplier(target);
			form.setDefMultiplier(target);
			form.setVitMultiplier(target);
			form.setPwrMultiplier(target);
			form.setEneMultiplier(target);
			// Speed is reset to the snapshot value, so it is never scaled to the target.
			form.setSpeedMultiplier(speed);
		}

		/**
		 * Writes back every captured field, including the unlock, prerequisite and drain values
		 * that applyGroup and applyRaceRules change.
		 */
		void restore(FormConfig.FormData form) {
			form.setUnlockOnSkillLevel(unlockLevel);
			form.setFormRequisite(requisite);
			form.setFormRequisiteType(requisiteType);
			form.setUnlockOnMastery(unlockMastery);
			form.setAllowFreeTransformOnMastery(freeMastery);
			form.setMaxStatsMultiplier(mastery);
			form.setEnergyDrain(energyDrain);
			form.setStaminaDrain(staminaDrain);
			form.setHealthDrain(healthDrain);
			form.setStrMultiplier(str);
			form.setSkpMultiplier(skp);
			form.setStmMultiplier(stm);
			form.setDefMultiplier(def);
			form.setVitMultiplier(vit);
			form.setPwrMultiplier(pwr);
			form.setEneMultiplier(ene);
			form.setSpeedMultiplier(speed);
		}

		private static Double number(JsonObject raw, String key) {
			JsonElement value = raw.get(key);
			return value == null || value.isJsonNull() ? null : value.getAsDouble();
		}

		private static String string(JsonObject raw, String key) {
			JsonElement value = raw.get(key);
			return value == null || value.isJsonNull() ? null : value.getAsString();
		}
	}
}
