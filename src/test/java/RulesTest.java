/*
 * Pins down the MML the converters build from note lengths at resolution 480, where a quarter is
 * 480 ticks and a whole note is 1920. Note renders single notes and rests, NoteSet joins timed
 * notes into one line, and the three programs' track readers are checked against the same file.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the programs rest on: note lengths, a track's MML, and reading a track. */
public class RulesTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static String note(int noteNo, long length) {
    return new Note(noteNo, 0, length).getMML(480);
  }

  @Test
  public void noteLengthsTiesDotsTupletsAndRests() {
    // 1200 ticks is a half (960) plus an eighth (240), so a tie is needed. 720 is a dotted
    // quarter. 160 is 1920/12 and 96 is 1920/20, so they map to tuplet lengths 12 and 20.
    assertEquals("C2&C8", note(60, 1200));
    assertEquals("C4.", note(60, 720));
    assertEquals("C12", note(60, 160));
    assertEquals("C20", note(60, 96));
    // Rests are split rather than dotted: 720 becomes R4 followed by R8.
    assertEquals("R4R8", Note.getRestMML(480, 720));
    assertEquals("R12", Note.getRestMML(480, 160));
  }

  @Test
  public void sixtyFourthNotesAndRestsAreKept() {
    assertEquals("C64", note(60, 30));
    assertEquals("C4&C64", note(60, 510));
    assertEquals("R64", Note.getRestMML(480, 30));
  }

  @Test
  public void notesOutsideTheRangeMoveByOctaves() {
    assertEquals(5, new Note(60, 0, 480).getOctave());
    assertEquals("F", note(5, 480).substring(0, 1));
    // Counting 12 numbers per octave from note 60 at octave 5, note 5 would fall below octave 1,
    // and note 120 would fall at octave 9. Each is expected to keep its name and move to octave 1
    // or 8.
    assertEquals(1, new Note(5, 0, 480).getOctave());
    assertEquals(8, new Note(120, 0, 480).getOctave());
  }

  private static String mml(int[]... notes) {
    NoteSet set = new NoteSet(480);
    for (int[] n : notes) {
      // Each triple is {note, start tick, end tick}.
      set.add(n[0], n[1], n[2]);
    }
    return set.toMML();
  }

  @Test
  public void trackMmlChordsOctavesDefaultLengthAndLeadingRest() {
    // Notes sharing a start form a braced chord.
    assertEquals("O5L4{CEG}", mml(new int[] {60, 0, 480}, new int[] {64, 0, 480}, new int[] {67, 0, 480}));
    // A one-octave step becomes > or <, but the jump from 60 down to 36 is written as an absolute
    // O3.
    assertEquals("O5L4C>C<CO3C", mml(new int[] {60, 0, 480}, new int[] {72, 480, 960}, new int[] {60, 960, 1440}, new int[] {36, 1440, 1920}));
    // Two eighths and one quarter give a default of L8, so only the quarter carries its length.
    assertEquals("O5L8CEG4", mml(new int[] {60, 0, 240}, new int[] {64, 240, 480}, new int[] {67, 480, 960}));
    // A first note starting at 480 is preceded by a quarter rest.
    assertEquals("O5L4R4C", mml(new int[] {60, 480, 960}));
    assertEquals("O5L1CDE16", mml(new int[] {60, 0, 1920}, new int[] {62, 1920, 3840}, new int[] {64, 3840, 3960}));
  }

  /**
   * Lets the three programs' static analyzeTrack methods run through the same checks as method
   * references.
   */
  interface Reader { NoteSet[][] analyzeTrack(File file) throws Exception; }

  @Test
  public void trackReadingEndsNotesOnVelocityZeroAndAllNotesOff() throws Exception {
    // Channel 0 is ended by a velocity-0 note-on at 960. The single all-notes-off controller (123)
    // on channel 1 at 960 is expected to end the notes on channels 1, 2 and 3 alike, giving
    // quarters from 480 and a half from 0.
    File in = TestMidi.write(dir.getRoot(), new int[][] {
      {480, TestMidi.ON, 0, 60, 100}, {960, TestMidi.ON, 0, 60, 0},
      {480, TestMidi.ON, 1, 64, 100}, {480, TestMidi.ON, 2, 67, 100}, {0, TestMidi.ON, 3, 72, 100},
      {960, TestMidi.CC, 1, 123, 0}});
    for (Reader reader : new Reader[] {Midi2MML::analyzeTrack, MidiToMML::analyzeTrack, Midi2MabiML::analyzeTrack}) {
      NoteSet[] channels = reader.analyzeTrack(in)[0];
      assertEquals("O5L4R4C", channels[0].toMML());
      assertEquals("O5L4R4E", channels[1].toMML());
      assertEquals("O5L4R4G", channels[2].toMML());
      assertEquals("O6L2C", channels[3].toMML());
    }
  }
}
