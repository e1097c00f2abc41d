/*
 * Brings a DMZ config directory up to date with the form files bundled under RESOURCE_ROOT,
 * without overwriting entries already present. install makes three passes: it copies whole files
 * that are absent, adds listed forms plus groupName and formType into existing form files, and
 * pads price lists in character.json files. Each pass counts its changes into a MutableResult,
 * which is returned as an immutable Result. Before any existing file is rewritten, a sibling
 * backup is made once and never replaced.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Installs missing bundled form files and merges missing forms and prices into the DMZ config. */
final class DmzConfigOverlay {
	/**
	 * Pretty printing keeps rewritten config files readable.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String RESOURCE_ROOT = "data/noeabosses/dmz_config_overlay/";
	private static final String BACKUP_SUFFIX = ".pre_noea_onejar_backup";

	private DmzConfigOverlay() {
	}

	/**
	 * Steps run in a fixed order and each is independent; an IOException from any step aborts the
	 * rest, and no Result is returned.
	 */
	static Result install(Path dmzRoot, ClassLoader loader) throws IOException {
		MutableResult result = new MutableResult();
		installMissing(loader, "forms/frostgodforms.json",
				dmzRoot.resolve("forms/frostgodforms.json"), result);
		installMissing(loader, "forms/ultraego.json",
				dmzRoot.resolve("forms/ultraego.json"), result);
		installMissing(loader, "forms/ultrainstinct.json",
				dmzRoot.resolve("forms/ultrainstinct.json"), result);
		installMissing(loader, "races/bioandroid/forms/androidforms.json",
				dmzRoot.resolve("races/bioandroid/forms/androidforms.json"), result);
		installMissing(loader, "races/saiyan/forms/beastforms.json",
				dmzRoot.resolve("races/saiyan/forms/beastforms.json"), result);
		installMissing(loader, "races/saiyan/forms/godforms.json",
				dmzRoot.resolve("races/saiyan/forms/godforms.json"), result);

		// Only the named forms are merged; other forms in the bundled file are never copied into
		// an existing file.
		mergeForms(loader, "races/human/forms/androidforms.json",
				dmzRoot.resolve("races/human/forms/androidforms.json"),
				List.of("gamma", "gamma120", "gamma150"), result);
		mergeForms(loader, "races/namekian/forms/superforms.json",
				dmzRoot.resolve("races/namekian/forms/superforms.json"),
				List.of("golden", "awakenedgoldengiant"), result);
		mergeForms(loader, "races/bioandroid/forms/bioevolution.json",
				dmzRoot.resolve("races/bioandroid/forms/bioevolution.json"),
				List.of("corruptedgiant"), result);

		// Defaults fill only the missing trailing slots of a price list; values already present
		// are never changed.
		ensurePrices(dmzRoot.resolve("races/human/character.json"), "androidforms", false,
				List.of(42_000, 104_000, -1, -1, -1), result);
		ensurePrices(dmzRoot.resolve("races/bioandroid/character.json"), "androidforms", false,
				List.of(-1, -1, -1, -1, -1), result);
		ensurePrices(dmzRoot.resolve("races/bioandroid/character.json"), "superforms", false,
				List.of(26_000, 57_000, 88_000, 125_000, -1), result);
		ensurePrices(dmzRoot.resolve("races/namekian/character.json"), "superforms", false,
				List.of(23_000, 47_000, 78_000, 117_000, 220_000), result);
		return new Result(result.installed, result.merged, result.characters);
	}

	private static void installMissing(ClassLoader loader, String resourceName, Path target,
			MutableResult result) throws IOException {
		// Any existing file, even one edited or invalid, is left alone, and its bundled copy is
		// not read.
		if (Files.isRegularFile(target)) {
			return;
		}
		byte[] bundled = readResource(loader, resourceName);
		Files.createDirectories(target.getParent());
		Files.write(target, bundled);
		result.installed++;
	}

