/*
 * Does the file-level work of the space upgrade inside a world folder. It classifies the world by
 * a version marker and known space paths, and it resolves paths so they cannot leave the folder or
 * cross symbolic links. It also writes the marker atomically, zips the whole world and archives
 * the space data. archiveAndReset is guarded by a pending file that inspect treats as a blocker,
 * so a run that cannot fully roll back keeps the world from loading.
 */
package com.dramenix.noeabosses;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class SpaceUpgradeFiles {
	public static final int VERSION = 1;
	public static final String MARKER = "data/noea_space_schema.txt", APPROVAL = "noea-space-upgrade-approved.txt";
	public static final String APPROVAL_TEXT = "RESET SPACE FOR V1";
	/**
	 * Paths relative to the world folder that belong to the old space. Any one of them present
	 * without a marker makes the world LEGACY, and a reset archives whichever ones exist.
	 */
	public static final List<String> TARGETS = List.of("dimensions/dmzsuper/space", "dimensions/dmzsuper/planet_surface", "data/noeabosses_deep_space.dat", "data/noeabosses_deep_space.dat_old", "data/noea_planet_wildlife_v2.dat", "data/noea_planet_wildlife_v2.dat_old");

	public enum State { NEW, CURRENT, LEGACY }

	@FunctionalInterface
	public interface PlayerRepair { void run(Path archive) throws IOException; }

	public static State inspect(Path world) throws IOException {
		Path root = world.toAbsolutePath().normalize(), marker = safe(root, MARKER);
		if (Files.exists(safe(root, "noea-space-upgrade.pending"))) throw new IOException("An interrupted space upgrade needs recovery from its archive before loading.");
		if (Files.exists(marker)) {
			int version; try { version = Integer.parseInt(Files.readString(marker).trim()); } catch (RuntimeException ex) { throw new IOException("Unreadable Noea space version; world was not changed.", ex); }
			// With VERSION 1, a marker of "0" gives LEGACY, "1" gives CURRENT and "2" fails. A
			// non-integer marker also fails rather than counting as legacy.
			if (version > VERSION) throw new IOException("This world uses a newer Noea space format. Use the newer mod."); return version == VERSION ? State.CURRENT : State.LEGACY;
		}
		for (String entry : TARGETS) if (Files.exists(safe(root, entry))) return State.LEGACY;
		return State.NEW;
	}

	public static Path safe(Path world, String relative) throws IOException {
		Path root = world.toAbsolutePath().normalize(), p = root.resolve(relative).normalize();
		// Rejects relatives that escape or equal the root, such as "../other". Then each path from
		// the target up to the root, the root included, must not be a symbolic link.
		if (!p.startsWith(root) || p.equals(root)) throw new IOException("Invalid upgrade path");
		for (Path part = p; part != null && part.startsWith(root); part = part.getParent()) if (Files.isSymbolicLink(part)) throw new IOException("Space upgrade does not follow linked paths: " + part);
		return p;
	}

	public static void markCurrent(Path root) throws IOException {
		Path marker = safe(root, MARKER); Files.createDirectories(marker.getParent()); Path temp = safe(root, MARKER + ".tmp");
		// Because the marker is replaced by a move, it holds either its old contents or its new
		// ones.
		Files.writeString(temp, Integer.toString(VERSION)); Files.move(temp, marker, StandardCopyOption.REPLACE_EXISTING);
	}

	public static Path backupWorld(Path root) throws IOException {
		// The zip goes in a sibling folder named after the world plus -noea-backups, so the backup
		// sits outside the world it copies.
		root = root.toAbsolutePath().normalize(); Path directory = root.resolveSibling(root.getFileName() + "-noea-backups"); if (Files.isSymbolicLink(directory)) throw new IOException("Backup directory is a symbolic link");
		Files.createDirectories(directory); Path zip = directory.resolve("before-v1-space-" + UUID.randomUUID() + ".zip");
		// session.lock and non-regular files are skipped, and any symbolic link aborts the backup.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> stream = Files.walk(root)) { for (Path p : stream.toList()) { if (Files.isSymbolicLink(p)) throw new IOException("Linked world data cannot be backed up automatically"); if (!Files.isRegularFile(p) || p.getFileName().toString().equals("session.lock")) continue; out.putNextEntry(new ZipEntry(root.relativize(p).toString().replace('\\', '/'))); Files.copy(p, out); out.closeEntry(); } }
		// Reading every entry through to the end checks that the finished zip is readable before
		// the caller changes anything.
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) { while (in.getNextEntry() != null) in.transferTo(OutputStream.nullOutputStream()); }
		return zip;
	}

	public static Path archiveAndReset(Path world, PlayerRepair repair) throws IOException {
		Path root = world.toAbsolutePath().normalize(); if (inspect(root) != State.LEGACY) throw new IOException("World no longer needs a space reset");
		// All targets are scanned for links before anything moves, so a link aborts the reset with
		// the world unchanged.
		ArrayList<Path> sources = new ArrayList<>(); for (String target : TARGETS) { Path p = safe(root, target); if (Files.exists(p)) { try (Stream<Path> paths = Files.walk(p)) { for (Path child : paths.toList()) if (Files.isSymbolicLink(child)) throw new IOException("Linked space content cannot be upgraded"); } sources.add(p); } }
		// The pending file records the archive's relative path. CREATE_NEW makes the write fail if
		// a pending file already exists.
		Path archive = safe(root, "noea-space-archives/" + System.currentTimeMillis() + "-" + UUID.randomUUID()); Files.createDirectories(archive); Path pending = safe(root, "noea-space-upgrade.pending"); Files.writeString(pending, root.relativize(archive).toString(), StandardOpenOption.CREATE_NEW);
		List<Path> moved = new ArrayList<>(); Path oldMarker = safe(root, MARKER); byte[] previousMarker = Files.exists(oldMarker) ? Files.readAllBytes(oldMarker) : null;
		try {
			for (Path source : sources) { Path target = archive.resolve(root.relativize(source)); Files.createDirectories(target.getParent()); Files.move(source, target); moved.add(source); }
			// markCurrent runs only after the repair succeeds, and the pending file is removed
			// last.
			repair.run(archive); markCurrent(root); Files.delete(pending); return archive;
		} catch (IOException | RuntimeException failure) {
			boolean restored = true; Path playerOriginals = archive.resolve("player-originals");
			// Player originals saved by the repair are copied back first, and the moved sources
			// are then returned in reverse order.
			if (Files.isDirectory(playerOriginals)) try (Stream<Path> files = Files.walk(playerOriginals)) { for (Path p : files.filter(Files::isRegularFile).toList()) Files.copy(p, safe(root, playerOriginals.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING); } catch (IOException ex) { failure.addSuppressed(ex); restored = false; }
			Collections.reverse(moved); for (Path source : moved) try { Files.move(archive.resolve(root.relativize(source)), source); } catch (IOException ex) { failure.addSuppressed(ex); restored = false; }
			// The marker and pending file are reset only if every restore succeeded. Otherwise
			// pending stays, and inspect refuses to load the world.
			if (restored) { if (previousMarker == null) Files.deleteIfExists(oldMarker); else Files.write(oldMarker, previousMarker); Files.deleteIfExists(pending); }
			throw failure;
		}
	}

	private SpaceUpgradeFiles() {}
}
