package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable {
  public GameView screen;
  public int pendingIndex = -1;
  public int pendingChannel;
  public int pendingVolume;
  public int pendingLoops;
  public boolean running = true;
  public byte currentIndex;
  public byte soundStarted = 0;
  public byte soundCount;
  public byte[] soundTable;
  public byte pieceCount;
  public byte[] mimeTypeIndexes;
  public StringBuffer[] mimeTypes;
  public short[] offsets;
  public Player[] players;
  public ByteArrayInputStream[] streams;
  public int activeIndex;
  public int playerCount = 0;
  public int playCursor = 0;

  public SoundPlayer(GameView screen) {
    this.screen = screen;
    this.currentIndex = -1;
    int retry = 0;
    // Reads the sound index resource, retrying until it succeeds
    while (retry == 0) {
      try {
        InputStream stream = getClass().getResourceAsStream("SB");
        soundCount = (byte) stream.read();
        short tableLength = GameView.readShort(stream);
        soundTable = new byte[tableLength];
        for (int i = 0; i < tableLength; i++) {
          soundTable[i] = (byte) stream.read();
        }
        pieceCount = (byte) stream.read();
        mimeTypeIndexes = new byte[pieceCount];
        for (int i = 0; i < pieceCount; i++) {
          mimeTypeIndexes[i] = (byte) stream.read();
        }
        // Offset and size pairs into the "S0" resource
        offsets = new short[pieceCount << 1];
        for (int i = 0; i < pieceCount << 1; i++) {
          offsets[i] = GameView.readShort(stream);
        }
        int mimeTypeCount = stream.read();
        mimeTypes = new StringBuffer[mimeTypeCount];
        for (int i = 0; i < mimeTypeCount; i++) {
          mimeTypes[i] = new StringBuffer();
          int c = stream.read();
          while (c != 0) {
            mimeTypes[i].append((char) c);
            c = stream.read();
          }
        }
        stream.close();
        retry = 1;
      } catch (Exception e) {
        retry = 0;
      }
    }
    // Two channels, and a player for each piece.
    allocatePlayers(2, pieceCount);
  }

  public void run() {
    while (running) {
      // A pending request survives a pause and is played once playback resumes.
      if (!screen.paused) {
        // stopSound waits for this block, so it closes a piece that play starts here, and a
        // request that it drops is not played.
        synchronized (this) {
          if (pendingIndex != -1) {
            play(pendingIndex, pendingChannel, pendingVolume, pendingLoops);
            // Cleared after play; schedule waits for this block, so no new request is lost here.
            pendingIndex = -1;
          }
        }
      }
      Thread.yield();
    }
  }

  public int getCurrentPieceCount() {
    if (currentIndex == -1)
      return 0;
    // Each sound has a two-byte little-endian offset into soundTable; the entry there holds the
    // piece count followed by piece indexes.
    int offset = (soundTable[currentIndex << 1] & 0xFF) + (soundTable[(currentIndex << 1) + 1] << 8);
    return soundTable[offset];
  }

  public boolean loadNextPiece() {
    if (currentIndex == -1)
      return true;
    int offset = (soundTable[currentIndex << 1] & 0xFF) + (soundTable[(currentIndex << 1) + 1] << 8);
    // playCursor picks the next piece of the current sound; it is only reset by release(true).
    byte pieceIndex = soundTable[offset + 1 + playCursor];
    try {
      InputStream stream = getClass().getResourceAsStream("S0");
      // offsets holds an offset and size pair per piece, so piece 3 uses offsets[6] and
      // offsets[7].
      stream.skip(offsets[pieceIndex << 1]);
      readPiece(pieceIndex, stream, offsets[1 + (pieceIndex << 1)]);
      stream.close();
      playCursor++;
    } catch (Exception e) {
    }
    // Returns true once every piece of the current sound has been read.
    return playCursor == getCurrentPieceCount();
  }

  public void loadSound(int soundIndex) {
    if (currentIndex == soundIndex)
      return;
    if (soundIndex >= soundCount)
      return;
    if (currentIndex != -1) {
      // Passing false clears currentIndex, so the new sound starts from an empty state.
      release(false);
    }
    int offset = (soundTable[soundIndex << 1] & 0xFF) + (soundTable[(soundIndex << 1) + 1] << 8);
    try {
      // Pieces already loaded are skipped by readPiece, so shared pieces are read once.
      int pieceCount = soundTable[offset++];
      while (pieceCount > 0) {
        byte pieceIndex = soundTable[offset++];
        InputStream stream = getClass().getResourceAsStream("S0");
        stream.skip(offsets[pieceIndex << 1]);
        readPiece(pieceIndex, stream, offsets[1 + (pieceIndex << 1)]);
        stream.close();
        pieceCount--;
      }
    } catch (Exception e) {
    }
    currentIndex = (byte) soundIndex;
  }

  public void release(boolean resetPlayback) {
    if (currentIndex == -1)
      return;
    setVolume(0, 0);
    setVolume(1, 0);
    resetState(0);
    resetState(1);
    int offset = (soundTable[currentIndex << 1] & 0xFF) + (soundTable[(currentIndex << 1) + 1] << 8);
    int pieceCount = soundTable[offset++];
    while (pieceCount != 0) {
      releasePlayer(soundTable[offset++]);
      pieceCount--;
    }
    // With true, the sound stays loaded but its pieces are dropped and the cursor rewinds.
    if (!resetPlayback) {
      currentIndex = -1;
    } else {
      playCursor = 0;
    }
  }

  public void allocatePlayers(int channelCount, int playerCount) {
    if (playerCount <= 0)
      return;
    players = new Player[playerCount];
    streams = new ByteArrayInputStream[playerCount];
    this.playerCount = playerCount;
    activeIndex = -1;
    for (int i = 0; i < playerCount; i++) {
      streams[i] = null;
      players[i] = null;
    }
  }

  public void readPiece(int index, InputStream stream, int size) throws Exception {
    // A piece is decoded into a player only once until releasePlayer clears it.
    if (streams[index] == null) {
      byte[] pieceData = new byte[size];
      new DataInputStream(stream).readFully(pieceData);
      streams[index] = new ByteArrayInputStream(pieceData);
      players[index] = Manager.createPlayer(streams[index], mimeTypes[mimeTypeIndexes[index]].toString());
    }
  }

  // Waits for the sound thread's check and play, so that their clearing does not drop this request.
  public synchronized void schedule(int index, int channel, int volume, int loops) {
    pendingIndex = index;
    pendingChannel = channel;
    pendingVolume = volume;
    pendingLoops = loops;
  }

  // Loads the sound and leaves its first piece to the sound thread; a volume of 0 plays nothing.
  public void playSound(int soundIndex, int channel, int volume, int loops) {
    loadSound(soundIndex);
    schedule(soundIndex, channel, volume, loops);
  }

  // Closes the playing piece, which cannot be started again, and drops the sound; the next
  // playSound reads it anew.
  public synchronized void stopSound(int index) {
    if (activeIndex != -1) {
      players[activeIndex].close();
    }
    release(false);
  }

  public void play(int pieceIndex, int channel, int volume, int loops) {
    if (players == null)
      return;
    if (volume == 0)
      return;
    if (pieceIndex >= playerCount)
      return;
    if (streams[pieceIndex] == null)
      return;
    try {
      // Switching pieces closes the previous player, which cannot be restarted afterwards, and
      // releases it, so that the next load of its sound reads it anew.
      if (pieceIndex != activeIndex) {
        if (activeIndex != -1) {
          players[activeIndex].stop();
          players[activeIndex].deallocate();
          players[activeIndex].close();
          releasePlayer(activeIndex);
        }
        players[pieceIndex].prefetch();
      } else {
        players[pieceIndex].stop();
      }
      // Wait for the PREFETCHED state
      while (players[pieceIndex].getState() != Player.PREFETCHED) {
        Thread.yield();
      }
      players[pieceIndex].setLoopCount(loops);
      players[pieceIndex].start();
      // Wait for the STARTED state; a clip that has already ended is back in PREFETCHED, or
      // closed where the player closes itself at its end.
      while (players[pieceIndex].getState() != Player.STARTED && players[pieceIndex].getState() != Player.PREFETCHED
          && players[pieceIndex].getState() != Player.CLOSED) {
        Thread.yield();
      }
      activeIndex = pieceIndex;
      // The volume is scaled by 99, so a value of 1 gives level 99 out of 100.
      setVolume(channel, volume * 99);
    } catch (Exception e) {
      // Any failure leaves no active player, so setVolume does nothing until the next play.
      activeIndex = -1;
    }
    soundStarted = 1;
  }

  public void setVolume(int channel, int volume) {
    if (activeIndex == -1)
      return;
    if (players[activeIndex] == null)
      return;
    // Volume is applied only to a player in the STARTED state.
    if (players[activeIndex].getState() != Player.STARTED)
      return;
    try {
      VolumeControl control = (VolumeControl) players[activeIndex].getControl("VolumeControl");
      if (volume == 0) {
        control.setMute(true);
      } else {
        control.setMute(false);
      }
      control.setLevel(volume);
    } catch (Exception e) {
    }
  }

  public void releasePlayer(int index) {
    if (streams[index] != null) {
      streams[index] = null;
    }
    if (players[index] != null) {
      players[index].close();
      players[index] = null;
    }
  }

  public void resetState(int channel) {
    pendingIndex = -1;
    activeIndex = -1;
  }

  public void reset() {
    resetState(0);
  }
}
