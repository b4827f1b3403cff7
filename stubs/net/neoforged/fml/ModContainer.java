// Stand-in for FML's ModContainer (NeoForge 21.1): a loaded mod's id, event bus and instance; not the real class.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

public final class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private Object instance;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public Object getInstance() {
        return instance;
    }

    void setInstance(Object instance) {
        this.instance = instance;
    }
}
