package yo.lib.mp.gl.landscape.core;

/** State shared by every landscape the renderer shows. */
public class Globe {
    /**
     * One egg hunt for all landscapes, so the counts survive a change of landscape.
     */
    private final EggHunt eggHunt = new EggHunt();

    public EggHunt getEggHunt() {
        return eggHunt;
    }
}
