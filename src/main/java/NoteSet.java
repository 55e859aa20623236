/*
 * Holds the finished notes of one channel and turns them into MML text. add drops note number 0,
 * optionally snaps the length to one that Note's length table can express, and appends to a
 * growable array. toMML works on a copy that adjustNotes sorts and whose short gaps it closes, and
 * getModeLength picks the most frequent length for the L command. The walk then writes rests,
 * octave changes, single notes and {} chords, and finally strips that default length from the
 * text. The copy shares the Note objects, so these steps change the stored notes too.
 */
import java.util.Arrays;

/**
 *******************************************************************************************************
 * ひとつのデータセット内での音符の開始tick,終了tickを保持し, MMLに変換する. <BR/>
 *******************************************************************************************************
 */
class NoteSet {

	/** このクラス内(NoteSet)の音符の数値の解像度 参考:SMF:DEFAULT_RESOLUTION = 480 (4分音符の時間長とticks) */
    private static final int DEFAULT_RESOLUTION = 480;

    /** 初期の音符数の容量 */
    private static final int DEFAULT_CAPACITY = 100;

    /** 初期の拡大ステップ */
    private static final int DEFAULT_INCREMENT = 10;

    private static final String MML_OCTAVE_PLUS = ">";
    private static final String MML_OCTAVE_MINUS = "<";
    private static final String MML_SET_OCTAVE = "O";
    private static final String MML_SET_LENGTH = "L";
    private static final String MML_HARMONY_START = "{";
    private static final String MML_HARMONY_END = "}";

    /**
     * Static, so the snapping switch is shared by every NoteSet; setModeKinnzi on any instance
     * changes it for all.
     */
    private static boolean modeKinnzi = true;

    /** 配列 */
    private Note[] notes;

    /** 解像度 */
    private int resolution; // for MML

    /** 内部カウンタ */
    private int tick;

    /** 変更の際の拡大ステップ数 */
    private int capacityIncrement;

    /** このデータセット内の音符の数 */
    private int count;

    /**
     * this(DEFAULT_RESOLUTION, DEFAULT_CAPACITY, DEFAULT_INCREMENT)と同義
     * 
     */
    public NoteSet() {
    	this(DEFAULT_RESOLUTION, DEFAULT_CAPACITY, DEFAULT_INCREMENT);
    } // コンストラクタ

    /**
     * this(resolution, DEFAULT_CAPACITY, DEFAULT_INCREMENT)と同義
     * 
     * @param resolution
     */
    public NoteSet(int resolution) {
    	this(resolution, DEFAULT_CAPACITY, DEFAULT_INCREMENT);
    } // コンストラクタ

    /**
     * this(resolution, capacity, DEFAULT_INCREMENT)と同義
     * 
     * @param resolution
     * @param capacity
     */
    public NoteSet(int resolution, int capacity) {
    	this(resolution, capacity, DEFAULT_INCREMENT);
    } // コンストラクタ

    /**
     * 並列処理不可. 初期容量を指定して作成する.同時にincrementを指定. <br />
     * 例えば, capacity = 10 で生成して100までMidiEventの情報を集積するのなら, increment = 10 に.
     * 
     * @param resolution
     * @param capacity
     * @param increment
     */
    public NoteSet(int resolution, int capacity, int increment) {
    	this.resolution = resolution;
    	this.notes = new Note[capacity];
    	this.capacityIncrement = increment;
    	tick = 0;
    	count = 0;
    }

    /**
     * 音符番号と開始・終了tickから音符を追加
     * 
     * @param noteNo
     * @param startTick
     * @param stopTick
    **/
    public void add(int noteNo, long startTick, long stopTick) {
    	add(new Note(noteNo, startTick, stopTick));
    }

