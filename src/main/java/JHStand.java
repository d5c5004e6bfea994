/**
 * Fixed 32-byte standard extra header; a normal frame carries sizeof() - 2 bytes of it.
 */
public class JHStand{
	private static final int STRUCT_SIZE = 32;

	public static int sizeof(){ return STRUCT_SIZE; }

	public static short StreamToShort(byte[] stream, int ofs){
		return JHManda.StreamToShort(stream, ofs);
	}

	public JHStand(){
	}
}
