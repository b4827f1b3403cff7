// Stand-in for FML's ModContainer (NeoForge 21.1): holds the loaded mod's instance; not the real class.
package net.neoforged.fml;

public final class ModContainer {
    private Object instance;

    public Object getInstance() {
        return instance;
    }

    void setInstance(Object instance) {
        this.instance = instance;
    }
}
