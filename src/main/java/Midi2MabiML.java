/*
 * Swing front end for the same MIDI-to-MML conversion. The "Open" button fills the input path from
 * a file chooser filtered to MIDI files and proposes an output path with a .txt extension. The
 * "Convert" button passes both text fields to toMML. toMML reads every track with its own copy of
 * the Midi2MML parsing code, prints the result, and writes a notice header followed by the
 * per-track, per-channel MML text. Each exception type raised during conversion is turned into an
 * error dialog; a success dialog appears only when toMML returns normally.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * MIDIをMML（Music Macro Language）風表記に変換するプログラム(仮)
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
 **/
public class Midi2MabiML extends JFrame implements ActionListener{

  // 変数宣言
  private static JFrame frame;
  private JFileChooser chooser = new JFileChooser();
  private JTextField loadFrom;
  private JTextField saveTo;
  /**
   * actionPerformed compares command strings with ==, so the strings it tests must be these same
   * constants that were passed to setActionCommand.
   */
  private static final String AC_OPEN = "Open"; // 開くボタン
  private static final String AC_CONVERT = "Convert"; // 変換ボタン


  // メインメソッド

  public static void main(String[] args) {
    // Kept in a static field so the dialogs shown from actionPerformed have a parent window.
    frame = new Midi2MabiML();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

   frame.pack();
    // setSize after pack replaces the packed size with a fixed 200×150 window.
    frame.setSize(200, 150);
    frame.setVisible(true);
  }

	
  //コンストラクタ
  Midi2MabiML(){

    super("MIDI2MabiML（仮）");

		// Limits the open dialog to directories and .mid or .rmi files.
		chooser.setFileFilter(new MidiFileFilter()); // フィルターリストにMIDIファイルを追加 

    // JLabel（入力、出力）
    JLabel Inlabel = new JLabel("入");
    JLabel Outlabel = new JLabel("出");

    // JButton（開く、変換）
    JButton btn1 = new JButton("開く");
    btn1.setActionCommand(AC_OPEN);
    btn1.addActionListener(this);

    JButton btn2 = new JButton("変換");
    btn2.setActionCommand(AC_CONVERT);
    btn2.addActionListener(this);

    // （入力ファイル名の）テキストフィールドの追加
    loadFrom = new JTextField();
    loadFrom.setSize(new Dimension(200, 15));
    loadFrom.setEditable(true);


    // （出力ファイル名の）テキストフィールドの追加
    saveTo = new JTextField();
    saveTo.setSize(new Dimension(200, 15));
    saveTo.setEditable(true);

    // 表示部の設定
    // inputp：入力パネル、outputp：出力パネル
    Box inputp = new Box(BoxLayout.X_AXIS);
    inputp.add(Inlabel);
    inputp.add(loadFrom);
    inputp.add(Box.createGlue());
    inputp.add(btn1);

    Box outputp = new Box(BoxLayout.X_AXIS);
    outputp.add(Outlabel);
    outputp.add(saveTo);
    outputp.add(Box.createGlue());

    // メイン表示コンテナの設定
    Container contentPane = this.getContentPane();
    // BoxLayout does not use the BorderLayout constraints passed below; the rows stack top to
    // bottom in the order they are added.
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
    contentPane.add(inputp, BorderLayout.NORTH);
    contentPane.add(outputp, BorderLayout.CENTER);
    contentPane.add(btn2, BorderLayout.SOUTH);

  }

