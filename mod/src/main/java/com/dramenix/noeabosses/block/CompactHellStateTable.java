/*
 * Serves a block state's neighbour table of (property, value) pairs straight from a shared
 * [part][rotation] array of states, so no per-state map is built. get answers PART and FACING
 * queries by indexing that array, keeping the holder's own rotation or part fixed. Any other key,
 * and the holder's own current value, gives null. A full copy is built only once, and only when a
 * caller needs the whole table; from then on get reads that copy.
 */
package com.dramenix.noeabosses.block;

import com.google.common.collect.ForwardingTable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Answers neighbour state lookups from the shared index and expands only if the full table is requested. */
public final class CompactHellStateTable extends ForwardingTable<Property<?>, Comparable<?>, BlockState> {
   private final BlockState[][] index;
   private final Map<Property<?>, Comparable<?>> current;
   private final int part;
   private final int facing;
   /**
    * Null until delegate first runs; volatile so get can see the finished copy without taking the
    * lock.
    */
   private volatile Table<Property<?>, Comparable<?>, BlockState> expanded;

   /**
    * current must hold PART and FACING entries; a missing PART fails on unboxing and a missing
    * FACING fails inside rotation's switch.
    */
   public CompactHellStateTable(BlockState[][] index, Map<Property<?>, Comparable<?>> current) {
      this.index = index;
      this.current = current;
      this.part = (Integer)current.get(HellFormationBlock.PART);
      this.facing = HellFormationBlock.rotation((Direction)current.get(HellFormationBlock.FACING));
   }

   @Override
   public BlockState get(Object rowKey, Object columnKey) {
      Table<Property<?>, Comparable<?>, BlockState> table = this.expanded;
      return table != null ? table.get(rowKey, columnKey) : this.lookup(rowKey, columnKey);
   }

   private BlockState lookup(Object property, Object value) {
      if (HellFormationBlock.PART.equals(property) && value instanceof Integer id) {
         // Example: with the holder at part 2 facing EAST, asking for PART=5 returns index[5][1],
         // while PART=2 or an id past the array returns null.
         return id >= 0 && id < this.index.length && id != this.part ? this.index[id][this.facing] : null;
      } else if (HellFormationBlock.FACING.equals(property)
            && value instanceof Direction direction
            && direction.m_122434_().m_122479_()) {
         int rotation = HellFormationBlock.rotation(direction);
         return rotation != this.facing ? this.index[this.part][rotation] : null;
      } else {
         return null;
      }
   }

   protected synchronized Table<Property<?>, Comparable<?>, BlockState> delegate() {
      // Walks every value m_6908_ yields for each property in current and keeps the non-null
      // lookups, so the copy holds exactly what get would have answered.
      if (this.expanded == null) {
         HashBasedTable<Property<?>, Comparable<?>, BlockState> table = HashBasedTable.create();
         for (Property<?> property : this.current.keySet()) {
               for (Comparable<?> value : property.m_6908_()) {
                  BlockState state = this.lookup(property, value);
                  if (state != null) table.put(property, value, state);
               }
            }
         this.expanded = table;
      }
      return this.expanded;
   }
}
