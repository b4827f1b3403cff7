package com.talvalor.worldsim;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * Main NeoForge mod entrypoint for the CivCraft 2 world simulation core.
 */
@Mod(CivCraft2WorldSim.MOD_ID)
public final class CivCraft2WorldSim {
  public static final String MOD_ID = "talvalor_worldsim";

  /**
   * NeoForge constructs this once at mod load. Its only action is a load message on standard
   * output.
   */
  public CivCraft2WorldSim(IEventBus modEventBus, ModContainer modContainer) {
    // Confirms the Java mod loaded.
    System.out.println("[CivCraft 2 WorldSim] Java core loaded.");
  }
}
