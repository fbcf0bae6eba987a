/*
 * Wraps one sound resource in a media Player and keeps the last started player in a static field,
 * so starting a track first stops the previous one.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
	public static int volume;
	private Player player;
	private static Player currentPlayer;

	static {
		MusicPlayer.volume = 255;
	}

	/**
	 * Loads resource "/a" plus trackId, as MIDI for ids below 100 and as WAV otherwise. On failure
	 * player stays null and play does nothing.
	 */
	public MusicPlayer(int trackId) {
		Player p = null;
		try {
			DataInputStream dis = new DataInputStream("".getClass()
					.getResourceAsStream(new StringBuffer().append("/a").append(trackId).toString()));
			if (trackId < 100) {
				p = Manager.createPlayer(dis, "audio/midi");
			} else {
				p = Manager.createPlayer(dis, "audio/x-wav");
			}
		} catch (Exception e) {
			p = null;
		}
		this.player = p;
	}

	public static void stopAll() {
		if (MusicPlayer.currentPlayer == null) {
			return;
		}
		try {
			MusicPlayer.currentPlayer.stop();
		} catch (Exception ex) {
		}
		try {
			MusicPlayer.currentPlayer.deallocate();
		} catch (Exception e) {
			MusicPlayer.currentPlayer = null;
		}
	}

	private boolean stopPrevious() {
		if (this.player == null) {
			return false;
		}
		if (volume <= 0) {
			return false;
		}
		stopAll();
		return true;
	}

	/**
	 * A volume of 0 turns playback off; the loop count of 10000 keeps the track repeating.
	 */
	public final void play() {
		if (volume == 0) {
			return;
		}
		if (!this.stopPrevious()) {
			return;
		}
		try {
			this.player.setLoopCount(10000);
			this.player.realize();
			this.player.prefetch();
			this.player.start();
			MusicPlayer.currentPlayer = this.player;
		} catch (Exception ex) {
		}
	}
}
