/*
 * Moves worlds from an older Noea space layout to the current one, always backing them up first
 * and then either keeping or archiving the space data. On server start, starting inspects the
 * world through SpaceUpgradeFiles and acts on an approval file for legacy worlds. Failures are
 * stored in BLOCKED instead of being thrown. preserve and upgrade back up through a
 * LevelStorageAccess before marking or resetting. A reset moves players saved in space to the
 * overworld spawn and flags them, and login uses that flag to set them on the surface when they
 * next join.
 */
package com.dramenix.noeabosses;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SpaceUpgrade {
	/**
	 * Weak keys let a server's entry go once that server is collected; the value is the failure
	 * message recorded for it.
	 */
	private static final Map<MinecraftServer, String> BLOCKED = Collections.synchronizedMap(new WeakHashMap<>());
	public static boolean blocked(MinecraftServer server) { return BLOCKED.containsKey(server); }

	public static void preserve(LevelStorageSource.LevelStorageAccess access) throws IOException {
		Path root = access.getLevelPath(LevelResource.ROOT);
		if (SpaceUpgradeFiles.inspect(root) == SpaceUpgradeFiles.State.CURRENT) return;
		access.createBackup(); SpaceUpgradeFiles.markCurrent(root);
		// Re-inspecting confirms the marker now reads back as CURRENT. If it does not, the call
		// fails even though the backup already exists.
		if (SpaceUpgradeFiles.inspect(root) != SpaceUpgradeFiles.State.CURRENT) {
			throw new IOException("The backup completed, but the world upgrade marker could not be verified.");
		}
	}

	public static Path upgrade(LevelStorageSource.LevelStorageAccess access) throws IOException {
		access.createBackup(); return reset(access.getLevelPath(LevelResource.ROOT));
	}

	private static Path reset(Path world) throws IOException {
		Path root = world.toAbsolutePath().normalize();
		return SpaceUpgradeFiles.archiveAndReset(root, archive -> repairPlayers(root, archive));
	}

	static void repairPlayers(Path root, Path archive) throws IOException {
		// Spawn defaults to 0, 80, 0 when level.dat is absent. originals keeps each rewritten
		// file's bytes, in write order, for rollback.
		LinkedHashMap<Path, byte[]> originals = new LinkedHashMap<>(); int x = 0, y = 80, z = 0;
		try {
			Path level = SpaceUpgradeFiles.safe(root, "level.dat");
			if (Files.exists(level)) {
				CompoundTag data = NbtIo.readCompressed(level.toFile()).getCompound("Data"); x = data.getInt("SpawnX"); y = data.getInt("SpawnY"); z = data.getInt("SpawnZ");
			}
			ArrayList<Path> paths = new ArrayList<>();
			for (String name : List.of("level.dat", "level.dat_old")) { Path p = SpaceUpgradeFiles.safe(root, name); if (Files.exists(p)) paths.add(p); }
			Path players = SpaceUpgradeFiles.safe(root, "playerdata");
			if (Files.isDirectory(players)) try (Stream<Path> files = Files.list(players)) {
				// Only names made of hex digits and hyphens that end in .dat or .dat_old are
				// taken, so temp files and unrelated files are skipped.
				for (Path p : files.toList()) if (p.getFileName().toString().matches("[0-9a-fA-F-]+\\.dat(?:_old)?")) paths.add(SpaceUpgradeFiles.safe(root, root.relativize(p).toString()));
			}
			for (Path p : paths) {
				CompoundTag nbt = NbtIo.readCompressed(p.toFile()); boolean world = p.getFileName().toString().startsWith("level.dat");
				// In level.dat the stored player sits under Data.Player, while player files hold
				// the player tag at the top level.
				CompoundTag player = world ? nbt.getCompound("Data").getCompound("Player") : nbt;
				if (!relocate(player, x, y, z)) continue;
				byte[] bytes = Files.readAllBytes(p); originals.put(p, bytes);
				// The original bytes are archived before the file is overwritten. CREATE_NEW makes
				// an existing copy fail rather than be replaced.
				Path backup = archive.resolve("player-originals").resolve(root.relativize(p)); Files.createDirectories(backup.getParent()); Files.write(backup, bytes, StandardOpenOption.CREATE_NEW);
				// Writing to a sibling temp file and then moving it over the original leaves the
				// old file intact if the write fails.
				Path temp = SpaceUpgradeFiles.safe(root, root.relativize(p) + ".noea-tmp"); NbtIo.writeCompressed(nbt, temp.toFile());
				Files.move(temp, p, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException | RuntimeException ex) {
			// Every file already rewritten gets its saved bytes back. Rollback errors are attached
			// to the first exception, which is then rethrown.
			for (var entry : originals.entrySet()) try { Files.write(entry.getKey(), entry.getValue()); } catch (IOException rollback) { ex.addSuppressed(rollback); }
			throw ex;
		}
	}

	public static boolean relocate(CompoundTag player, int x, int y, int z) {
		// Only players saved in the two space dimensions change; any other player returns false
		// and the file is left untouched.
		if (!Set.of("dmzsuper:space","dmzsuper:planet_surface").contains(player.getString("Dimension"))) return false;
		player.putString("Dimension", "minecraft:overworld");
		// Players land in the centre of the spawn column, two blocks up, with Y floored at 64. For
		// example, spawn 100, 70, -5 gives 100.5, 72, -4.5, and a spawn Y of 10 gives 66.
		ListTag pos = new ListTag(); pos.add(DoubleTag.valueOf(x + .5D)); pos.add(DoubleTag.valueOf(Math.max(64, y) + 2D)); pos.add(DoubleTag.valueOf(z + .5D)); player.put("Pos", pos);
		ListTag motion = new ListTag(); for (int i = 0; i < 3; i++) motion.add(DoubleTag.valueOf(0D)); player.put("Motion", motion);
		player.remove("RootVehicle"); player.putFloat("FallDistance", 0F); player.putShort("Fire", (short) -20);
		// The respawn point is cleared only when it also lies in a space dimension.
		if (Set.of("dmzsuper:space","dmzsuper:planet_surface").contains(player.getString("SpawnDimension"))) {
			player.remove("SpawnDimension"); player.remove("SpawnX"); player.remove("SpawnY"); player.remove("SpawnZ"); player.remove("SpawnForced");
		}
		CompoundTag forge = player.getCompound("ForgeData");
		// Keys are copied first because the tag is modified inside the loop.
		for (String key : new HashSet<>(forge.getAllKeys())) if (key.startsWith("NoeaDeepSpace") || key.startsWith("NoeaAtmosphere")) forge.remove(key);
		forge.putBoolean("NoeaSpaceUpgradeReturn", true); player.put("ForgeData", forge);
		return true;
	}

	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
		if (!(e.getEntity() instanceof ServerPlayer p) || !p.getPersistentData().getBoolean("NoeaSpaceUpgradeReturn")) return;
		// The landing spot is one block above the highest motion-blocking block at the shared
		// spawn, ignoring leaves.
		ServerLevel home = p.server.overworld(); BlockPos spawn = home.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, home.getSharedSpawnPos()).above();
		// Removing the flag after the teleport makes the return happen on one login only.
		p.teleportTo(home, spawn.getX() + .5D, spawn.getY(), spawn.getZ() + .5D, p.getYRot(), 0F); p.fallDistance = 0F; p.getPersistentData().remove("NoeaSpaceUpgradeReturn");
		p.sendSystemMessage(Component.literal("Space was updated for this world. You have returned safely to Earth with your inventory."));
	}

	@SubscribeEvent public static void starting(ServerAboutToStartEvent e) {
		Path root = e.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		try {
			SpaceUpgradeFiles.State state = SpaceUpgradeFiles.inspect(root);
			if (state == SpaceUpgradeFiles.State.LEGACY) {
				Path approval = SpaceUpgradeFiles.safe(root, SpaceUpgradeFiles.APPROVAL); String choice = Files.exists(approval) ? Files.readString(approval).trim() : "";
				// An integrated server always stops here for a legacy world. A dedicated server
				// continues only if the approval file holds one of the two exact phrases.
				if (!e.getServer().isDedicatedServer() || !Set.of("RESET SPACE FOR V1", "KEEP SPACE FOR V1").contains(choice)) throw new IOException("Old Noea space detected. Loading stopped before dimensions open. Singleplayer: choose Back up & preserve space. Server owner: while stopped, create " + approval + " containing KEEP SPACE FOR V1 to back up and retain terrain, claims, names and inventories. The older RESET SPACE FOR V1 option remains explicitly destructive.");
				// A full zip backup comes before either choice. The approval file is deleted only
				// after the chosen step succeeds, so a failure leaves it in place for the next
				// start.
				SpaceUpgradeFiles.backupWorld(root);
				if (choice.equals("KEEP SPACE FOR V1")) SpaceUpgradeFiles.markCurrent(root); else reset(root); Files.delete(approval);
			} else if (state == SpaceUpgradeFiles.State.NEW) SpaceUpgradeFiles.markCurrent(root);
		} catch (IOException | RuntimeException ex) { BLOCKED.put(e.getServer(), ex.getMessage() == null ? ex.toString() : ex.getMessage()); LoggerFactory.getLogger(SpaceUpgrade.class).error("Noea space upgrade: {}", ex.getMessage()); }
	}

	private SpaceUpgrade() {}
}
