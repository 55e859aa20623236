import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** Test helpers: writes a type 1 MIDI file at resolution 480 and captures standard output. */
class TestMidi {

  static final int ON = ShortMessage.NOTE_ON, OFF = ShortMessage.NOTE_OFF, CC = ShortMessage.CONTROL_CHANGE;

  /** Each track is a list of events {tick, command, channel, data1, data2}. */
  static File write(File dir, int[][]... tracks) throws Exception {
    Sequence seq = new Sequence(Sequence.PPQ, 480);
    for (int[][] events : tracks) {
      Track track = seq.createTrack();
      for (int[] e : events) {
        track.add(new MidiEvent(new ShortMessage(e[1], e[2], e[3], e[4]), e[0]));
      }
    }
    File file = new File(dir, "in.mid");
    MidiSystem.write(seq, 1, file);
    return file;
  }

  /** C, E, G of a quarter, a quarter and a half on channel 1: "O5L4CEG2". */
  static final int[][] MELODY = {
    {0, ON, 0, 60, 100}, {480, OFF, 0, 60, 0},
    {480, ON, 0, 64, 100}, {960, OFF, 0, 64, 0},
    {960, ON, 0, 67, 100}, {1920, OFF, 0, 67, 0}};

  interface Run { void run() throws Exception; }

  static String stdout(Run run) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try {
      run.run();
    } finally {
      System.setOut(old);
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
