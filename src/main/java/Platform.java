import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound channels playing the sounds Sprite.loadSound keeps, the saved option byte, and the
 * camera of a layer. A sound that cannot be played (no player for its format on this host)
 * is skipped silently.
 */
final class Platform {
    /** Saved as byte 2 of the save record. */
    static byte option;
    /** The player of each channel, null when the channel is silent. */
    static final Player[] channels = new Player[4];

    static void setOption(byte b) {
        option = b;
    }


    /**
     * Plays sound id on channel ch, replacing what it played: volMode 0 (music) loops, 1 (effect)
     * plays once; volume 0..100 is scaled by Sprite's master volume.
     */
    static void startSound(int ch, int id, int volMode, int volume, int unused) {
        stopSound(ch);
        try {
            byte[] b = Sprite.sounds[id];
            String type = b[0] == 'M' && b[1] == 'T' ? "audio/midi" : "audio/x-wav";
            Player p = Manager.createPlayer(new ByteArrayInputStream(b), type);
            p.realize();
            p.setLoopCount(volMode == 0 ? -1 : 1);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume * Sprite.volume / 100);
            }
            channels[ch] = p;
            p.start();
        } catch (Throwable t) {
        }
    }

    static void stopSound(int ch) {
        Player p = channels[ch];
        channels[ch] = null;
        try {
            if (p != null) {
                p.close();
            }
        } catch (Throwable t) {
        }
    }

    /** Closes the players that have stopped by themselves. */
    static void updateSound() {
        for (int ch = 0; ch < channels.length; ch++) {
            if (channels[ch] != null && channels[ch].getState() != Player.STARTED) {
                stopSound(ch);
            }
        }
    }
}
