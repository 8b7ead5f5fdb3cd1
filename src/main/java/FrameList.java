/**
 * A script task's frame list with its cursor. Actor.startTask rewinds the cursor at frames.length
 * and queues the task while it is at 0.
 */
public final class FrameList {
    public int kind;

    public byte[][] frames = new byte[0][];
    public int skipDepth;
    public int skipMode;
    public int cursor;
    public int progress;
    public static final byte[] lookup = new byte[256];

    protected FrameList(int i) {
        this.kind = i;
        this.cursor = 0;
    }

    /**
     * Grows frames by one slot, copying the old references and putting bytes last.
     */
    protected final void appendFrame(byte[] bytes) {
        int j = this.frames.length;
        byte[][] old = this.frames;
        this.frames = new byte[++j][];
        for (int k = 0; k < j - 1; k++) {
            this.frames[k] = old[k];
        }
        this.frames[j - 1] = bytes;
    }
}
