/*
 * Wraps one javax.microedition.media Player for MIDI playback. load builds and prefetches the
 * player from a resource path. The play overloads load only when no player exists and that path
 * has not already been tried, then start the player; unload closes it. The path field doubles as a
 * retry guard, and volume is kept even while there is no player, so the next load applies it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one instance, GameState.music, created first by GameCanvas. It plays MIDI
 * resources through javax.microedition.media; track number n is the resource /music/n.mid. A
 * machine without a sound device stays silent: every media error is caught.
 */
public final class GameSave {
    // 当前场景音乐编号，-1 表示没有
    public int track = -1;
    public int volume;
    public int loopCount;
    private Player player;
    // 最近一次读取的资源路径；读取失败时不再逐帧重试
    private String path;

    public GameSave() {
    }

    // 作用：读取指定路径的 MIDI 资源并准备播放，但不开始播放。
    public final void load(String path, int volume) {
        unload();
        // Stored before the attempt, so a failed load keeps the path and both play guards skip it
        // until unload clears it.
        this.path = path;
        this.volume = volume;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            // A loopCount of 0 is passed as 1, so by default the track plays once; any other count
            // is passed through unchanged.
            player.setLoopCount(loopCount == 0 ? 1 : loopCount);
            setVolume(volume);
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
    }

    // 作用：播放指定编号的音乐；已在播放时不做任何事。
    public final void play(int track) {
        String trackPath = "/music/" + track + ".mid";
        // An existing player is reused whatever track it holds, so a different track plays only
        // after unload. A negative track loads nothing and only restarts the current player.
        if (player == null && track >= 0 && !trackPath.equals(path)) {
            load(trackPath, volume);
        }
        start();
    }

    public final void play(int track, int volume) {
        this.volume = volume;
        play(track);
    }

    public final void play(String path, int volume) {
        if (player == null && !path.equals(this.path)) {
            load(path, volume);
        }
        start();
    }

    private void start() {
        // A player that is already started is left alone, so repeated play calls do not restart a
        // running track.
        if (player == null || player.getState() == Player.STARTED) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void unload() {
        // Clearing path first lets the next play retry a path that failed before, even when there
        // is no player to close.
        path = null;
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        player = null;
    }

    public final void setVolume(int volume) {
        this.volume = volume;
        // Without a player only the field changes; load later passes this volume on to the new
        // player.
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
