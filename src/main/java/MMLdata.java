/*
 * Collects a melody as one text line and can print it or write it to a file. add takes the note
 * name from value % 12, so the octave is dropped. It takes the length digit from 4 * resolution /
 * (offtime - ontime). With resolution 480, a 240-tick note at pitch 67 appends "G8". A zero
 * duration throws ArithmeticException.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

class MMLdata {

  /** MMLの実データ */
  private StringBuffer data = new StringBuffer();

  // 基準となるCの値
  static private final int BASE_C = 60;

  /** 音階読み替えデータ */
  static private final String[] NOTE_MML = {
    "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"
  };

  /** 分解能（デフォルトは480） */
  private int resolution;

  /** コンストラクタ */
  public MMLdata(){
    // add measures lengths against this value, so it must be in the same tick unit as the times
    // passed in.
    resolution = 480;
  }

  /** コンストラクタ
   * @param r  Resolution(MIDIファイルから変換読み込みした値になる) */
  public MMLdata(int r){
    resolution = r;
  }

  /** 分解能を設定する
   * @param res  分解能 */
  public void setResolution(int res){
    resolution = res;
  }

  /**
   * データを追加する
   * @param value:  追加する音高の値
   * @param ontime:  発音開始時刻
   * @param offtime:  発音終了時刻
   **/
  public void add(int value, long ontime, long offtime){
    // MMLにおける音の長さ
    int length = (int)(4 * resolution / (offtime - ontime));

    // MMLの音データの形成
    data.append(NOTE_MML[value % 12] + length);
  }

  public void adjust(){
    
  }

  public void display(){
    System.out.println("Resolution: " + resolution);
    System.out.println(data.toString());
  }

  /**
   * ファイルへの出力
   * @param fpath:  出力ファイル
   **/
  public void saveOnFile(String fpath){
    System.out.println("ファイル出力　ファイル名：" + fpath);
    try {
      // FileWriter creates or truncates the file. Failures are printed to the console, not thrown
      // to the caller.
      BufferedWriter out = new BufferedWriter(new FileWriter(fpath));
      try {
        out.write(data.toString());
      } finally {
        out.close();
      }
    } catch(IOException ioe) {
      System.out.println("入出力エラー　ファイル名：" + fpath);
      ioe.printStackTrace();
    }
  }

}
