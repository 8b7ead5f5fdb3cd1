/*
 * Loads sound clips from one stream and keeps them as realized MIDI players, each at volume 100.
 * The stream holds a clip count, then each clip as an int length followed by its bytes. A
 * one-entry ring queue records which player was last prefetched, and enqueue deallocates the
 * player it replaces. All state is static and shared.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    protected static Player[] players;
    protected static int[] queue;

    private static VolumeControl[] volumes;
    protected static int queueHead;
    private static int queueSize;
    public static int current = -1;

    public static void load(DataInputStream in) {
        try {
            int count = in.readInt();
            queue = new int[queueSize = 1];
            reset();

            // Players are capped at 999; clips past that are still read, so the stream position
            // stays in step.
            if (count > 999) {
                players = new Player[999];
                volumes = new VolumeControl[999];
            } else {
                players = new Player[count];
                volumes = new VolumeControl[count];
            }

            for (int i = 0; i < count; i++) {
                byte[] buf = new byte[in.readInt()];
                in.readFully(buf);
                ByteArrayInputStream is = new ByteArrayInputStream(buf);
                if (i < 999) {
                    players[i] = Manager.createPlayer(is, "audio/midi");
                    players[i].realize();
                    volumes[i] = (VolumeControl)players[i].getControl("VolumeControl");
                    volumes[i].setLevel(100);
                }
                is.close();
            }

            // With queueSize 1, this prefetch loop runs only when there are zero or one clips.
            if (queueSize >= count) for (int i = 0; i < count; i++) {
                enqueue(i, queueHead);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Evicts the player held in slotIdx, stopping it first if it is current, then prefetches
     * playerIdx and writes it at queueHead, which wraps to 0 at queueSize. load passes queueHead
     * as slotIdx.
     */
    public static void enqueue(int playerIdx, int slotIdx) {
        try {
            int old = queue[slotIdx];
            if (old >= 0) {
                if (old == current) stopCurrent();
                players[old].deallocate();
            }
            players[playerIdx].prefetch();
            queue[queueHead++] = playerIdx;
            if (queueHead >= queueSize) queueHead = 0;
        } catch (Exception ignored) { }
    }

    public static void stopCurrent() {
        // Does nothing unless current names an existing player that is in the STARTED state.
        if (current < 0 || current >= players.length || players[current].getState() != Player.STARTED) return;
        try {
            players[0].stop();
            players[1].stop();
            players[2].stop();
            players[3].stop();
            if (players[current].getState() != Player.STARTED) players[current].setLoopCount(1);
            current = -1;
        } catch (Exception ignored) { }
    }

    public static void reset() {
        // -1 marks an empty slot, which enqueue skips when evicting.
        for (int i = queueSize; --i >= 0;) queue[i] = -1;
        queueHead = 0;
    }
}