    /**
     * データセットにデータを追加.
     * 
     * @param note
     */
    public void add(Note note) {
    	// Key 0 is dropped here and never reaches the output.
    	if(note.getNoteNo() == 0) {
    		return;
    	}
    	ensureCapacity(count + 1);

    	if (modeKinnzi) {
			// 音符長を10/9倍にして表現できるなら採用する
    		long shortenedLength = note.getLength() * 10/9;
    		if (Note.isDividable(shortenedLength, resolution)) {
    			note = new Note(note.getNoteNo(), note.getStartTick(), note.getStartTick() + shortenedLength);
    		}
			// ちょっと音符長を長くする
    		long ajustedLength = note.getLength() + resolution/12;
    		if (Note.isDividable(ajustedLength, resolution)) {
    			System.out.println(ajustedLength);
				note = new Note(note.getNoteNo(), note.getStartTick(), note.getStartTick() + ajustedLength);
			}
    	}

    	notes[count] = note;
    	count++;
    }

    /**
     * 配列の容量変更
     * 
     * @param minCapacity
     */
    private void ensureCapacity(int minCapacity) {
    	int oldCapacity = notes.length;
    	if (minCapacity > oldCapacity) {
    		Note oldData[] = notes;
    		int newCapacity = (capacityIncrement > 0) ? (oldCapacity + capacityIncrement) : (oldCapacity * 2);
    		if (newCapacity < minCapacity) {
    			newCapacity = minCapacity;
    		}
    		notes = new Note[newCapacity];
    		//本来はSystem.arrayCopyを使う // 配列コピー　
    		arrayCopy(oldData, 0, notes, 0, count);
    	}
    }

    private void arrayCopy(Note[] src, int src_position, Note[] dst, int dst_position, int length) {
    	for (int i = 0; i < length; i++) {
    		dst[i] = src[i];
    	}
    }

