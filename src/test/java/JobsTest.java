/*
 * Runs each converter on a small MIDI file written by TestMidi into a temporary folder and
 * compares what it writes or prints with fixed text. The command-line programs take input and
 * output paths through main, while the window program's converter is reached by reflection.
 * Console output is captured through TestMidi.stdout, which swaps System.out for the duration of
 * one call.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test a program, run the way the README starts it, then the programs' error paths. */
public class JobsTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Expected converter output for MELODY: a track and channel header (channel 0 in the file shows
   * as 1), the MML line and two blank lines. Note 60 gives O5, and at resolution 480 the quarters
   * set L4, so only the half-note G carries its length: "O5L4CEG2".
   */
  private static final List<String> MML_FILE = Arrays.asList("Track: 1", "Channel: 1", "O5L4CEG2", "", "");

  private List<String> lines(File file) throws Exception {
    return Files.readAllLines(file.toPath(), Charset.defaultCharset());
  }

  @Test
  public void midi2MmlWritesEachTrackAndChannel() throws Exception {
    File in = TestMidi.write(dir.getRoot(), TestMidi.MELODY);
    File out = new File(dir.getRoot(), "out.txt");
    Midi2MML.main(new String[] {in.getPath(), out.getPath()});
    assertEquals(MML_FILE, lines(out));
  }

  @Test
  public void midiToMmlWritesEachTrackAndChannel() throws Exception {
    File in = TestMidi.write(dir.getRoot(), TestMidi.MELODY);
    File out = new File(dir.getRoot(), "out.txt");
    MidiToMML.main(new String[] {in.getPath(), out.getPath()});
    assertEquals(MML_FILE, lines(out));
  }

  private static void windowConvert(String input, String output) throws Exception {
    // toMML is static, so it is invoked with a null receiver; setAccessible lets the test call it
    // even if it is not public.
    Method toMML = Midi2MabiML.class.getDeclaredMethod("toMML", String.class, String.class);
    toMML.setAccessible(true);
    try {
      toMML.invoke(null, input, output);
    } catch (InvocationTargetException e) {
      // Rethrows the method's own exception in place of the reflection wrapper, so
      // windowConvertReportsMissingInput can expect FileNotFoundException directly.
      throw (Exception) e.getCause();
    }
  }

  @Test
  public void windowConvertWritesHeaderAndMml() throws Exception {
    File in = TestMidi.write(dir.getRoot(), TestMidi.MELODY);
    File out = new File(dir.getRoot(), "out.txt");
    windowConvert(in.getPath(), out.getPath());
    List<String> lines = lines(out);
    // the header is written in the platform charset, whatever it can hold of it
    Charset cs = Charset.defaultCharset();
    // Both the expected header and the file are read through the default charset, so the
    // comparison holds even where the charset cannot represent these characters.
    assertEquals(new String("★注意★".getBytes(cs), cs), lines.get(0));
    assertTrue(lines.get(1).startsWith(new String("このツールは現在開発中です。".getBytes(cs), cs)));
    // After the two header lines, the window converter must write the same text as the
    // command-line tools.
    assertEquals(MML_FILE, lines.subList(2, lines.size()));
  }

  @Test
  public void openFilterTakesFoldersAndMidiFilesOnly() throws Exception {
    MidiFileFilter filter = new MidiFileFilter();
    // A folder is accepted whatever its name, even one ending in .txt.
    assertTrue(filter.accept(dir.newFolder("songs.txt")));
    assertTrue(filter.accept(dir.newFile("a.MID")));
    assertTrue(filter.accept(dir.newFile("b.rmi")));
    assertFalse(filter.accept(dir.newFile("c.txt")));
    // Extensions match without regard to case, and a bare ".mid" name or "mid" with no dot is
    // rejected.
    assertFalse(filter.accept(dir.newFile(".mid")));
    assertFalse(filter.accept(dir.newFile("mid")));
  }

  @Test
  public void midiReadTestPrintsFiguresAndThirdTrack() throws Exception {
    int[][] none = {};
    // The first two tracks are empty, so the count of 3 and the printed events show that the third
    // track is read. TickLength 1920 is the final note-off's tick, and command 90 and 80 are the
    // note-on and note-off status values printed in hex.
    File in = TestMidi.write(dir.getRoot(), none, none, TestMidi.MELODY);
    String out = TestMidi.stdout(() -> MidiReadTest.main(new String[] {in.getPath()}));
    assertTrue(out, out.contains("Resolution]\t480\nType:\t1\n"));
    assertTrue(out, out.contains("TickLength:\t1920\nTrackNumber:\t3\n"));
    assertTrue(out, out.contains("Type: Short\tChannel: 0\tCommand: 90\tData1: 60\tData2: 100\n"));
    assertTrue(out, out.contains("Type: Short\tChannel: 0\tCommand: 80\tData1: 67\tData2: 0\n"));
  }

  @Test
  public void testPrintsItsPath() throws Exception {
    assertEquals("D:work\\example.dir\\test.txt\n", TestMidi.stdout(() -> test.main(new String[0])));
  }

  @Test
  public void commandLinesReportWrongArgumentsAndMissingInput() throws Exception {
    File missing = new File(dir.getRoot(), "missing.mid");
    File out = new File(dir.getRoot(), "out.txt");
    // Each row runs one program twice: once with a single argument, expecting the usage message,
    // and once with a missing input file, expecting the not-found message. No output file may be
    // created either way.
    for (TestMidi.Run[] calls : new TestMidi.Run[][] {
        {() -> Midi2MML.main(new String[] {"a.mid"}), () -> Midi2MML.main(new String[] {missing.getPath(), out.getPath()})},
        {() -> MidiToMML.main(new String[] {"a.mid"}), () -> MidiToMML.main(new String[] {missing.getPath(), out.getPath()})}}) {
      assertTrue(TestMidi.stdout(calls[0]).startsWith("引数が不正です。\n使用方法: "));
      assertTrue(TestMidi.stdout(calls[1]).startsWith("ファイルが見つかりません。\n"));
      assertFalse(out.exists());
    }
  }

  @Test(expected = FileNotFoundException.class)
  public void windowConvertReportsMissingInput() throws Exception {
    windowConvert(new File(dir.getRoot(), "missing.mid").getPath(), new File(dir.getRoot(), "out.txt").getPath());
  }
}
