/*
 * Creates and migrates the JSON files that define a Demon race under the config directory's
 * dragonminez/races/demon folder. installMissing writes each default file only when it is absent,
 * then re-reads the character and demonforms files and rewrites them only if an upgrade routine
 * changed something. The upgrade routines edit a parsed JsonObject in place and return whether
 * they changed it. The helpers that return the default content build fresh objects on each call. A
 * static attempted flag, guarded by the class lock, limits installation to one try until
 * resetManagedFiles clears it.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class DemonRaceConfigInstaller {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Pretty-printing Gson shared by writeIfMissing and both upgrade writers, so installed and
    * migrated files have the same layout.
    */
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   private static final String OLD_FORM_MARKS = "noeabosses:textures/entity/demon_form_marks.png";
   /**
    * Set before any work starts, so a failed install is not retried on later calls until
    * resetManagedFiles sets it back to false.
    */
   private static boolean attempted;

   /**
    * Runs at most once per cleared flag; both public entry points are static synchronized, so they
    * share the class lock.
    */
   public static synchronized void installMissing() {
      if (!attempted) {
         attempted = true;
         Path race = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("races").resolve("demon");
         try {
            Path characterFile = race.resolve("character.json");
            // Each upgrade step runs right after its writeIfMissing, so it reads either the file
            // just written or the file the user already had.
            writeIfMissing(characterFile, character());
            upgradeCharacterConfig(characterFile);
            writeIfMissing(race.resolve("stats.json"), stats());
            Path formsFile = race.resolve("forms").resolve("demonforms.json");
            writeIfMissing(formsFile, forms());
            upgradeGeneratedFormsConfig(formsFile);
            writeIfMissing(race.resolve("forms").resolve("demigraforms.json"), DemigraForms.definition());
            // Both repair calls run after writeIfMissing, so the demigraforms file already exists
            // on first install.
            DemigraForms.repairLegacyEyes(race.resolve("forms").resolve("demigraforms.json"));
            DemigraForms.repairLegacyPalette(race.resolve("forms").resolve("demigraforms.json"));
            DemigraForms.installCosts(characterFile);
         } catch (IOException | JsonParseException | IllegalStateException exception) {
            // Only these three exception types are caught; any of them ends the remaining steps,
            // and the files written before that point stay on disk.
            LOGGER.error("Dragon Block Noea could not install the Demon race configuration; Demon creation will fail safely.", exception);
         }

      }
   }

   /**
    * Deletes the character, stats and demonforms files but not demigraforms.json, then reinstalls.
    * It returns how many of the three existed, e.g. 2 if only character.json and stats.json were
    * present. Calling installMissing while holding the lock works because Java monitors are
    * reentrant.
    */
   static synchronized int resetManagedFiles() throws IOException {
      Path race = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("races").resolve("demon");
      int removed = 0;
      for (Path file : List.of(race.resolve("character.json"), race.resolve("stats.json"), race.resolve("forms").resolve("demonforms.json"))) {
         if (Files.deleteIfExists(file)) {
            removed++;
         }
      }
      // Clearing the flag is needed, otherwise installMissing would return at once and leave the
      // deleted files missing.
      attempted = false;
      installMissing();
      return removed;
   }

   /**
    * A fresh default file passes through unchanged: its model is "demon", its values are already
    * the new ones and superforms is present, so nothing is rewritten.
    */
   private static void upgradeCharacterConfig(Path file) throws IOException {
      JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
      if (upgradeGeneratedCharacterJson(root)) {
         Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
         LOGGER.info("Migrated Dragon Block Noea's generated Demon/Glind appearance defaults in {}", file);
      }
   }

   /**
    * Package-visible alias with the same result as upgradeGeneratedCharacterJson.
    */
   static boolean upgradeBrokenPreviewJson(JsonObject root) {
      return upgradeGeneratedCharacterJson(root);
   }

   /**
    * Returns true only if root was modified. Any raceName other than "demon" (case ignored) or any
    * custom model other than "demon" leaves the object untouched, including its price aliases.
    */
   static boolean upgradeGeneratedCharacterJson(JsonObject root) {
      if (root.has("raceName") && "demon".equalsIgnoreCase(root.get("raceName").getAsString())) {
         String model = root.has("customModel") && !root.get("customModel").isJsonNull() ? root.get("customModel").getAsString() : "";
         if (!model.isBlank() && !"demon".equals(model)) {
            return false;
         } else {
            boolean changed = false;
            // A missing, null or blank customModel is treated as generated output from before
            // models existed, so the model-related keys are filled in together.
            if (model.isBlank()) {
               root.addProperty("customModel", "demon");
               root.addProperty("useVanillaSkin", false);
               root.addProperty("isLayered", true);
               root.addProperty("hasSaiyanTail", false);
               changed = true;
            }

            if (matchesStrings(root, "headBones", "ears1", "ears2", "ears3")) {
               root.add("headBones", array("ears1", "hair"));
               changed = true;
            }

            changed |= replaceInt(root, "defaultBodyType", 0, 1);
            // Both old hair types 0 and 1 map to 7; the two calls are independent, so whichever
            // value is present is replaced.
            changed |= replaceInt(root, "defaultHairType", 0, 7);
            changed |= replaceInt(root, "defaultHairType", 1, 7);
            // The whole legacy palette is checked before the per-key replacements. Once it is
            // matched, all three colors become #9DC7EB, and the later replaceString calls no
            // longer find their old values.
            if (matchesLegacyV090dPalette(root)) {
               root.addProperty("defaultBodyColor", "#9DC7EB");
               root.addProperty("defaultBodyColor2", "#9DC7EB");
               root.addProperty("defaultBodyColor3", "#9DC7EB");
               changed = true;
            }

            changed |= replaceString(root, "defaultBodyColor", "#F6D0E5", "#9DC7EB");
            changed |= replaceString(root, "defaultBodyColor2", "#A6D1C2", "#9DC7EB");
            changed |= replaceString(root, "defaultBodyColor3", "#EB9095", "#9DC7EB");
            changed |= replaceString(root, "defaultHairColor", "#17131D", "#FFFFFF");
            changed |= replaceString(root, "defaultEye1Color", "#F5C242", "#D0C64F");
            changed |= replaceString(root, "defaultEye2Color", "#3A1020", "#D0C64F");
            changed |= replaceString(root, "defaultAuraColor", "#9A244F", "#F5B7E6");
            // Two old aura colors both migrate to #F5B7E6; at most one can match, because the
            // first call already replaced the value.
            changed |= replaceString(root, "defaultAuraColor", "#9DC7EB", "#F5B7E6");
            // The non-short-circuit | ensures the price aliases are always checked, even when
            // nothing else changed.
            return changed | ensureDemonPriceAliases(root);
         }
      } else {
         return false;
      }
   }

   /**
    * Makes sure formSkillsCosts.superforms exists. A missing or non-object formSkillsCosts is
    * replaced with a new empty object. An existing superforms object is never overwritten, which
    * keeps prices the user edited.
    */
   private static boolean ensureDemonPriceAliases(JsonObject root) {
      JsonObject costs;
      if (root.has("formSkillsCosts") && root.get("formSkillsCosts").isJsonObject()) {
         costs = root.getAsJsonObject("formSkillsCosts");
      } else {
         costs = new JsonObject();
         root.add("formSkillsCosts", costs);
      }

      if (costs.has("superforms") && costs.get("superforms").isJsonObject()) {
         return false;
      } else {
         // deepCopy keeps later edits to one price block from showing up in the other.
         JsonObject source = costs.has("demonforms") && costs.get("demonforms").isJsonObject()
            ? costs.getAsJsonObject("demonforms").deepCopy()
            : null;
         if (source == null) {
            source = new JsonObject();
            source.addProperty("buyFromMaster", false);
            // Fallback prices match the defaults in character(): three entries, one for each Demon
            // form.
            source.add("prices", integers(150000, 450000, 1200000));
         }

         costs.add("superforms", source);
         return true;
      }
   }

   /**
    * All three keys must match exactly (case-sensitive); a missing key reads as "" and fails the
    * match.
    */
   private static boolean matchesLegacyV090dPalette(JsonObject root) {
      return "#342F3E".equals(stringValue(root, "defaultBodyColor"))
         && "#8C2D3B".equals(stringValue(root, "defaultBodyColor2"))
         && "#674A78".equals(stringValue(root, "defaultBodyColor3"));
   }

   /**
    * Same read, upgrade and conditional write pattern as upgradeCharacterConfig, applied to the
    * demonforms file.
    */
   private static void upgradeGeneratedFormsConfig(Path file) throws IOException {
      JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
      if (upgradeGeneratedFormsJson(root)) {
         Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
         LOGGER.info("Migrated Dragon Block Noea's generated Demon/Glind forms to grade-style physiques in {}", file);
      }
   }

   /**
    * Runs only for groupName "demonforms" (case ignored) with a forms object. The three simplify
    * calls run before the physique upgrades. A form that was just simplified already has an empty
    * model, the expected tint and the expected scale, so its physique check then finds nothing to
    * change.
    */
   static boolean upgradeGeneratedFormsJson(JsonObject root) {
      if (root.has("groupName") && "demonforms".equalsIgnoreCase(root.get("groupName").getAsString()) && root.has("forms") && root.get("forms").isJsonObject()) {
         boolean changed = false;
         JsonObject formMap = root.getAsJsonObject("forms");
         // The model argument is "" at all three call sites. The scale, white-eye and tint values
         // are the same ones forms() uses for each id.
         changed |= simplifyGeneratedForm(formMap, "awakened", "", 1.0, false, 0.0);
         changed |= simplifyGeneratedForm(formMap, "archdemon", "", 1.0, false, 0.18);
         changed |= simplifyGeneratedForm(formMap, "sovereign", "", 1.2, true, 0.32);
         changed |= upgradeGeneratedDemonPhysique(formMap, "archdemon", 1.0, 0.18);
         // awakened gets no physique pass; only archdemon and sovereign do.
         return changed | upgradeGeneratedDemonPhysique(formMap, "sovereign", 1.2, 0.32);
      } else {
         return false;
      }
   }

   /**
    * Migrates a generated form still on an old model or physique to the base model with tint and
    * scale. Example: archdemon with customModel "buffed", name "archdemon", empty body colors,
    * aura #9DC7EB, tint 0.18 and scaling [1,1,1] counts as changed because the model is not blank,
    * and it is rewritten.
    */
   private static boolean upgradeGeneratedDemonPhysique(JsonObject formMap, String id, double scale, double tintIntensity) {
      if (formMap.has(id) && formMap.get(id).isJsonObject()) {
         JsonObject form = formMap.getAsJsonObject(id);
         String model = stringValue(form, "customModel");
         // These guards require the form to still look generated (name equals its id, no body
         // colors, default aura), so a form the user customised is skipped.
         if ((model.isBlank() || "buffed".equals(model) || "demonbuffed".equals(model))
            && id.equals(stringValue(form, "name"))
            && stringValue(form, "bodyColor1").isBlank()
            && stringValue(form, "bodyColor2").isBlank()
            && stringValue(form, "bodyColor3").isBlank()
            && "#9DC7EB".equalsIgnoreCase(stringValue(form, "auraColor"))) {
            // Doubles are compared within 1.0E-9. A missing tintIntensity reads as 0.0, so
            // archdemon without that key differs by 0.18 and counts as changed.
            boolean changed = !model.isBlank()
               || Math.abs(doubleValue(form, "tintIntensity") - tintIntensity) > 1.0E-9
               || !matchesScale(form, scale);
            if (!changed) {
               return false;
            } else {
               form.addProperty("customModel", "");
               form.addProperty("keepBaseFormHeadBones", true);
               form.addProperty("tintColor", "#FFFFFF");
               form.addProperty("tintIntensity", tintIntensity);
               form.add("modelScaling", numbers(scale, scale, scale));
               return changed;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Applies only while extraFormLayer still holds the old marks texture. The method clears that
    * key, so a second run returns false and the rewrite happens once.
    */
   private static boolean simplifyGeneratedForm(JsonObject formMap, String id, String model, double scale, boolean whiteEyes, double tintIntensity) {
      if (formMap.has(id) && formMap.get(id).isJsonObject()) {
         JsonObject form = formMap.getAsJsonObject(id);
         if (!"noeabosses:textures/entity/demon_form_marks.png".equals(stringValue(form, "extraFormLayer"))) {
            return false;
         } else {
            form.addProperty("customModel", model);
            form.addProperty("keepBaseFormHeadBones", true);
            // Picking the animation by id gives the same result as form()'s skill == 2 rule, since
            // archdemon is the skill 2 form.
            form.addProperty("transformationAnimation", "archdemon".equals(id) ? "transf.ssg2" : "transf.generic");
            form.addProperty("extraFormLayer", "");
            form.addProperty("extraFormColor", "#FFFFFF");
            form.addProperty("hairType", "base");
            form.addProperty("hairColor", "");
            form.addProperty("eye1Color", whiteEyes ? "#FFFFFF" : "");
            form.addProperty("eye2Color", whiteEyes ? "#FFFFFF" : "");
            form.addProperty("auraType", "kakarot");
            form.addProperty("auraColor", "#9DC7EB");
            form.addProperty("hasLightnings", false);
            form.addProperty("lightningColor", "#FFFFFF");
            form.addProperty("tintColor", "#FFFFFF");
            form.addProperty("tintIntensity", tintIntensity);
            form.add("modelScaling", numbers(scale, scale, scale));
            // A new outline object replaces any existing outlineShader as a whole.
            JsonObject outline = new JsonObject();
            outline.addProperty("enabled", false);
            outline.addProperty("primaryColor", "#9DC7EB");
            outline.addProperty("secondaryColor", "#FFFFFF");
            outline.addProperty("outlineThickness", 1.0);
            form.add("outlineShader", outline);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Matches only when the array has exactly the given length and the same strings in order; e.g.
    * ["ears1","ears2"] does not match three values.
    */
   private static boolean matchesStrings(JsonObject root, String key, String... values) {
      if (root.has(key) && root.get(key).isJsonArray() && root.getAsJsonArray(key).size() == values.length) {
         for(int index = 0; index < values.length; ++index) {
            if (!values[index].equals(root.getAsJsonArray(key).get(index).getAsString())) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * A missing or JSON-null key reads as "" through stringValue, so it matches only when oldValue
    * is "" itself.
    */
   private static boolean replaceString(JsonObject root, String key, String oldValue, String newValue) {
      if (!oldValue.equals(stringValue(root, key))) {
         return false;
      } else {
         root.addProperty(key, newValue);
         return true;
      }
   }

   /**
    * Replaces the integer only when the key exists and currently equals oldValue.
    */
   private static boolean replaceInt(JsonObject root, String key, int oldValue, int newValue) {
      if (root.has(key) && root.get(key).getAsInt() == oldValue) {
         root.addProperty(key, newValue);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Missing keys and JSON nulls both read as "", which lets callers use isBlank for "not set".
    */
   private static String stringValue(JsonObject root, String key) {
      return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : "";
   }

   /**
    * Missing keys and JSON nulls read as 0.0.
    */
   private static double doubleValue(JsonObject root, String key) {
      return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsDouble() : 0.0;
   }

   /**
    * Requires exactly three entries, each within 1.0E-9 of scale; for example, [1.2,1.2,1.0] fails
    * for sovereign's 1.2.
    */
   private static boolean matchesScale(JsonObject root, double scale) {
      if (root.has("modelScaling") && root.get("modelScaling").isJsonArray() && root.getAsJsonArray("modelScaling").size() == 3) {
         for(int index = 0; index < 3; ++index) {
            if (Math.abs(root.getAsJsonArray("modelScaling").get(index).getAsDouble() - scale) > 1.0E-9) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Only existence is checked. An existing empty or invalid file is left as it is, and the later
    * parse of it throws into installMissing's catch.
    */
   private static void writeIfMissing(Path file, JsonObject json) throws IOException {
      if (!Files.exists(file)) {
         // Parent folders such as forms/ are created first, because writeString does not create
         // them.
         Files.createDirectories(file.getParent());
         Files.writeString(file, GSON.toJson(json) + System.lineSeparator(), StandardCharsets.UTF_8);
         LOGGER.info("Installed missing Dragon Block Noea Demon race file {}", file);
      }
   }

   /**
    * Ships both demonforms and superforms price blocks, so ensureDemonPriceAliases returns false
    * on a freshly generated file.
    */
   private static JsonObject character() {
      JsonObject root = new JsonObject();
      root.addProperty("configVersion", "2.1.3");
      root.addProperty("raceName", "demon");
      root.addProperty("hasGender", true);
      root.addProperty("useVanillaSkin", false);
      root.addProperty("customModel", "demon");
      root.addProperty("isLayered", true);
      root.add("headBones", array("ears1", "hair"));
      root.addProperty("racialSkill", "demon");
      root.addProperty("hasSaiyanTail", false);
      root.addProperty("auraType", "kakarot");
      // Default model scale is 0.9375 on all three axes.
      root.add("defaultModelScaling", numbers(0.9375, 0.9375, 0.9375));
      root.addProperty("defaultBodyType", 1);
      root.addProperty("defaultHairType", 7);
      root.addProperty("defaultEyesType", 0);
      root.addProperty("defaultNoseType", 0);
      root.addProperty("defaultMouthType", 0);
      root.addProperty("defaultTattooType", 0);
      root.addProperty("defaultBodyColor", "#9DC7EB");
      root.addProperty("defaultBodyColor2", "#9DC7EB");
      root.addProperty("defaultBodyColor3", "#9DC7EB");
      root.addProperty("defaultHairColor", "#FFFFFF");
      root.addProperty("defaultEye1Color", "#D0C64F");
      root.addProperty("defaultEye2Color", "#D0C64F");
      root.addProperty("defaultAuraColor", "#F5B7E6");
      JsonObject costs = new JsonObject();
      JsonObject demonForms = new JsonObject();
      demonForms.addProperty("buyFromMaster", false);
      demonForms.add("prices", integers(150000, 450000, 1200000));
      costs.add("demonforms", demonForms);
      costs.add("superforms", demonForms.deepCopy());
      root.add("formSkillsCosts", costs);
      return root;
   }

   /**
    * Builds seven classes. The six base-stat arguments come first and add up to 20 for each class;
    * e.g. warrior has 10 STR, 5 RES and 5 VIT.
    */
   private static JsonObject stats() {
      JsonObject root = new JsonObject();
      root.addProperty("configVersion", "2.1.3");
      JsonObject classes = new JsonObject();
      classes.add("warrior", classStats(10, 0, 5, 5, 0, 0, 1.45, 1.0, 1.5, 0.24, 1.9, 0.65, 1.5));
      classes.add("martialartist", classStats(0, 10, 0, 10, 0, 0, 0.85, 1.75, 1.3, 0.18, 2.15, 0.65, 1.55));
      classes.add("spiritualist", classStats(0, 0, 0, 0, 10, 10, 0.4, 0.6, 0.8, 0.16, 1.4, 1.85, 3.4));
      classes.add("tank", classStats(0, 0, 10, 10, 0, 0, 0.7, 0.7, 1.6, 0.36, 2.45, 0.55, 0.9));
      classes.add("cleric", classStats(0, 0, 5, 0, 0, 15, 0.55, 0.55, 2.4, 0.17, 1.25, 0.9, 2.9));
      classes.add("berserker", classStats(10, 0, 0, 10, 0, 0, 1.65, 0.8, 1.1, 0.18, 2.9, 0.45, 1.25));
      classes.add("paladin", classStats(0, 5, 10, 5, 0, 0, 0.85, 1.15, 1.25, 0.32, 2.0, 0.65, 1.25));
      root.add("classes", classes);
      return root;
   }

   /**
    * Argument order matters: six integer base stats (STR, SKP, RES, VIT, PWR, ENE), then seven
    * scaling factors, where STM and DEF have no base-stat partner.
    */
   private static JsonObject classStats(
      int str,
      int skp,
      int res,
      int vit,
      int pwr,
      int ene,
      double strScale,
      double skpScale,
      double stmScale,
      double defScale,
      double vitScale,
      double pwrScale,
      double eneScale
   ) {
      JsonObject value = new JsonObject();
      JsonObject base = new JsonObject();
      base.addProperty("STR", str);
      base.addProperty("SKP", skp);
      base.addProperty("RES", res);
      base.addProperty("VIT", vit);
      base.addProperty("PWR", pwr);
      base.addProperty("ENE", ene);
      value.add("baseStats", base);
      JsonObject scaling = new JsonObject();
      scaling.addProperty("STR_scaling", strScale);
      scaling.addProperty("SKP_scaling", skpScale);
      scaling.addProperty("STM_scaling", stmScale);
      scaling.addProperty("DEF_scaling", defScale);
      scaling.addProperty("VIT_scaling", vitScale);
      scaling.addProperty("PWR_scaling", pwrScale);
      scaling.addProperty("ENE_scaling", eneScale);
      value.add("statScaling", scaling);
      // The regeneration, TP and passive values are the same for every class; only base stats and
      // scaling differ.
      value.addProperty("baseHp5", 1.0);
      value.addProperty("hp5VitScaling", 0.035);
      value.addProperty("baseEp5", 6.0);
      value.addProperty("ep5EneScaling", 0.12);
      value.addProperty("baseSp5", 10.0);
      value.addProperty("sp5StmScaling", 0.1);
      value.addProperty("tpCostMultiplier", 1.0);
      value.addProperty("tpGainMultiplier", 1.0);
      JsonObject passive = new JsonObject();
      passive.addProperty("enabled", false);
      passive.add("values", new JsonObject());
      value.add("passive", passive);
      return value;
   }

   /**
    * The three forms are chained by formRequisite: archdemon requires demonforms.awakened,
    * sovereign requires demonforms.archdemon, and awakened has none.
    */
   static JsonObject forms() {
      JsonObject root = new JsonObject();
      root.addProperty("configVersion", "2.1.3");
      root.addProperty("groupName", "demonforms");
      root.addProperty("formType", "superforms");
      JsonObject forms = new JsonObject();
      forms.add("awakened", form("awakened", 1, 1.35, 0.07, "", 1.0, "", false, 0.0));
      forms.add("archdemon", form("archdemon", 2, 1.75, 0.14, "", 1.0, "demonforms.awakened", false, 0.18));
      forms.add("sovereign", form("sovereign", 3, 2.25, 0.22, "", 1.2, "demonforms.archdemon", true, 0.32));
      root.add("forms", forms);
      return root;
   }

   /**
    * The skill level drives several derived values. For skill 3: speedMultiplier 1 + 3 × 0.04 =
    * 1.12 and attackSpeed 1 + 3 × 0.03 = 1.09.
    */
   static JsonObject form(
      String name,
      int skill,
      double multiplier,
      double drain,
      String model,
      double scale,
      String requisite,
      boolean whiteEyes,
      double tintIntensity
   ) {
      JsonObject form = new JsonObject();
      form.addProperty("name", name);
      form.addProperty("unlockOnSkillLevel", skill);
      form.addProperty("formCombo", "");
      form.addProperty("customModel", model);
      form.addProperty("keepBaseFormHeadBones", true);
      form.addProperty("transformationAnimation", skill == 2 ? "transf.ssg2" : "transf.generic");
      form.addProperty("bodyColor1", "");
      form.addProperty("bodyColor2", "");
      form.addProperty("bodyColor3", "");
      form.addProperty("extraFormLayer", "");
      form.addProperty("extraFormColor", "#FFFFFF");
      form.addProperty("hairType", "base");
      form.addProperty("forcedHairCode", "");
      form.addProperty("hairColor", "");
      form.addProperty("eye1Color", whiteEyes ? "#FFFFFF" : "");
      form.addProperty("eye2Color", whiteEyes ? "#FFFFFF" : "");
      form.addProperty("auraType", "kakarot");
      form.addProperty("auraLayer", 0);
      form.addProperty("auraColor", "#9DC7EB");
      form.addProperty("extraAuraLayer", -1);
      form.addProperty("extraAuraColor", "#FFFFFF");
      form.addProperty("extraAuraType", "kakarot");
      form.addProperty("hasLightnings", false);
      form.addProperty("lightningColor", "#FFFFFF");
      form.addProperty("tintColor", "#FFFFFF");
      form.addProperty("tintIntensity", tintIntensity);
      form.add("modelScaling", numbers(scale, scale, scale));
      // multiplier raises only STR, SKP, DEF and PWR; stamina, vitality and energy multipliers
      // stay at 1.0.
      form.addProperty("strMultiplier", multiplier);
      form.addProperty("skpMultiplier", multiplier);
      form.addProperty("stmMultiplier", 1.0);
      form.addProperty("defMultiplier", multiplier);
      form.addProperty("vitMultiplier", 1.0);
      form.addProperty("pwrMultiplier", multiplier);
      form.addProperty("eneMultiplier", 1.0);
      form.addProperty("speedMultiplier", 1.0 + skill * 0.04);
      form.addProperty("staminaDrainMultiplier", 1.0);
      form.addProperty("energyDrain", drain);
      form.addProperty("staminaDrain", 0.0);
      form.addProperty("healthDrain", 0.0);
      form.addProperty("attackSpeed", 1.0 + skill * 0.03);
      form.addProperty("maxMastery", 100.0);
      form.addProperty("masteryPerHitDealt", 0.04);
      form.addProperty("masteryPerHitReceived", 0.04);
      form.addProperty("passiveMasteryEveryFiveSeconds", 0.006);
      form.addProperty("maxCostMultiplier", 0.75);
      form.addProperty("maxStatsMultiplier", 1.5);
      form.addProperty("formRequisite", requisite);
      form.addProperty("formRequisiteType", "all");
      // The first form has no mastery gate (0.0); later forms unlock at 25 mastery and allow free
      // transformation at 50.
      form.addProperty("unlockOnMastery", skill == 1 ? 0.0 : 25.0);
      form.addProperty("stackOnMastery", 25.0);
      form.addProperty("instantTransformOnMastery", 40.0);
      form.addProperty("allowFreeTransformOnMastery", skill == 1 ? 0.0 : 50.0);
      form.addProperty("formStackable", true);
      form.addProperty("stackDrainMultiplier", 2.0);
      // incompatibleWith is a one-element array holding an empty string, while shareMasteryWith is
      // a truly empty array.
      form.add("incompatibleWith", array(""));
      form.add("shareMasteryWith", new JsonArray());
      form.addProperty("shareMasteryMultiplier", 1.0);
      JsonObject outline = new JsonObject();
      outline.addProperty("enabled", false);
      outline.addProperty("primaryColor", "#9DC7EB");
      outline.addProperty("secondaryColor", "#FFFFFF");
      outline.addProperty("outlineThickness", 1.0);
      form.add("outlineShader", outline);
      form.add("triggerItemCosts", new JsonArray());
      form.add("durationItemCosts", new JsonArray());
      form.add("mobEffects", new JsonArray());
      return form;
   }

   /**
    * Values keep their order, which matters for order-sensitive checks such as matchesStrings on
    * headBones.
    */
   private static JsonArray array(String... values) {
      JsonArray array = new JsonArray();
      for (String value : values) {
         array.add(value);
      }

      return array;
   }

   /**
    * Values are stored as doubles, so Gson writes whole numbers with a decimal point, e.g. 1.0.
    */
   private static JsonArray numbers(double... values) {
      JsonArray array = new JsonArray();
      for (double value : values) {
         array.add(value);
      }

      return array;
   }

   /**
    * Values are stored as ints, so prices serialize without a decimal point, e.g. 150000.
    */
   private static JsonArray integers(int... values) {
      JsonArray array = new JsonArray();
      for (int value : values) {
         array.add(value);
      }

      return array;
   }

   /**
    * Private constructor; the class only holds static members and is never instantiated.
    */
   private DemonRaceConfigInstaller() {
   }
}