	private static void mergeForms(ClassLoader loader, String resourceName, Path target,
			List<String> ownedForms, MutableResult result) throws IOException {
		// Read before the existence check, so a missing bundled resource fails here even when the
		// target file exists.
		byte[] bundled = readResource(loader, resourceName);
		if (!Files.isRegularFile(target)) {
			Files.createDirectories(target.getParent());
			Files.write(target, bundled);
			result.installed++;
			return;
		}

		JsonObject source = parseObject(bundled, resourceName);
		JsonObject current;
		// A target that cannot be parsed as a JSON object is backed up and replaced wholesale by
		// the bundled file, counted as a merge.
		try {
			current = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (RuntimeException invalid) {
			backup(target);
			Files.write(target, bundled);
			result.merged++;
			return;
		}

		// object() creates a missing forms section in the parsed copy, but that alone does not set
		// changed or trigger a write.
		JsonObject sourceForms = object(source, "forms");
		JsonObject currentForms = object(current, "forms");
		boolean changed = false;
		for (String form : ownedForms) {
			// A form with the same name already in the target is kept as it is.
			if (!currentForms.has(form) && sourceForms.has(form)) {
				currentForms.add(form, sourceForms.get(form).deepCopy());
				changed = true;
			}
		}
		changed |= copyMissingString(source, current, "groupName");
		changed |= copyMissingString(source, current, "formType");
		if (changed) {
			backup(target);
			writeJson(target, current);
			result.merged++;
		}
	}

	private static void ensurePrices(Path characterPath, String skill, boolean buyFromMaster,
			List<Integer> defaults, MutableResult result) throws IOException {
		if (!Files.isRegularFile(characterPath)) {
			return;
		}
		// Unlike mergeForms, a malformed character file is not replaced; the parse exception
		// propagates out of install.
		JsonObject root = JsonParser.parseString(Files.readString(characterPath, StandardCharsets.UTF_8))
				.getAsJsonObject();
		JsonObject costs = object(root, "formSkillsCosts");
		JsonElement existing = costs.get(skill);
		boolean changed = false;
		JsonObject entry;
		JsonArray prices;
		// An entry that is an object is reused in place; a bare array is wrapped in a new object
		// holding a copy of it under prices.
		if (existing != null && existing.isJsonObject()) {
			entry = existing.getAsJsonObject();
			prices = array(entry, "prices");
		} else {
			entry = new JsonObject();
			prices = existing != null && existing.isJsonArray()
					? existing.getAsJsonArray().deepCopy() : new JsonArray();
			entry.add("prices", prices);
			costs.add(skill, entry);
			changed = true;
		}
		if (!entry.has("buyFromMaster")) {
			entry.addProperty("buyFromMaster", buyFromMaster);
			changed = true;
		}
		// For example, existing [30000, 60000] with five defaults appends defaults[2], [3] and
		// [4]; a list that is already long enough is untouched.
		while (prices.size() < defaults.size()) {
			prices.add(defaults.get(prices.size()));
			changed = true;
		}
		if (changed) {
			backup(characterPath);
			writeJson(characterPath, root);
			result.characters++;
		}
	}

	private static byte[] readResource(ClassLoader loader, String name) throws IOException {
		String resource = RESOURCE_ROOT + name;
		try (InputStream input = loader.getResourceAsStream(resource)) {
			if (input == null) {
				throw new IOException("Missing bundled DMZ overlay: " + resource);
			}
			return input.readAllBytes();
		}
	}

	private static JsonObject parseObject(byte[] bytes, String source) throws IOException {
		try {
			return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException invalid) {
			throw new IOException("Bundled DMZ overlay is invalid: " + source, invalid);
		}
	}

	/**
	 * Get-or-create helper; a missing key or a value of the wrong type is replaced by a new empty
	 * object attached to the owner.
	 */
	private static JsonObject object(JsonObject owner, String key) {
		JsonElement value = owner.get(key);
		if (value != null && value.isJsonObject()) {
			return value.getAsJsonObject();
		}
		JsonObject created = new JsonObject();
		owner.add(key, created);
		return created;
	}

	private static JsonArray array(JsonObject owner, String key) {
		JsonElement value = owner.get(key);
		if (value != null && value.isJsonArray()) {
			return value.getAsJsonArray();
		}
		JsonArray created = new JsonArray();
		owner.add(key, created);
		return created;
	}

	private static boolean copyMissingString(JsonObject source, JsonObject target, String key) {
		if (!target.has(key) && source.has(key)) {
			target.add(key, source.get(key).deepCopy());
			return true;
		}
		return false;
	}

	private static void backup(Path path) throws IOException {
		// For example, character.json is backed up to character.json.pre_noea_onejar_backup next
		// to it.
		Path backup = path.resolveSibling(path.getFileName() + BACKUP_SUFFIX);
		// Only the first backup is kept, so it always holds the content from before any overlay
		// rewrite.
		if (!Files.exists(backup)) {
			Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	private static void writeJson(Path path, JsonObject root) throws IOException {
		Files.writeString(path, GSON.toJson(root) + System.lineSeparator(),
				StandardCharsets.UTF_8);
	}

	record Result(int installedFiles, int mergedFormFiles, int updatedCharacterFiles) {
		boolean changed() {
			// True when any file was installed, merged or updated.
			return installedFiles + mergedFormFiles + updatedCharacterFiles > 0;
		}
	}

	private static final class MutableResult {
		private int installed;
		private int merged;
		private int characters;
	}
}
