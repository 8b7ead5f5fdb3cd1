/**
 * Holds a map cell's tile kind and the ids of the actors in it; release returns the cell to
 * LevelEngine when the last actor leaves.
 */
public final class Block {
    public int index;
    public int slot;
    public IntList queue = new IntList(0);
    public byte kind;

    protected final void set(int index, int slot, byte kind) {
        this.index = index;
        this.slot = slot;
        this.kind = kind;
        this.queue.size = 0;
    }

    protected final void release(int actorId) {
        this.queue.remove(actorId);
        if (this.queue.size == 0) {
            LevelEngine.releaseCell(this.index);
        }
    }
}
