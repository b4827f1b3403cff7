/*
 * Keeps the WorldSim step counter, the heartbeat value and every materialized cell with its
 * per-module compound state in one saved-data entry on the overworld. `get` returns the stored
 * instance, building it with `load` or the empty constructor. `save` writes the same keys that
 * `load` reads. Only the two setters and `putCell` call `setDirty`, and that flag is what makes
 * the storage write the entry again.
 */
package com.talvalor.worldsim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent step state and cell module payloads stored in the overworld data storage.
 */
public final class WorldSimSavedData extends SavedData {
	private static final String DATA_NAME = "talvalor_worldsim";
	
	private long currentStep = 0;
	private int heartbeatValue = 0;
	private final Map<WorldSimCellKey, WorldSimCell> cells = new HashMap<>();
	
	public static WorldSimSavedData get(MinecraftServer server) {
		// Always the overworld's storage, so cells from every dimension share the single entry
		// named by DATA_NAME.
		return server.overworld().getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(WorldSimSavedData::new, WorldSimSavedData::load),
				DATA_NAME);
	}
	
	public static WorldSimSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
		WorldSimSavedData data = new WorldSimSavedData();
		data.currentStep = tag.getLong("current_step");
		data.heartbeatValue = tag.getInt("heartbeat_value");
		
		// Entries of any type other than compound are not returned, and a missing list loads as
		// no cells.
		ListTag savedCells = tag.getList("cells", Tag.TAG_COMPOUND);
		for (int i = 0; i < savedCells.size(); i++) {
			CompoundTag cellTag = savedCells.getCompound(i);
			// ResourceLocation.parse throws on a malformed id, so one bad dimension string aborts
			// the whole load.
			ResourceLocation dimension = ResourceLocation.parse(cellTag.getString("dimension"));
			int cellX = cellTag.getInt("x");
			int cellZ = cellTag.getInt("z");
			long createdStep = cellTag.getLong("created_step");
			long lastProcessedStep = cellTag.getLong("last_processed_step");
			WorldSimCellKey key = new WorldSimCellKey(dimension, cellX, cellZ);
			WorldSimCell cell = new WorldSimCell(key, createdStep);
			cell.setLastProcessedStep(lastProcessedStep);
			
			CompoundTag modules = cellTag.getCompound("modules");
			for (String moduleName : modules.getAllKeys()) {
				ResourceLocation moduleId = ResourceLocation.parse(moduleName);
				CompoundTag savedModuleState = modules.getCompound(moduleName);
				// The module data is created fresh here, so merging copies the saved keys into an
				// empty tag.
				cell.getOrCreateModuleData(moduleId).merge(savedModuleState);
			}

			// Keys are rebuilt from the saved fields, so a later entry with the same dimension, x
			// and z replaces an earlier one.
			data.cells.put(key, cell);
		}
		
		return data;
	}
	
	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putLong("current_step", currentStep);
		tag.putInt("heartbeat_value", heartbeatValue);
		
		ListTag savedCells = new ListTag();
		for (WorldSimCell cell : cells.values()) {
			CompoundTag cellTag = new CompoundTag();
			cellTag.putString("dimension", cell.key().dimension().toString());
			cellTag.putInt("x", cell.key().x());
			cellTag.putInt("z", cell.key().z());
			cellTag.putLong("created_step", cell.createdStep());
			cellTag.putLong("last_processed_step", cell.lastProcessedStep());
			
			CompoundTag modules = new CompoundTag();
			for (ResourceLocation moduleId : cell.moduleIds()) {
				CompoundTag moduleState = cell.getModuleData(moduleId);
				// Modules whose data lookup returns null are left out of the saved tag.
				if (moduleState != null) {
					// Writing a copy keeps the saved tag separate from the live module state that
					// the cell still holds.
					modules.put(moduleId.toString(), moduleState.copy());
				}
			}
			cellTag.put("modules", modules);
			savedCells.add(cellTag);
		}
		
		tag.put("cells", savedCells);
		return tag;
	}
	
	long currentStep() {
		return currentStep;
	}
	
	void setCurrentStep(long step) {
		currentStep = step;
		// Without setDirty, the new step would not be written when the world saves.
		setDirty();
	}
	
	int heartbeatValue() {
		return heartbeatValue;
	}
	
	void setHeartbeatValue(int value) {
		heartbeatValue = value;
		setDirty();
	}
	
	WorldSimCell getCell(WorldSimCellKey key) {
		// Returns null for a key that was never put or loaded.
		return cells.get(key);
	}
	
	void putCell(WorldSimCell cell) {
		cells.put(cell.key(), cell);
		setDirty();
	}
	
	List<WorldSimCell> cells() {
		// An unmodifiable snapshot, so cells added afterwards by putCell do not appear in it.
		return List.copyOf(cells.values());
	}
}
