/*
 * Diagnostic dump of the MIDI file named by the first argument. It prints the file-format and
 * sequence properties, then one line per event of the third track. Each line gives the short
 * message's channel, hex command and data bytes, or the meta message's payload and type.
 */
import java.io.File;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiFileFormat;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MidiReadTest {



  public static void main(String[] args) {
    try {
      // MIDIファイル管理クラスを取得する
      MidiFileFormat format = MidiSystem.getMidiFileFormat(new File(args[0]));
      
      Sequence seq = MidiSystem.getSequence(new File(args[0]));


      System.out.println("Format***");
      System.out.println("ByteLength:\t" + format.getByteLength());
      System.out.println("DivisionType:\t" + format.getDivisionType());
      System.out.println("MicrosecondLength:\t" + format.getMicrosecondLength());
      System.out.println("Resolution]\t" +  format.getResolution());
      System.out.println("Type:\t" + format.getType());
      System.out.println("Sequence***");
      System.out.println("DivisionType:\t" + seq.getDivisionType());
      System.out.println("MicrosecondLength:\t" + seq.getMicrosecondLength());
      System.out.println("Resolution:\t" +  seq.getResolution());
      System.out.println("TickLength:\t" +  seq.getTickLength());


      // MIDIメッセージを格納する配列
      Track[] tracks = seq.getTracks();
      
      // 解析開始（3番目のトラックのみ）
      int i = 2;
      System.out.println("TrackNumber:\t" + (i + 1));
      System.out.println("Ticks:\t" + tracks[i].ticks());
        for(int j = 0 ; j < tracks[i].size() ; j++){
          // イベント（MidiEvent）からメッセージクラスを取得する
          MidiMessage message = tracks[i].get(j).getMessage();
          // メッセージの種類で出力を分ける
          if(message instanceof ShortMessage) {
            ShortMessage sm = (ShortMessage)message;
            System.out.print("Type: Short");
            System.out.print("\tChannel: " + sm.getChannel());
            // The status nibble prints in hex, so note-on shows as 90 and note-off as 80.
            System.out.print("\tCommand: " + Integer.toHexString(sm.getCommand()));
            
            System.out.print("\tData1: " + sm.getData1());

            System.out.println("\tData2: " + sm.getData2());
          } else if(message instanceof MetaMessage){
            MetaMessage mm = (MetaMessage)message;
            System.out.print("Type: Meta");
            // The meta payload is decoded with the platform default charset, which is readable for
            // text events and arbitrary for binary ones such as tempo.
            System.out.print("\tData: " + new String(mm.getData()));
            System.out.println("\tmesType: " + mm.getType());
          } else{
            System.out.println("Message is unknown.");
          }
        }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
