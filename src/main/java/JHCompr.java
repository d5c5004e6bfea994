/**
 * Reports a fixed record size of 8 bytes through sizeof; stores nothing.
 */
public class JHCompr{
	private static final int STRUCT_SIZE = 8;

	public static int sizeof(){ return STRUCT_SIZE; }

	public JHCompr(){
	}
}
