/*
 * Plays MIDI songs through the media API from a fixed table looked up by song id. play stops and
 * closes every open player, then creates, prefetches and starts the requested row's player with
 * its loop count and volume; stopSong and stopAll only stop and deallocate. As listener of each
 * player it creates, it chains the next song at end of media.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
  implements PlayerListener {
  // Per song: id, resource number, preload flag, keep flag, format, loop count, unused, threaded start flag, priority
  private byte[][] songs = new byte[][] {
      new byte[] { 0, 0, 0, 0, 6, 0, 0, 0, 0 }, new byte[] { 1, 1, 0, 0, 6, -1, 0, 0, 1 }, new byte[] { 2, 2, 0, 0, 6, -1, 0, 0, 1 },
      new byte[] { 3, 3, 0, 0, 6, -1, 0, 0, 1 }, new byte[] { 4, 10, 0, 0, 6, 0, 0, 0, 3 }, new byte[] { 5, 11, 0, 0, 6, 0, 0, 0, 4 },
      new byte[] { 6, 12, 0, 0, 6, 0, 0, 0, 4 }, new byte[] { 7, 13, 0, 0, 6, 0, 0, 0, 5 }, new byte[] { 8, 14, 0, 0, 6, 0, 0, 0, 5 },
      new byte[] { 9, 20, 0, 0, 6, 0, 0, 0, 5 }, new byte[] { 10, 15, 0, 0, 6, 0, 0, 0, 2 } };
  /**
   * Slot i belongs to songs[i]. It is null until created and after a close.
   */
  public Player[] players;
  /**
   * Row of the song being started; set by play and read again by its thread when it runs.
   */
  private int current;
  /**
   * Row index of the last started player. startPlayer will not start another while this one is
   * STARTED.
   */
  private int playing;
  /**
   * Last id drawn by playerUpdate from MemEngine.randomRange(1, 3).
   */
  public int nextSong = 1;

  /**
   * Allocates one slot per table row; only rows with preload flag 1 get a player here, and every
   * row has 0, so players are made on demand.
   */
  public final void preload() {
    this.players = new Player[this.songs.length];
    for (int i = 0; i < this.songs.length; i++) {
      if (this.songs[i][2] == 1) {
        createPlayer(i);
      }
    }
  }

  public final void play(int id) {
    // An id missing from the table does nothing.
    this.current = findIndex(id);
    if (this.current < 0) {
      return;
    }
    // stopSong expects an id, but each id in the table equals its row number, so row indices
    // resolve to the same rows. This pass stops songs of equal or lower priority; the next pass
    // stops and closes them all.
    for (int i = 0; i < this.players.length; i++) {
      if (this.songs[i][8] <= this.songs[this.current][8]) {
        stopSong(i);
      }
    }

    for (int j = 0; j < this.players.length; j++) {
      stopSong(j);
      if (this.players[j] != null) {
        this.players[j].close();
        this.players[j] = null;
      }
    }

    // No row sets the thread flag or the preload flag, so the table always reaches the last
    // branch: create, then start.
    if (this.songs[this.current][7] == 1) {
      (new Thread() {
          public final void run() {
            if (SoundPlayer.this.songs[SoundPlayer.this.current][2] == 1) {
              SoundPlayer.this.startPlayer(SoundPlayer.this.current);
            } else {
              SoundPlayer.this.createPlayer(SoundPlayer.this.current);
              SoundPlayer.this.startPlayer(SoundPlayer.this.current);
            }
          }
        }).start();
    } else if (this.songs[this.current][2] == 1) {
      startPlayer(this.current);
    } else {
      createPlayer(this.current);
      startPlayer(this.current);
    }
  }

  public final void stopSong(int id) {
    int index;
    if ((index = findIndex(id)) < 0) {
      return;
    }
    releasePlayer(index);
  }

  public final void stopAll() {
    int i = this.songs.length;
    while (--i >= 0)
      releasePlayer(i);
  }

  /**
   * Stops and deallocates but keeps the Player object, so a later start needs no new create;
   * formats other than 6, 7 and 10 are ignored.
   */
  private final void releasePlayer(int index) {
    switch (this.songs[index][4]) {
      case 6:
      case 7:
      case 10:
        if (this.players[index] != null) {
          Player player = this.players[index];
          try {
            player.stop();
            player.deallocate();
          }
          catch (Exception exception) {}
        }
        return;
    }
  }

  /**
   * Resource names are "/" plus the resource number plus the extension, so row 4 loads /10.mid. An
   * occupied slot is left as is, and any failure leaves the slot null so start does nothing.
   */
  private final void createPlayer(int i) {
    if (this.players[i] != null) {
      return;
    }
    String extension = null;
    String mime = null;

    switch (this.songs[i][4]) {
      case 6:
        extension = ".mid";
        mime = "audio/midi";
        break;
      case 7:
        extension = ".iml";
        mime = "audio/imelody";
        break;
      case 10:
        extension = ".amr";
        mime = "audio/amr";
        break;
    }

    if (this.players[i] == null && extension != null && mime != null) {
      InputStream is = null;
      try {
        is = getClass().getResourceAsStream(new StringBuffer().append("/").append(this.songs[i][1]).append(extension).toString());
      } catch (Exception exception) {}
      try {
        this.players[i] = Manager.createPlayer(is, mime);
        if (this.players[i] != null) {
          this.players[i].addPlayerListener(this);
          // Prefetching moves the player to PREFETCHED, one of the two states startPlayer accepts.
          this.players[i].prefetch();
        }
      } catch (Exception exception) {}
    }
  }

  private final void startPlayer(int index) {
    switch (this.songs[index][4]) {
      case 6:
      case 7:
      case 10:
        if (this.players[index] != null) {
          Player player = this.players[index];

          if (player.getState() == Player.REALIZED || player.getState() == Player.PREFETCHED) {

            if (this.players[this.playing] != null && this.players[this.playing].getState() == Player.STARTED) {
              return;
            }

            // A negative count loops forever; otherwise the count is repeats after the first play,
            // so 0 plays once.
            if (this.songs[index][5] < 0) {
              player.setLoopCount(-1);
            } else {
              player.setLoopCount(this.songs[index][5] + 1);
            }
            try {
              // Volume is set to 25 on the 0 to 100 scale before each start; if the player has no
              // VolumeControl, setLevel on the null result throws, the catch swallows it and the
              // song does not start.
              VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
              volumeControl.setLevel(25);
              player.start();
              this.playing = index;
            } catch (Exception exception) {}
          }
        }
        return;
    }
  }

  private final int findIndex(int id) {
    for (int i = 0; i < this.songs.length; i++) {
      if (this.songs[i][0] == id)
        return i;
    }
    return -1;
  }

  /**
   * Acts only while MemEngine.settings[2] is 2. At end of media, state 13 goes on with a song id
   * from MemEngine.randomRange(1, 3) and other states go on with song 1. Nothing starts while
   * paused.
   */
  public final void playerUpdate(Player p, String event, Object data) {
    if (MemEngine.settings[2] == 2) {
      if (event.equals(PlayerListener.END_OF_MEDIA)) {
        // A host may close a song before it reports its end, and stop then throws; the next
        // song follows all the same.
        try {
          p.stop();
          p.deallocate();
        } catch (Exception exception) {}
        try {
          this.nextSong = MemEngine.randomRange(1, 3);
          if (MemEngine.state == 13 && !MemEngine.paused) {
            play(this.nextSong);
          } else if (MemEngine.state != 13 && !MemEngine.paused) {
            play(1);
          }
        } catch (Exception exception) {}
      } else {

        // Stopped or failed players are released too, keeping their slot for reuse.
        if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR)) {
          try {
            p.stop();
            p.deallocate();
          } catch (Exception exception) {}
        }
      }
    }
  }

  /**
   * preload must run before play, which reads players.length.
   */
  public SoundPlayer() {
    preload();
  }
}