  public void actionPerformed(ActionEvent e) {
    if(e.getActionCommand() == AC_OPEN){
      int returnVal = this.chooser.showOpenDialog(this);
      if(returnVal == JFileChooser.APPROVE_OPTION){
        String load = this.chooser.getSelectedFile().toString();

        loadFrom.setText(load);

        // 出力パスのデフォルト指定設定（ファイル名の末尾（ピリオド以下）を出力ファイルの拡張子("txt")に変えてsaveToにセット）
        saveTo.setText(load.replaceFirst("\\.[a-zA-Z]*\\z", "\\.txt"));
      }
    }else if(e.getActionCommand() == AC_CONVERT){
      try{ 
        // FileNotFoundException must stay caught before IOException, because it is a subclass and
        // would otherwise go to the output-file dialog.
        toMML(loadFrom.getText(), saveTo.getText());
      }catch(NullPointerException npe){
        JOptionPane.showMessageDialog(frame, "ファイル名が入っとらん！", "えら～", JOptionPane.ERROR_MESSAGE);
        return;
      }catch(FileNotFoundException fnf){
        JOptionPane.showMessageDialog(frame, "そんなファイルうちにいませんから！", "ERRooooooooooooR!", JOptionPane.ERROR_MESSAGE);
        return;
      }catch(IOException IOe){
        JOptionPane.showMessageDialog(frame, "出力ファイル名が不正じゃぁ！", "え、らぁ？", JOptionPane.ERROR_MESSAGE);
        return;
      }catch(Exception exp){
        JOptionPane.showMessageDialog(frame, "謎のエラーが起きたらしいぞ兄者。\n焦るな弟者よ、作者に連絡だ。", "Eらァ", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Reached only when toMML returned without throwing, since every catch above returns.
      JOptionPane.showMessageDialog(frame, saveTo.getText() + "に保存しました隊長！", "任務完了！（ミッションコンプリート）", JOptionPane.INFORMATION_MESSAGE);
    }
  }
  
  /** MIDIをMML風の形式に変換する関数
   * @param input MIDIファイルパス（入力）
   * @param output 変換後ファイルのパス（出力）
   **/
  private static void toMML(String input, String output)throws Exception{

    // The same console dump as Midi2MML.main, printed before the file is written.
    NoteSet[][] notes = analyzeTrack(new File(input));
    for(int i = 0  ; i < notes.length ; ++i){
      System.out.println("Track: " + (i + 1));
      for(int j = 0 ; j < notes[i].length ; ++j){
        if(!notes[i][j].isEmpty()){
          System.out.println("Channel: " + (j + 1));
          notes[i][j].outputData();
        }
      }
    }

    // ファイル出力
    BufferedWriter out = null;
    try{
      // FileWriter creates or truncates the output file; a path that cannot be opened throws the
      // IOException reported by the convert handler, not the input's FileNotFoundException.
      try{
        out=new BufferedWriter(new FileWriter(new File(output)));
      }catch(FileNotFoundException fnf){
        throw new IOException(fnf);
      }

      // 注意書き
      out.write("★注意★");out.newLine();
      // The two notice sentences have no newLine between them, so they form one line in the file.
      out.write("このツールは現在開発中です。また、アルゴリズムに不備があることが分かっています。");
      out.write("よって、完全な変換を保証するものではありません。その点を御理解の上御使用ください。");
      out.newLine();
      out.flush();

      // 楽譜データ出力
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
    }finally{
      try{
        // Flush and close run even after a failed write. A failure while closing is ignored.
        if(out != null){
          out.flush();
          out.close();
        }
      }catch(Exception e){}
    }


  }

  /** MIDIファイルの全トラックの読み込みを実行する関数
   * @param file: MIDIファイル
   */
  public static NoteSet[][] analyzeTrack(File file)throws Exception{
    NoteSet[][] tmp = null;
    Sequence seq = MidiSystem.getSequence(file);
    Track[] tracks = seq.getTracks();
    tmp = new NoteSet[tracks.length][];
    for(int i = 0 ; i < tracks.length ; ++i){
      // Each call reopens and reparses the whole file, so it is read once more per track.
      tmp[i] = Midi2MabiML.analyzeTrack(file,i);
    }
    return tmp;
  }


  /** MIDIファイルの指定したトラック情報の解析を実行する関数
   * @param file 入力するMIDIファイル
   * @param trackNum 解析するトラック番号(0からのインデックス値)
   */
  public static NoteSet[] analyzeTrack(File file, int trackNum)throws Exception{

    try {
      // MIDIファイル形式を確認する
      MidiSystem.getMidiFileFormat(file);
      Sequence seq = MidiSystem.getSequence(file);

      // MIDIメッセージを格納する配列
      Track[] tracks = seq.getTracks();

      // 出力用メロディデータ
      NoteSet[] notes = new NoteSet[16];

      // The sequence's ticks per quarter note is shared by all 16 channel NoteSets.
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

          int noteVal = sm.getData1();         // 音高
          int vel     = sm.getData2();         // 音の強さ
          long tick   = event.getTick();       // 時刻
          int chn     = sm.getChannel();       // チャンネル
        switch(sm.getCommand()){
        case (ShortMessage.NOTE_ON):  
          // Velocity-0 note-on closes the pending note, like a note-off; a positive velocity
          // records or overwrites the start tick.
          if(vel == 0){
            notes[chn].add(noteVal,Math.max(on[chn][noteVal], 0),tick);
            on[chn][noteVal] = -1;
          }else if(vel > 0){
            on[chn][noteVal] = tick;
          }
          break;
        case (ShortMessage.NOTE_OFF):  
          notes[chn].add(noteVal,Math.max(on[chn][noteVal], 0),tick);
          on[chn][noteVal] = -1; // 音の発音時間をリセット
          break;
        case (ShortMessage.CONTROL_CHANGE):
          // All pending notes on every channel are closed at this tick and added to the NoteSet
          // of the channel each note began on.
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
          // Meta messages are skipped silently; other types, such as system-exclusive, only print
          // this line.
          System.out.println("Message is unknown.");
        }
      }

      return notes;

    } catch(Exception e){
      throw e;
    }

  }

}
