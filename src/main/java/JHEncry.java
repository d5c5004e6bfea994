/**
 * Reports a fixed record size of 12 bytes through sizeof; stores nothing.
 */
public class JHEncry{
	private static final int STRUCT_SIZE = 12;

	public static int sizeof(){ return STRUCT_SIZE; }

	public JHEncry(){
	}
}
