import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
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
        this.songs = (byte[][])null;
    }

    MidiPlayer(String[] songNames, int[] songSizes) throws Exception {
        this.songNames = songNames;
        this.songs = new byte[this.songNames.length][];
        for (byte i = 0; i < this.songs.length; i++) {
            this.songs[i] = this.readResource(this.songNames[i], songSizes[i]);
        }
    }

    public final void play(final int index, final int repeat) {
        if (index < 0 || index >= this.songs.length) return;
        try {
            if (null != this.player && 400 == this.player.getState()) {
                try { this.player.stop(); }
                catch (Exception e) { }
            }

            this.stream = new ByteArrayInputStream(this.songs[index]);
            this.player = Manager.createPlayer(this.stream, "audio/midi");
            new Thread() {
                private final int loopCount;
                private final MidiPlayer outer;
                {
                    this.outer = MidiPlayer.this;
                    this.loopCount = repeat;
                }
                public void run() {
                    try {
                        if (this.outer.player.getState() != Player.STARTED) {
                            this.outer.player.setLoopCount(this.loopCount);
                        }
                        this.outer.player.start();
                        MidiPlayer.storeVolume((VolumeControl)((Controllable)this.outer.player).getControl("VolumeControl"));
                        MidiPlayer.getVolume().setLevel(30);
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
            if (400 == this.player.getState()) {
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
        }
    }

    public final byte[] readResource(String name, int length) throws Exception {
        byte[] buf = new byte[length];
        InputStream in = this.getClass().getResourceAsStream(name);
        try { in.read(buf); }
        finally { in.close(); }
        return buf;
    }

    static VolumeControl storeVolume(VolumeControl v) {
        MidiPlayer.volume = v;
        return v;
    }

    static VolumeControl getVolume() { return MidiPlayer.volume; }
}
