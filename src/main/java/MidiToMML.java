/*
 * Converts a Standard MIDI File into MML text. main passes the input path to analyzeTrack(File),
 * which builds a row of sixteen per-channel NoteSet objects for every track. main prints each
 * non-empty set for debugging, then writes it to the output path: a Track header for each track,
 * and for each non-empty channel a Channel header followed by its toMML text. analyzeTrack(File,
 * int) pairs note-on and note-off messages through a per-channel, per-key table of start ticks. It
 * hands each finished note to the NoteSet of its channel.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/********************************************************************************
 * class description. 
 * <ol>
 *   <li>概要説明: 
 *     　　・入力された ".mid" ファイルから音符情報を抽出する。
 *           <br>・抽出された情報を NoteSet のインスタンス(トラックと記録されているチャンネルごとに1つ)に格納する。
 *         
 *           <br>・analyzeTrack(File file, int track) が呼び出されると、入力されたmidi(*.mid)ファイルから
 *                   指定された track にある ShortMessage から音符情報を抽出・解析する。
 *           <br>・analyzeTrack(File file) が呼び出しされた場合は、全てのトラックを同様に解析する。
 *         
 *   	 <li> 解析後の結果はNoteSet、あるいはNote クラスに格納する。NoteSet のtoMML()メソッドでMMLに変換し、
 *                   outputData()メソッドを用いることで情報を出力することができる。
 *   </li>
 * </ol>
 *********************************************************************************/
public class MidiToMML {
	/**
	 * midiファイルからデータを取得し、MMLをファイルに出力する[analyzeTrack(File file)を呼び出して実際の作業を行う]
	 * 
	 * @param args : 入力ファイル名と出力ファイル名
	 */
	public static void main(String[] args) {
		// Exactly two arguments are accepted, the input MIDI path and then the output path; any
		// other count only prints usage.
		if (args.length == 2) {
			try {
				// input
				NoteSet[][] noteSets = analyzeTrack(new File(args[0]));

				// for DEBUG
				for (int i = 0; i < noteSets.length; i++) {
					// Track and channel numbers are printed 1-based, while the array indices are
					// 0-based.
					System.out.println("Track: " + Integer.toString(i + 1));
					for (int j = 0; j < noteSets[i].length; j++) {
						if (noteSets[i][j].isEmpty() == false) {
							System.out.println("Channel: " + Integer.toString(j + 1));
							noteSets[i][j].outputData();
						}
					}
				}

				// output
				BufferedWriter writer = null;
				// This inner try handles write failures itself, so a missing or unwritable output
				// path reaches the IOException branch below, not the outer FileNotFoundException
				// branch.
				try {
					writer = new BufferedWriter(new FileWriter(new File(args[1])));
					for (int i = 0; i < noteSets.length; i++) {
						writer.write("Track: " + Integer.toString(i + 1));
						writer.newLine();
						writer.flush();
						for (int j = 0; j < noteSets[i].length; j++) {
								if (noteSets[i][j].isEmpty() == false) {
									writer.write("Channel: " + Integer.toString(j + 1));
									writer.newLine();
									// toMML sets new stop ticks on the stored Note objects when it
									// closes short gaps, so the debug listing above shows them
									// before that adjustment.
									writer.write(noteSets[i][j].toMML());
									writer.newLine();
									writer.newLine();
									writer.flush();
								}
						}
						writer.newLine();
						writer.flush();
					}
					System.out.println(args[1] + "に出力しました。");
				} catch (IOException e) {
					System.out.println("ファイルの出力に失敗しました。");
					e.printStackTrace();
				} finally {
					// Closing is attempted whenever the writer was opened; errors while closing
					// are ignored.
					try {
						if (writer != null) {
							writer.flush();
							writer.close();
						}
					} catch (Exception e) {
					}
				}

			} catch (FileNotFoundException e) {
				// Reached when reading the input throws FileNotFoundException; other failures,
				// such as data the MIDI system cannot parse, go to the generic branch below.
				System.out.println("ファイルが見つかりません。");
				System.out.println("使用方法: java MidiToMML [入力ファイル名(.mid)] [出力ファイル名]");
				e.printStackTrace();
			} catch (Exception e) {
				System.out.println("何らかのエラーが発生しました。");
				e.printStackTrace();
			}
			
		} else {
			System.out.println("引数が不正です。");
			System.out.println("使用方法: java MidiToMML [入力ファイル名(.mid)] [出力ファイル名]");
			System.out.println("ファイル名は拡張子まで入力してください。");
		}
	}
	
