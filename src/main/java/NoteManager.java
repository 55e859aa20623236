/*
 * Collects Note objects in a growable array, then on toMML sorts a copy and prints it to standard
 * output, returning the fixed string "str" rather than MML. add appends through ensureCapacity,
 * which grows the array as needed. outputData prints the resolution, the tick counter (set to 0
 * and not changed here), the note count and the array size, then one line per non-null note of the
 * array it is given.
 */
import java.util.Arrays;

/**
 *******************************************************************************************************
 * ひとつのデータのセット内での音符の開始tick,終了tickを保持する. <BR/>
 *******************************************************************************************************
 */
class NoteManager {
    private static final int BASE_C = 60; // C4

    private static final String[] NOTE_MML = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

    /** このクラス内(NoteManager)の音符の数値の解像度 参考:SMF:DEFAULT_RESOLUTION = 480 (4分音符の時間長とticks) */
    private static final int DEFAULT_RESOLUTION = 480;

    /** 初期の音符数の容量 */
    private static final int DEFAULT_CAPACITY = 100;

    /** 初期の拡大ステップ */
    private static final int DEFAULT_INCREMENT = 10;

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
    public NoteManager() {
    	this(DEFAULT_RESOLUTION, DEFAULT_CAPACITY, DEFAULT_INCREMENT);
    } // コンストラクタ

    /**
     * this(resolution, DEFAULT_CAPACITY, DEFAULT_INCREMENT)と同義
     * 
     * @param resolution
     */
    public NoteManager(int resolution) {
    	this(resolution, DEFAULT_CAPACITY, DEFAULT_INCREMENT);
    } // コンストラクタ

    /**
     * this(resolution, capacity, DEFAULT_INCREMENT)と同義
     * 
     * @param resolution
     * @param capacity
     */
    public NoteManager(int resolution, int capacity) {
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
    public NoteManager(int resolution, int capacity, int increment) {
	// Capacity must not be negative; an increment of 0 or less makes the array double when full.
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
	// Notes stay in insertion order; only the copy in toMML is sorted.
	ensureCapacity(count + 1);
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
	    // Grows by capacityIncrement when positive, otherwise doubles, and never below
	    // minCapacity: with capacity 100 and increment 10, the 101st note grows the array to 110.
	    int newCapacity = (capacityIncrement > 0) ? (oldCapacity + capacityIncrement) : (oldCapacity * 2);
	    if (newCapacity < minCapacity) {
		newCapacity = minCapacity;
	    }
	    notes = new Note[newCapacity];
	    //本来はSystem.arrayCopyを使う // 配列コピー　
	    arrayCopy(oldData, 0, notes, 0, count);
	}
    }

    /**
     * Copies the first length elements index for index; the position arguments are not read, and
     * every call passes 0.
     */
    private void arrayCopy(Note[] src, int src_position, Note[] dst, int dst_position, int length) {
	for (int i = 0; i < length; i++) {
	    dst[i] = src[i];
	}
    }

    /**
     * 現在のデータセットをソートして出力し、固定文字列を返す
     * 
     * @return String
     */
    public String toMML() {
    	// The copy holds exactly count notes, so no null slots reach Arrays.sort, which orders
    	// them with Note.compareTo.
    	Note[] _notes = new Note[count];
    	arrayCopy(notes, 0, _notes, 0, count);
	
    	Arrays.sort(_notes);
	
    	outputData(_notes);
	
    	return "str";
    }

    public void setResolution(int resolution) {
    	this.resolution = resolution;
    }

    /**
     * Only reserves capacity; count and the stored notes are unchanged.
     */
    public void setSize(int n) {
    	ensureCapacity(n);
    }

    /**
     * Header figures describe this object, while the listed notes come from the argument.
     */
    public void outputData(Note[] _notes) {
    	System.out.println("Resolution:\t" + resolution);
    	System.out.println("Tick:\t\t\t" + tick);
    	System.out.println("Count:\t\t\t" + count);
    	System.out.println("Size:\t\t\t" + notes.length);
	
    	for (int i = 0; i < _notes.length; i++) {
			if (_notes[i] != null) {
				System.out.println(_notes[i].getNoteNo() + "\t" + _notes[i].getStartTick() + "\t"
					+ _notes[i].getStopTick() + "\t" + _notes[i].getLength());
			}
    	}
    }
}
