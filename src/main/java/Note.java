/********************************************************************************
 * class description. 音符を格納するクラス。Noteインスタンスに押さえられた鍵盤
 * ナンバーと音符開始、終了時間を格納し、MML表記に変換する。
 *********************************************************************************/
class Note implements Comparable {

    /**
     * Note names indexed by pitch class with C at 0; NoteSet also searches MML text for these
     * strings.
     */
    public static final String[] NOTE_MML = { "C", "C#", "D", "D#", "E",
	    "F", "F#", "G", "G#", "A", "A#", "B" };
    private final static int BASE_C = 60; // C4
    /**
     * getMML moves note numbers by whole octaves into the inclusive range 12 to 108 before naming
     * them.
     */
    private final static int MIN_NOTE_OF_MML = 12; // C1
    private final static int MAX_NOTE_OF_MML = 108; // C9
    
    /**
     * Lengths as multiples of resolution, the tick count of a quarter note, ordered longest first
     * and paired index for index with LENGTH_MML: 1.50 is a dotted quarter "4.", 0.0625 a 64th.
     * The greedy loops below rely on this descending order.
     */
    public final static double[] LENGTH_RATIO = {4.00, 3.00, 2.00, 1.50, 1.00, 0.75, 0.50, 0.375, 0.25, 0.1875, 0.125, 0.09375 ,0.0625};
    public final static String[] LENGTH_MML = { "1", "2.", "2", "4.", "4", "8.", "8", "16.", "16", "32.", "32", "64.", "64"};
    /**
     * Rest lengths have no dotted values and pair index for index with REST_MML.
     */
    public final static double[] REST_RATIO = {4.00, 2.00, 1.00, 0.50, 0.25, 0.125, 0.0625};
    private final static String[] REST_MML = { "1", "2", "4", "8", "16", "32", "64"};

    private int noteNo;

    private long startTick;

    private long stopTick;

    public Note() 
    {
    }

    public Note(int noteNo, long startTick, long stopTick) 
    {
	this.noteNo = noteNo;
	this.startTick = startTick;
	this.stopTick = stopTick;
    }
    
    public int getNoteNo() 
    {
	return this.noteNo;
    }
    
    public long getStartTick() 
    {
	return this.startTick;
    }
    
    public long getStopTick() 
    {
	return this.stopTick;
    }

    public long getLength() 
    {
	return this.stopTick - this.startTick;
    }

    /**
     * Used only by getMML, which moves out-of-range notes by octaves in place.
     */
    private void setNoteNo(int noteNo) 
    {
	this.noteNo = noteNo;
    }
    
    /**
     * Called by NoteSet.adjustNotes to stretch a note up to the next note's start.
     */
    public void setStopTick(long stopTick) 
    {
	this.stopTick = stopTick;
    }
    
    private void setStartTick(long startTick) 
    {
	this.startTick = startTick;
    }
    
    /**
     * Checks the two tuplet lengths, then builds rests greedily from REST_RATIO, longest first.
     * With resolution 480, a 720-tick rest takes 480 as "R4" and then 240 as "R8", giving "R4R8";
     * 160 ticks (480/3) returns "R12" directly.
     */
    public static String getRestMML(int resolution, long restLength) {
    	StringBuffer sb = new StringBuffer("");
    	int restRemaining = (int) restLength;
    	
    	if(restRemaining == resolution/3){
    		return "R12";
    	}
    	if(restRemaining == resolution/5){
    		return "R20";
    	}

		// 休符を長いものから順に割り当てる
    	while (restRemaining >= REST_RATIO[REST_RATIO.length - 1] * resolution) {
			for (int i = 0; i < REST_RATIO.length; i++) {
				if (restRemaining >= REST_RATIO[i] * resolution) {
					// Compound subtraction of a double truncates back to int when ratio times
					// resolution is fractional.
					restRemaining -= REST_RATIO[i] * resolution;
					sb.append("R" + REST_MML[i]);
					break; // for (int i = 0; i < 7; i++) を抜け
				} else {
					continue; // for (int i = 0; i < 7; i++) で次を確認させる
				}
		     }
    	}
		// 表示されなかった部分を警告する(!)
		if (restRemaining > 0) {
		    System.out.println("休符長に不正な数値が指定されています。" + "\tLength:\t" + restLength);
		}
		return sb.toString();

	}

