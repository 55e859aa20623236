/*
 * Command-line converter: it reads a MIDI file, splits every track into sixteen per-channel
 * NoteSet objects, prints them, and writes their MML text to a second file. main calls
 * analyzeTrack(File), which calls analyzeTrack(File, int) once per track. That method pairs
 * note-on and note-off events through a 16×128 table of start ticks. It passes each finished
 * note's pitch, start tick and end tick to its channel's NoteSet.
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

/**
 * MIDIをMML（Music Macro Language）に変換するプログラム
 *<---------Usage------------------------>
 *java Midi2MML [MIDIファイルパス] [出力ファイルパス]
 *<-------------------------------------->
 *
 * 
 * ＜音の長さ＞
 * 
 *  ( A ) 全音符  1 t = 1920 tick
 *  ( B ) 2分音符 2 t =  960 tick
 *  ( C ) 4分音符 4 t =  480 tick
 *  ( D ) 8分音符 8 t =  240 tick
 * 
 *<-----Example--------------------------->
 * C8C8 G8G8 A8A8 G4R4 F8F8 E8E8 D8D8 C4R4
 *<---------------------------------------->
 * 
 *****************************************************/
public class Midi2MML{  
  // メインメソッド
  public static void main(String[] args) {

    // Exactly two arguments, input then output path, are required; any other count only prints
    // usage.
    if(args.length == 2){
      try {
        // notes[track][channel]: one row per track, each holding 16 NoteSets indexed by MIDI
        // channel 0–15.
        NoteSet[][] notes = analyzeTrack(new File(args[0]));
        for(int i = 0  ; i < notes.length ; ++i){
          System.out.println("Track: " + (i + 1));
          for(int j = 0 ; j < notes[i].length ; ++j){
            // Channels whose NoteSet reports empty are skipped both here and in the file, so only
            // sounding channels appear.
            if(!notes[i][j].isEmpty()){
              System.out.println("Channel: " + (j + 1));
              notes[i][j].outputData();
            }
          }
        }

        // ファイル出力
        BufferedWriter out = null;
        try{
          // Layout per track: a "Track: n" line, then for each non-empty channel a "Channel: n"
          // line, the MML text and a blank line, and finally one more blank line.
          out=new BufferedWriter(new FileWriter(new File(args[1])));
          for(int i = 0  ; i < notes.length ; ++i){
            out.write("Track: " + (i + 1));
            out.newLine();
            out.flush();
            for(int j = 0 ; j < notes[i].length ; ++j){
              if(!notes[i][j].isEmpty()){
                out.write("Channel: " + (j + 1));
                out.newLine();
                out.write(notes[i][j].toMML());
                out.newLine();
                out.newLine();
                out.flush();
              }
            }
            out.newLine();
            out.flush();
          }
          System.out.println(args[1] + "に出力しました。");
        }catch(IOException ioe){
          System.out.println("ファイルの出力に失敗しました。");
          ioe.printStackTrace();
        }finally{
          // The writer is closed in finally so the file handle is released even after a write
          // error; errors from close itself are discarded.
          try{
            if(out != null){
              out.flush();
              out.close();
            }
          }catch(Exception e){}
        }
    
      } catch (FileNotFoundException e){
        // A missing input file ends here before any output file is created.
        System.out.println("ファイルが見つかりません。");
        System.out.println("使用方法: java MidiToMML [入力ファイル名(.mid)] [出力ファイル名]");
        e.printStackTrace();
      }catch (Exception e) {
        System.out.println("何らかのエラーが発生しました。");
        e.printStackTrace();
      }
    }else{
      System.out.println("引数が不正です。");
      System.out.println("使用方法: java MidiToMML [入力ファイル名(.mid)] [出力ファイル名]");
      System.out.println("ファイル名は拡張子まで入力してください。");
    }

  }

  
  /**
   * Each per-track call below reopens and reparses the whole file, so a file with N tracks is read
   * N + 1 times.
   */
  public static NoteSet[][] analyzeTrack(File file)throws Exception{
    NoteSet[][] tmp = null;
    Sequence seq = MidiSystem.getSequence(file);
    Track[] tracks = seq.getTracks();
    tmp = new NoteSet[tracks.length][];
    for(int i = 0 ; i < tracks.length ; ++i){
      tmp[i] = analyzeTrack(file,i);
    }
    return tmp;
  }


