/*
 * File chooser filter that shows every directory and only those files whose extension, compared
 * case-insensitively, is "mid" or "rmi". The extension is the text after the last dot.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

/*****************************************************
 * MIDIファイルのみを表示するファイルフィルタ
 *****************************************************/
class MidiFileFilter extends FileFilter{

	// コンストラクタ
	public MidiFileFilter(){}
  			
  // ファイル許可
  public boolean accept( File f ){
	  // ディレクトリ
		if(( f != null ) && f.isDirectory()){
				return true;	
		}

		String ext = getExtension(f);
		if( ext != null && ( ext.equals( "mid" ) ||
			  ext.equals( "rmi" ) ) ){
				return true;	
	 	}
		return false;
  }

  // 説明
	public String getDescription(){
	  return "MIDIファイル(*.mid;*.rmi)";
  }
	
	// 拡張子取得（拡張子がなければnull）
	private String getExtension(File f) {
		String f_name = f.getName();
		int i = f_name.lastIndexOf('.');
 
		// The dot must be neither the first nor the last character: ".mid" and "song." give null,
		// and "Song.MID" gives "mid".
		if(i>0 && i<f_name.length()-1) {
			return f_name.substring(i+1).toLowerCase();
		}
		return null;
	}
		
}