    /**
     * 現在のデータセットをMMLに変換する
     * 
     * @return String
     */
    public String toMML() {
    	long lastStop = 0;

    	if (count == 0) {
    		return "";
    	}
    	
    	// Shallow copy: adjustNotes sorts the copy but sets stop ticks on the shared Note objects.
    	Note[] notes = new Note[count];
    	arrayCopy(this.notes, 0, notes, 0, count);
    	notes = adjustNotes(notes);

    	StringBuffer sb = new StringBuffer();

    	int octave = notes[0].getOctave();

    	sb.append(MML_SET_OCTAVE + octave);
    	// getModeLength calls getMML on every note, which moves out-of-range note numbers into 12
    	// to 108 in place before the loop reads octaves.
    	sb.append(MML_SET_LENGTH + getModeLength(notes));
	
    	for (int i = 0; i < notes.length; i++) {
    		// A note starting before the end of the last written note is skipped, so overlaps
    		// other than chords of equal start and length are dropped.
    		if (notes[i].getStartTick() < lastStop) {
    			continue;
    		}
	    
    		// A gap after the previous note becomes rests: at resolution 480, a gap of 720 ticks
    		// adds "R4R8".
    		if (notes[i].getStartTick() != lastStop) { // 間が空いていれば休符
    			sb.append(Note.getRestMML(resolution, notes[i].getStartTick() - lastStop));
    		}

    		int num_succeedingNotes = i; //和音の最後の音符の位置

    		// 同じstart,lengthの音符をまとめる
    		try {
    			// Extends the run while the next note has the same start and length; reading past
    			// the last note throws ArrayIndexOutOfBoundsException, which is caught below and
    			// ends the run there.
    			while (notes[num_succeedingNotes].getStartTick() == notes[num_succeedingNotes + 1].getStartTick()
    				&& notes[num_succeedingNotes].getLength() == notes[num_succeedingNotes + 1].getLength()) {
    				num_succeedingNotes++; // 後続音を一つ取り込む
    			}
    		} catch (ArrayIndexOutOfBoundsException e) {
    			// 配列の終端に達した
    		}
	    	
    		// Braces are used only when the run has more than one note and its first and last note
    		// numbers differ; a run of identical notes is written once, and its copies are skipped
    		// later because they start before lastStop.
    		if (num_succeedingNotes > i && notes[i].getNoteNo() != notes[num_succeedingNotes].getNoteNo()) {
    			// MMLに{}が挿入すべきタイミングの場合
    			sb.append(MML_HARMONY_START);
    			for (int j = i; j <= num_succeedingNotes; j++) { // 和音の音符をすべて処理
    				// Adjacent octaves use > or <, others a fresh O command; octave carries across
    				// notes, so each change is relative to the last one written.
    				if (notes[j].getOctave() != octave) {
    					if (notes[j].getOctave() == (octave + 1)) {
    						octave++;
    						sb.append(MML_OCTAVE_PLUS);
    					} else if (notes[j].getOctave() == (octave - 1)) {
    						octave--;
    						sb.append(MML_OCTAVE_MINUS);
    					} else {
    						octave = notes[j].getOctave();
    						sb.append(MML_SET_OCTAVE + octave);
    					}
    				}
    				sb.append(notes[j].getMML(resolution)); // 各々MML化
    			}
    			sb.append(MML_HARMONY_END);
    			// Jumping to the run's last note resumes the loop after the chord; its stop tick,
    			// shared by the whole chord, becomes lastStop.
    			i = num_succeedingNotes;
    		} else if (notes[i].getOctave() != octave) { // 一音の場合
    			// 隣接オクターブは >,< で、それ以外は O で指定する
    			if (notes[i].getOctave() == (octave + 1)) {
    				octave++;
    				sb.append(MML_OCTAVE_PLUS);
    			} else if (notes[i].getOctave() == (octave - 1)) {
    				octave--;
    				sb.append(MML_OCTAVE_MINUS);
    			} else {
    				octave = notes[i].getOctave();
    				sb.append(MML_SET_OCTAVE + octave);
    			}
    			sb.append(notes[i].getMML(resolution)); // 単数MML化
    		} else { // 上記二つの条件に合致しない通常条件	
    			sb.append(notes[i].getMML(resolution));
    		}
    		lastStop = notes[i].getStopTick();
    	}
    	
    	// MMLの簡略化: L指定と同じ長さの表記を省く
    	String modeLength = getModeLength(notes);
    	int k = 0; 	// 音名 C, C#, ... のインデックス
    	int z = 0;	// 検索開始位置
    	// For each note name, each occurrence of name plus default length is cut to the bare name,
    	// searching again from 0 until none is left: with default "4", "C4E8G4" becomes "CE8G".
    	// Rests keep their lengths because "R" is not in NOTE_MML, and "C4" cannot match inside
    	// "C#4". A match followed by a digit, such as "C1" in "C16", is another length and stays.
    	while(k < Note.NOTE_MML.length ) {
    		int begin = sb.indexOf(Note.NOTE_MML[k] + modeLength, z);
    		int end = begin + Note.NOTE_MML[k].length() + modeLength.length();

    		if( begin == -1 ) {
    			k++;
    			z = 0;
    			continue;
    		} else if( end < sb.length() && Character.isDigit(sb.charAt(end)) ) {
    			z = begin + 1;
    		} else {
    			sb = sb.replace( begin, begin + Note.NOTE_MML[k].length() + modeLength.length(), Note.NOTE_MML[k]);
    		}
    	}

    	return sb.toString();
    }

    /**
     * 解像度を設定する
     * @param resolution
     */
    public void setResolution(int resolution) {
    	this.resolution = resolution;
    }

    public void setSize(int n) {
    	ensureCapacity(n);
    }

    public void setModeKinnzi(boolean bool){
    	modeKinnzi = bool;
    }

    public boolean isEmpty(){
    	if(count <= 0){
    		return true;
    	}else {
    		return false;
    	}
    }