    /**
     * Writes the pitch name plus one or more lengths joined by "&". An out-of-range note is first
     * moved by octaves through setNoteNo and a recursive call, which changes this Note's stored
     * number, so later getOctave calls see it: 5 becomes 17, 120 becomes 108.
     */
    public String getMML(int resolution) 
    {
    	if (getNoteNo() < MIN_NOTE_OF_MML) {
    		setNoteNo(getNoteNo() + NOTE_MML.length);
    		return (this.getMML(resolution));

    	} else if (getNoteNo() > MAX_NOTE_OF_MML) {
    	    setNoteNo(getNoteNo() - NOTE_MML.length);
    	    return (this.getMML(resolution));
    	}

    	StringBuffer sb = new StringBuffer("");

    	// 音階mmlを取得
    	String mmlNote = NOTE_MML[(getNoteNo() - MIN_NOTE_OF_MML) % NOTE_MML.length];

    	// 音符の長さを表現するmmlを取得
    	int noteRemaining = (int) getLength();
    	
    	// 3連符・5連符の場合の例外処理
    	if(noteRemaining == resolution/3){
    		// A length of exactly a third or a fifth of a quarter is written as a 12th or 20th
    		// note without the ratio loop; integer division makes these 160 and 96 at resolution
    		// 480.
    		return mmlNote + "12";
    	}
    	if(noteRemaining == resolution/5){
    		return mmlNote + "20";
    	}
    	
    	boolean linkage = false;

    	// Greedy split, longest first: at resolution 480, 1200 ticks gives "2" (960) then "8"
    	// (240), so C becomes "C2&C8", while 720 matches 1.50 and gives "C4.".
    	while (noteRemaining >= LENGTH_RATIO[LENGTH_RATIO.length - 1] * resolution) {
    		for (int i = 0; i < LENGTH_RATIO.length; i++) {
    			if (noteRemaining >= LENGTH_RATIO[i] * resolution) {
    				noteRemaining -= LENGTH_RATIO[i] * resolution;

    				if (linkage == true) {
    					sb.append("&"); 
    				}
    				sb.append(mmlNote + LENGTH_MML[i]);
    				linkage = true;
    				break; // for (int i = 0; i < 13; i++){} を抜け
    			} else {
    				continue; // for (int i = 0; i < 13; i++){} で次の確認
    			}
    		}
    	}

        // 表示されなかった部分を警告する(!)
        if (noteRemaining > 0) {
            System.out.println("音符長に不正な数値が指定されています。" + "\tLength:\t" + getLength());
        }
        return sb.toString();
    }

    /**
     * このノートのオクターブを取得
     * 
     * MMLの最低音(C1)を含むオクターブを1とする
     * @return オクターブ(1～8)
     */
    public int getOctave(){
    	// Smallest i from 1 to 8 with 12*i above the distance from note 12: note 60 gives 48,
    	// which fails at 4 and passes at 5; note 108 falls through to 8.
    	for (int i = 1; i <= 8; i++) {
    		if (i * NOTE_MML.length > getNoteNo() - MIN_NOTE_OF_MML) {
    			return i;
    		}
    	}
    	return 8;
    }

    /**
     * 指定された長さを音符長の組み合わせで表現できるか
     * @param length : 比較する(音符)長
     * @param resolution : 基本的な音符長
     * @return true : 指定した長さで音符の長さを表現できる
     */
    public static boolean isDividable(long length, int resolution){
		// Same greedy split as getMML without building text; the tuplet lengths are not considered
		// here.
		while (length >= LENGTH_RATIO[LENGTH_RATIO.length - 1] * resolution) {
			for (int i = 0; i < LENGTH_RATIO.length; i++) {
				if (length >= LENGTH_RATIO[i] * resolution) {
					length -= LENGTH_RATIO[i] * resolution;
					break; // for (int i = 0; i < 13; i++){} を抜け
				} else {
					continue; // for (int i = 0; i < 13; i++){} で次の確認
				}
			}
		}
		// 表現しきれない部分が残ったか
		if (length > 0) {
    		return false;
		} else {
			return true;
		}
    }
    
	/* 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj){
    	// Arrays.sort calls this raw signature, which forwards to the typed overload; any other
    	// type raises ClassCastException.
    	if (obj instanceof Note) {
    		return compareTo((Note) obj);
    	} else {
			throw new ClassCastException();
		}
    }
	
	/**
	 * ソートのための比較を行う
	 * @param note : 比較対象のNote
	 * @return int : 比較結果
	 */
	public int compareTo(Note note){ 
		// Orders by start tick, then length, then note number, all ascending, so notes sharing a
		// start sit together; NoteSet groups chords on this.
		if(this.getStartTick() < note.getStartTick()){
			return -1;
		} else if(this.getStartTick() > note.getStartTick()){
			return 1;
		} else {
			if(this.getLength() < note.getLength()) {
				return -1;
			} else if(this.getLength() > note.getLength()) {
				return 1;
			} else {
				if(this.getNoteNo() < note.getNoteNo()) {
				return -1;
				} else if(this.getNoteNo() > note.getNoteNo()) {
				return 1;
				} else {
				return 0;
				}
			}
		}
	}
}
