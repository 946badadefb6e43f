// A small replacement for the Processing sound library's SoundFile, which no registry serves.
// It has only what AbilityTimer calls: load a file from the sketch's data and play it once.
// MP3 is decoded by mp3spi through Java Sound.
package processing.sound;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import processing.core.PApplet;

public class SoundFile {
  String path;
  byte[] data;

  public SoundFile(PApplet parent, String _path) {
    path = _path;
    try (InputStream in = parent.createInput(path)) {
      data = in.readAllBytes();
    }
    catch (Exception e) {
      System.err.println("SoundFile: could not load " + path);
    }
  }

  // plays the whole file on a thread of its own, so the sketch goes on drawing
  public void play() {
    new Thread(() -> {
      try (AudioInputStream mp3 = AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(data)))) {
        AudioFormat mf = mp3.getFormat();
        AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, mf.getSampleRate(), 16,
            mf.getChannels(), mf.getChannels() * 2, mf.getSampleRate(), false);
        AudioInputStream in = AudioSystem.getAudioInputStream(pcm, mp3);
        SourceDataLine line = AudioSystem.getSourceDataLine(pcm);
        line.open(pcm);
        line.start();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
          line.write(buf, 0, n);
        }
        line.drain();
        line.close();
      }
      catch (Exception e) {
        System.err.println("SoundFile: cannot play " + path + ": " + e);
      }
    }).start();
  }
}