  /**
   * MIDIファイルの指定したトラック情報の解析を実行する。
   *  <p>
   * @param file 入力するMIDIファイル
   * @param trackNum 解析するトラック番号(0からのインデックス値)
   **/
  public static NoteSet[] analyzeTrack(File file, int trackNum)throws Exception{

    try {
      // MIDIファイル形式を確認する
      MidiSystem.getMidiFileFormat(file);
      Sequence seq = MidiSystem.getSequence(file);

      // MIDIメッセージを格納する配列
      Track[] tracks = seq.getTracks();

      // 出力用メロディデータ
      NoteSet[] notes = new NoteSet[16];

      // Every channel's NoteSet gets the sequence's ticks-per-quarter value, so lengths are
      // computed in the file's own tick unit.
      int resolution = seq.getResolution();
      for(int i = 0 ; i < 16 ; i++){
        notes[i] = new NoteSet(resolution);      
      }

      // 発音開始時間格納配列 (16チャンネルを想定)
      long[][] on = new long[16][128];

      // 配列内データの初期化 (-1 は発音中でないことを表す)
      for(int i = 0 ; i < 16 ; i++){
        for(int j = 0 ; j < 128 ; j++){
          on[i][j] = -1;
        }
      }


      System.out.println("TrackNumber:\t" + (trackNum + 1));

      // 解析開始
      for(int n = 0 ; n < tracks[trackNum].size() ; n++){
        MidiEvent event = tracks[trackNum].get(n);

        // イベント（MidiEvent）からメッセージクラスを取得する
        MidiMessage message = event.getMessage();

        // メッセージの種類で処理を分ける
        if(message instanceof ShortMessage) {
          ShortMessage sm = (ShortMessage)message;

          // For note messages data1 is the key number and data2 the velocity; for control change
          // data1 is the controller number, which the CONTROL_CHANGE case reads through noteVal.
          int noteVal = sm.getData1();         // 音高
          int vel     = sm.getData2();         // 音の強さ
          long tick   = event.getTick();       // 時刻
          int chn     = sm.getChannel();       // チャンネル
        switch(sm.getCommand()){
        case (ShortMessage.NOTE_ON):  
          // A note-on with velocity 0 ends the note. For example, a start stored at 480 and this
          // event at 720 pass (key, 480, 720) to the NoteSet.
          if(vel == 0){
            notes[chn].add(noteVal,Math.max(on[chn][noteVal], 0),tick);
            on[chn][noteVal] = -1;
          }else if(vel > 0){
            // A second note-on for a key still sounding overwrites the earlier start tick, so the
            // first start is lost.
            on[chn][noteVal] = tick;
          }
          break;
        case (ShortMessage.NOTE_OFF):  
          // A note-off ends the note whatever its release velocity. A note-off with no matching
          // note-on passes start tick 0.
          notes[chn].add(noteVal,Math.max(on[chn][noteVal], 0),tick);
          on[chn][noteVal] = -1; // 音の発音時間をリセット
          break;
        case (ShortMessage.CONTROL_CHANGE):
          // Controllers 120 and 123 close every pending note on all 16 channels at this tick. Each
          // closed note goes to the NoteSet of the channel the note began on.
          if(noteVal == 120 || noteVal == 123){  // 120:All Sound Off, 123:All Notes Off
            for(int i = 0 ; i < 16 ; i++){ // チャンネル
              for(int j = 0 ; j < 128 ; j++){ // 音域
                if(on[i][j] >= 0){
                  notes[i].add(j,on[i][j],tick);
                  on[i][j] = -1;
                }
              }
            }
          }
          break;
        }
        }else if(message instanceof MetaMessage){
          // メタメッセージは無視する
        } else{
          // Short and meta messages are handled above; anything else, such as system-exclusive
          // data, only prints this line.
          System.out.println("Message is unknown.");
        }
      }

      return notes;

    } catch(Exception e){
      throw e;
    }

  }

}