    /**
     * 一番多く使われている音符長を求める。
     * 同じ音符長の音符ならば"C4E4G4"のようにして、4をMML上省略することができる。
     */
    private String getModeLength(Note[] _notes) {
    	// Counts length strings in the joined MML of all notes, so each tied piece counts once.
    	// Matches are deleted from the last table entry to the first, so "64" and "16" are removed
    	// before "4" and "1" could match inside them.
    	StringBuffer sb = new StringBuffer();
    	int[] length = new int[Note.LENGTH_MML.length];
    	int n = 0;
    	int max = 0;
    	int p = 0;

    	//すべての複合的MMLを結合
    	for(int i = 0; i < _notes.length; i++) {
    		sb.append(_notes[i].getMML(resolution));
    	}

		// 音符長の表記ごとに個数を数える
    	for(int i = Note.LENGTH_MML.length - 1; i >= 0 ; i--) {
    		while(true){
    			int begin = sb.indexOf(Note.LENGTH_MML[i], p);

    			if( begin == -1 ) {
    				break;
    			} else {
    				p = begin;
    				sb = sb.delete( begin, begin + Note.LENGTH_MML[i].length() );
    				length[i]++;
    			}
    		}

    		p = 0;
    	}

    	// length配列のうち最大数値を探す
    	for(int i = 0; i < length.length; i++) {
    		// Strict comparison keeps the earlier, longer entry on a tie; with no matches the
    		// result is "1".
    		if(length[i] > max) {
    			max = length[i];
    			n = i;
    		}
    	}

    	return Note.LENGTH_MML[n];
    }

    /**
     * Sorts, then for each group sharing a start tick, sets the stop of notes i through lastSame
     * to the next group's start when the gap is positive and under one 64th, so no tiny rest is
     * written. At resolution 480 the limit is 30 ticks: a note ending at 470 before a note at 480
     * now ends at 480.
     */
    private Note[] adjustNotes(Note[] notes) {
    	// 64分音符の長さに満たない休符は認めない
    	int separateTime = (int) (Note.REST_RATIO[Note.REST_RATIO.length - 1] * resolution);
	
    	Arrays.sort(notes);
    
    	for(int i = 0; i < count ; i++){
    		long stopTick = notes[i].getStopTick();
    		// 同じ終了tickを持つ和音の範囲
    		int lastSame = i;
    		int j;
    		for(j = i; j < (count - 1) && notes[j + 1].getStartTick() == notes[i].getStartTick(); j++){ 
    			if(notes[j + 1].getStopTick() == stopTick){
    				lastSame = j + 1;
    			}
    		}
    		// j stops at the last note sharing notes[i]'s start; a group at the end of the array
    		// has no next note and is left unchanged.
    		if(j < count - 1){
    			long nextStart = notes[j + 1].getStartTick();
    			// 次の音符までの隙間が短すぎる場合は音符を延ばして埋める
    			if(nextStart - stopTick > 0 && nextStart - stopTick < separateTime){
    				for(int k = i; k <= lastSame; k++){
    					notes[k].setStopTick(nextStart);
    				}
    				i = lastSame;
    			}
    		}
    	}

    	return notes;
    }
    
    /**
     * Lists every stored note with its MML and octave; getMML here also moves out-of-range note
     * numbers in place.
     */
    public void outputData() {
    	System.out.println("Resolution:\t" + resolution);
    	System.out.println("Tick:\t\t\t" + tick);
    	System.out.println("Count:\t\t\t" + count);
    	System.out.println("Size:\t\t\t" + notes.length);
	
    	for (int i = 0; i < notes.length; i++) {
    		if (notes[i] != null) {
				System.out.println(notes[i].getNoteNo() + "\t" + notes[i].getStartTick() + "\t"
					+ notes[i].getStopTick() + "\t" + notes[i].getLength() + "\t" + notes[i].getMML(resolution) + "\t" + notes[i].getOctave());
    		}
    	}
    }

}
