/**
 * Prints a fixed path whose trailing letter-only extension is replaced by ".txt".
 */
public class test {

	public static void main(String[] args) {
		String name = "D:work\\example.dir\\test.java";
		name = name.replaceFirst( "\\.[a-zA-Z]*\\z","\\.txt" );
		
		System.out.println( name );

	}


}
