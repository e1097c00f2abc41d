/*
 * Places a fixed column of blocks into one chunk in small steps that can resume later, guarded by
 * a receipt stored in the chunk's terrain data. A Column is built once from a palette and packed
 * entries, and its SHA-256 digest names the plan inside the receipt. Each call to step waits for
 * loading, then checks the receipt and the generated-cloud ownership. It then surveys every target
 * cell, writes the receipt, and places blocks while moving a saved cursor forward. The caller
 * keeps the same Column and calls step again until the result is complete or blocked.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainBlocks;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public final class NativeOtherworldTournamentProtection {
	/**
	 * Key of the receipt tag in chunk data, which holds Schema, Plan (the digest), Written (the
	 * cursor) and Complete.
	 */
	public static final String RECEIPT = "NoeaNativeTournamentColumn";

	/**
	 * Plans with more entries than this get a null digest, and step then blocks.
	 */
	private static final int MAX_ENTRIES = 32_768;

	private NativeOtherworldTournamentProtection() {}

	/**
	 * When blocked is true, step refused for the given reason; when neither flag is set, the
	 * caller should call step again later. On completion the cursor is reported as 0.
	 */
	public record Result(boolean complete, int cursor, boolean blocked, String reason) {}

	public static final class Column {
		private final ChunkPos pos;
		private final int minY;
		private final BlockState[] palette;
		private final IntArrayList entries;
		private final String digest;

		/**
		 * checked is how far the survey has got, and cursor is the number of entries already
		 * placed; cursor mirrors the receipt's Written value.
		 */
		private int checked;
		private int cursor;
		private boolean initialized;
		private boolean surveyed;
		/**
		 * In-memory copy of the receipt, compared on every call with the chunk's copy to catch
		 * changes made from outside.
		 */
		private CompoundTag expected;
		private boolean generationChecked;
		private NativeTournamentGenerationOwnership.Baseline generation;

		public Column(ChunkPos pos, int minY, BlockState[] palette, IntArrayList entries) {
			this.pos = pos;
			this.minY = minY;
			this.palette = palette;
			this.entries = entries;
			this.digest = digest(pos, minY, palette, entries);
		}

		// Entries pack x (bits 0-3), z (bits 4-7), y offset (bits 8-17) and the palette index (bits 18+).
		private BlockPos position(int index) {
			// Example: a value of 0xA53 gives x 3, z 5, y offset 10 and palette index 0.
			int value = entries.getInt(index);
			return new BlockPos(pos.m_45604_() + (value & 15), minY + ((value >>> 8) & 1023), pos.m_45605_() + ((value >>> 4) & 15));
		}

		private BlockState state(int index) {
			return palette[entries.getInt(index) >>> 18];
		}

		private Result waitFor(String reason) {
			return new Result(false, cursor, false, reason);
		}

		private Result block(String reason) {
			return new Result(false, cursor, true, reason);
		}

		public Result step(ServerLevel level, long deadline) {
			if (!OtherworldEntityReadiness.loaded(level, pos, 1)) return waitFor("native tournament saved-entity margin is not ready");
			LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
			if (chunk == null) return waitFor("native tournament chunk is not loaded");
			if (digest == null) return block("native tournament column exceeds the verified placement format");

			CompoundTag data = TerrainChunkData.get(chunk);
			if (!initialized) {
				// Runs once per Column: an existing receipt is adopted only if its Schema is 1 and
				// its Plan equals this digest, so a chunk claimed by a different plan blocks.
				if (data.m_128441_(RECEIPT)) {
					if (!data.m_128425_(RECEIPT, 10)) return block("unrecognized tournament ownership receipt");
					expected = data.m_128469_(RECEIPT).m_6426_();
					if (!expected.m_128425_("Schema", 3) || expected.m_128451_("Schema") != 1
						|| !expected.m_128425_("Plan", 8) || !digest.equals(expected.m_128461_("Plan"))
						|| !expected.m_128425_("Written", 3) || !expected.m_128425_("Complete", 1))
						return block("unrecognized tournament ownership receipt");
					cursor = expected.m_128451_("Written");
					// Written must lie in 0..size, and a receipt marked Complete must have written
					// every entry.
					if (cursor < 0 || cursor > entries.size() || expected.m_128471_("Complete") && cursor != entries.size())
						return block("invalid tournament ownership cursor");
				}
				initialized = true;
			}
			// Without a receipt, one that appears later blocks; with a receipt, the stored copy
			// must still equal expected exactly, including Written, which is kept in step below.
			if (expected == null ? data.m_128441_(RECEIPT) : !expected.equals(data.m_128423_(RECEIPT))) return block("tournament ownership changed during placement");
			if (expected != null && expected.m_128471_("Complete")) return new Result(true, 0, false, "");
			if (!generationChecked) {
				try {
					// Read once per Column; a malformed generated-cloud record throws
					// IllegalArgumentException and blocks with its message.
					generation = NativeTournamentGenerationOwnership.read(data, pos);
				} catch (IllegalArgumentException invalid) {
					return block(invalid.getMessage());
				}
				generationChecked = true;
			}
			if (generation == null ? data.m_128441_("NoeaNativeTournamentGeneratedClouds")
				: !generation.receipt.equals(data.m_128423_("NoeaNativeTournamentGeneratedClouds")))
				return block("generated-cloud ownership changed during placement");

			// Each loop handles at most 512 cells per call, and the deadline is checked every 128
			// cells, so a 2,000-entry column needs at least four calls to survey.
			int budget = 512;
			while (!surveyed && checked < entries.size() && budget-- > 0) {
				BlockPos p = position(checked);
				BlockState target = state(checked);
				if (level.m_151570_(p) || !level.m_6857_().m_61937_(p)) return block("tournament column exceeds world bounds");
				if (chunk.m_7702_(p) != null) return block("a block entity occupies the native tournament site");
				BlockState current = chunk.m_8055_(p);
				// Cells below cursor were placed before a restart and must still hold their
				// target; later cells must still be free, as judged by available.
				if (checked < cursor ? !current.equals(target) : !available(p, current))
					return block(checked < cursor ? "an unfinished tournament column was edited"
						: "existing terrain or a build occupies the native tournament site");
				checked++;
				if ((checked & 127) == 0 && System.nanoTime() >= deadline) return waitFor("surveying native tournament column");
			}
			if (!surveyed && checked < entries.size()) return waitFor("surveying native tournament column");

			if (!surveyed) {
				surveyed = true;
				// The receipt is written only after a full clean survey, starting at Written 0,
				// and the chunk is marked so that it is saved.
				if (expected == null) {
					expected = new CompoundTag();
					expected.m_128405_("Schema", 1);
					expected.m_128359_("Plan", digest);
					expected.m_128405_("Written", 0);
					expected.m_128379_("Complete", false);
					data.m_128365_(RECEIPT, expected.m_6426_());
					chunk.m_8092_(true);
				}
			}
			// Entities are gathered once per call over the 16x16 footprint, from minY up to the
			// lower of the level's height limit and minY + 1024, which is the most the 10-bit
			// offset can reach.
			List<Entity> occupants = level.m_6249_(null, new AABB(pos.m_45604_(), minY, pos.m_45605_(), pos.m_45604_() + 16, Math.min(level.m_151558_(), minY + 1024), pos.m_45605_() + 16), e -> !e.m_213877_());
			budget = 512;
			while (cursor < entries.size() && budget-- > 0) {
				BlockPos p = position(cursor);
				BlockState target = state(cursor);
				// Each cell is checked again just before placing, because the world can change
				// between the survey and this call.
				if (chunk.m_7702_(p) != null || !available(p, chunk.m_8055_(p)))
					return block("the native tournament destination changed after survey");
				AABB cell = new AABB(p);
				if (occupants.stream().anyMatch(e -> e.m_20191_().m_82381_(cell)))
					return block("an entity occupies the native tournament site");
				level.m_7731_(p, target, 18);
				// Reading the state back catches a placement that was not applied.
				if (!chunk.m_8055_(p).equals(target)) return block("native tournament placement was refused");
				cursor++;
				// The in-memory and stored receipts move forward together, so the equality check
				// on the next call still holds and a restart resumes from this cursor.
				expected.m_128405_("Written", cursor);
				data.m_128469_(RECEIPT).m_128405_("Written", cursor);
				chunk.m_8092_(true);
				if ((cursor & 127) == 0 && System.nanoTime() >= deadline)
					return waitFor("placing native tournament column");
			}
			if (cursor < entries.size()) return waitFor("placing native tournament column");
			// Complete is set on both copies, so later calls return complete at the receipt check
			// and skip the survey.
			expected.m_128379_("Complete", true);
			data.m_128469_(RECEIPT).m_128379_("Complete", true);
			chunk.m_8092_(true);
			return new Result(true, 0, false, "");
		}

		/**
		 * Cells claimed by the generated-cloud baseline must hold the default otherworld cloud
		 * state; all other cells must pass the same empty-state test that digest uses to reject
		 * palette entries.
		 */
		private boolean available(BlockPos position, BlockState current) {
			return generation != null && generation.contains(position)
				? current.equals(MainBlocks.OTHERWORLD_CLOUD.get().m_49966_()) : current.m_60795_();
		}
	}

	private static String digest(ChunkPos pos, int minY, BlockState[] palette, IntArrayList entries) {
		// The limits are 1 to 32,768 entries and 1 to 16,384 palette states; index 16,383 is the
		// largest that fits in the 14 bits above the 18-bit shift.
		if (entries.isEmpty() || entries.size() > MAX_ENTRIES || palette.length == 0 || palette.length > 16_384) return null;
		try {
			MessageDigest hash = MessageDigest.getInstance("SHA-256");
			// Chunk coordinates and minY are hashed first, so the same entries at another site
			// produce a different Plan.
			hash.update(("native-tournament-column-v1/" + pos.f_45578_ + "/" + pos.f_45579_ + "/" + minY + "/")
				.getBytes(StandardCharsets.UTF_8));
			Set<Integer> cells = new HashSet<>();
			for (int value : entries) {
				int index = value >>> 18;
				// value & 262143 keeps the low 18 position bits, so two entries for the same cell
				// make the plan invalid even if their states differ; a palette state that is out
				// of range, null or empty does too.
				if (index >= palette.length || palette[index] == null || palette[index].m_60795_()
					|| !cells.add(value & 262143)) return null;
				hash.update((value + ":" + palette[index] + ";").getBytes(StandardCharsets.UTF_8));
			}
			return HexFormat.of().formatHex(hash.digest());
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(impossible);
		}
	}
}
