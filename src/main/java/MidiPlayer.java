/*
 * Plays MIDI songs held in memory. The constructor reads every named resource into a byte array of
 * the given size. play builds a fresh Player from those bytes after closing the previous one, then
 * starts it on a background thread that sets the loop count, starts the song and sets the volume
 * to defaultVolume. The VolumeControl is kept in a static field shared by all instances, and stop
 * deallocates and closes the current player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
    private final int defaultVolume = 30;
    int current = -1;
    Player player = null;
    ByteArrayInputStream stream = null;
    final byte[][] songs;
    final String[] songNames;
    private static VolumeControl volume;

    MidiPlayer() {
        this.songNames = null;
        this.songs = null;
    }

    MidiPlayer(String[] songNames, int[] songSizes) throws Exception {
        this.songNames = songNames;
        this.songs = new byte[this.songNames.length][];
        for (byte i = 0; i < this.songs.length; i++) {
            this.songs[i] = this.readResource(this.songNames[i], songSizes[i]);
        }
    }

    /**
     * Out-of-range indexes are ignored, and errors while creating the player are swallowed.
     */
    public final void play(final int index, final int repeat) {
        if (index < 0 || index >= this.songs.length) return;
        try {
            if (null != this.player) {
                try { this.player.close(); }
                catch (Exception e) { }
            }

            this.stream = new ByteArrayInputStream(this.songs[index]);
            this.player = Manager.createPlayer(this.stream, "audio/midi");
            new Thread() {
                private final int loopCount;
                private final MidiPlayer outer;
                private final Player song;
                {
                    this.outer = MidiPlayer.this;
                    this.loopCount = repeat;
                    // The thread keeps its own reference to the player, so a later play that
                    // replaces this.player does not change which song this thread starts.
                    this.song = this.outer.player;
                }
                public void run() {
                    try {
                        // The media API allows setLoopCount only on a player that is not started;
                        // a count of -1 loops indefinitely.
                        if (this.song.getState() != Player.STARTED) {
                            this.song.setLoopCount(this.loopCount);
                        }
                        this.song.start();
                        // The volume control is fetched after start, stored statically and set to
                        // 30 on the 0..100 scale.
                        MidiPlayer.storeVolume((VolumeControl)this.song.getControl("VolumeControl"));
                        MidiPlayer.getVolume().setLevel(this.outer.defaultVolume);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
            }.start();
            this.stream = null;
        } catch (Exception e) { }
    }

    public final void stop() {
        if (null != this.player) {
            // Only a player that is not yet closed is released, and player is cleared only in that
            // case.
            if (Player.CLOSED != this.player.getState()) {
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
        }
    }

    /**
     * Reads exactly length bytes; readFully throws EOFException if the resource is shorter, and
     * the stream is closed either way.
     */
    public final byte[] readResource(String name, int length) throws Exception {
        byte[] buf = new byte[length];
        InputStream in = this.getClass().getResourceAsStream(name);
        try { new DataInputStream(in).readFully(buf); }
        finally { in.close(); }
        return buf;
    }

    static VolumeControl storeVolume(VolumeControl v) {
        MidiPlayer.volume = v;
        return v;
    }

    static VolumeControl getVolume() { return MidiPlayer.volume; }
}