	/**
	 * Opens the file once to count tracks, then calls the per-track overload for each index, which
	 * reads the file again; the result is indexed [track][channel] with 16 channels per row.
	 */
	public static NoteSet[][] analyzeTrack(File midiFile) throws Exception {
		int trackCount = MidiSystem.getSequence(midiFile).getTracks().length;
		NoteSet[][] noteSets = new NoteSet[trackCount][];
		for (int track = 0; track < trackCount; track++) {
			noteSets[track] = analyzeTrack(midiFile, track);
		}
		return noteSets;
	}
	
	/**
	 * Returns sixteen NoteSets indexed by MIDI channel 0 to 15, each built with the sequence's
	 * ticks-per-quarter resolution; targetTrack must be a valid track index or the array access
	 * throws.
	 */
	public static NoteSet[] analyzeTrack(File midiFile, int targetTrack) throws Exception {
		try {
			// 入力ファイルの情報を得る
			MidiSystem.getMidiFileFormat(midiFile);
			Sequence sequence = MidiSystem.getSequence(midiFile);
			Track[] tracks = sequence.getTracks();
			
			// 変数の準備：Noteインスタンス(音符データ)をチャンネルごとの NoteSet に格納する
			NoteSet[] noteSets = new NoteSet[16];
			int resolution = sequence.getResolution();
			for (int i = 0; i < 16; i++) {
				// チャンネルごとに1つ
				noteSets[i] = new NoteSet(resolution);
			}
			// Start tick of the note sounding on each channel and key; -1 is read as no pending
			// note, and a note-off with no recorded start produces a note that starts at tick 0.
			long[][] startTick = new long[16][128];
			for (int i = 0; i < 16; i++) {
				for (int j = 0; j < 128; j++) {
					startTick[i][j] = -1;
				}
			}
			
			System.out.println("TrackNumber:\t" + Integer.toString(targetTrack + 1));
			// 音符情報を抽出(し、分析する)
			// トラックからMIDI eventを取り出す
			for (int i = 0; i < tracks[targetTrack].size(); i++) {
				// MIDI event を取り出す
				MidiEvent event = tracks[targetTrack].get(i);
				// MIDI event から MIDI message を取り出す
				MidiMessage message = event.getMessage();

				if (message instanceof ShortMessage) {
					ShortMessage shortMessage = (ShortMessage) message;
					// For note messages data1 is the key number and data2 the velocity; for
					// control changes data1 is the controller number, tested below.
					int noteNumber = shortMessage.getData1();
					int velocity = shortMessage.getData2();
					long tick = event.getTick();
					// チャンネル番号を取得(格納)
					int channel = shortMessage.getChannel();
					
					// メッセージの種別
					switch (shortMessage.getCommand()) {
					// A note-on with velocity 0 is treated as a note-off by MIDI convention, so it
					// closes the note the same way as NOTE_OFF.
					case ShortMessage.NOTE_ON:
						// note on event
						if (velocity == 0) {
							// when velocity = 0, it is note off.
							noteSets[channel].add(noteNumber, Math.max(startTick[channel][noteNumber], 0), tick);
							// Resetting to -1 marks the key as free for the next note-on.
							startTick[channel][noteNumber] = -1;
						} else {
							// begin note
							startTick[channel][noteNumber] = tick;
						}
						break;
					case ShortMessage.NOTE_OFF:
						// note off event
						noteSets[channel].add(noteNumber, Math.max(startTick[channel][noteNumber], 0), tick);
						startTick[channel][noteNumber] = -1;
						break;
					// All Sound Off (BnH 78H 0)
					// All Notes Off (BnH 7BH 0)
					case ShortMessage.CONTROL_CHANGE:
						// Controllers 120 (All Sound Off) and 123 (All Notes Off) close every
						// pending note on all 16 channels at this tick; each note is added to the
						// NoteSet of the channel it began on, and keys whose start is
						// -1 are passed over.
						if (noteNumber == 120 || noteNumber == 123) {
							for (int j = 0; j < 16; j++) {
								for (int k = 0; k < 128; k++) {
									if (startTick[j][k] >= 0) {
										noteSets[j].add(k, startTick[j][k], tick);
										startTick[j][k] = -1;
									}
								}
							}
						}
					// CONTROL_CHANGE falls through to this empty default, which has no effect.
					default:
					}

				} else if (!(message instanceof MetaMessage)) {
					// Reached for messages that are neither short nor meta, such as system
					// exclusive messages; they are only reported.
					System.out.println("Message is unknown.");
				}
			}

			return noteSets;
		} catch (Exception e) {
			throw e;
		}
	}
}
