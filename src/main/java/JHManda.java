/**
 * Reads a fixed 60-byte record from a byte array. The offset constants give each field's position.
 * The constructor pulls out the image size (4 bytes at 48) and the option flag (2 bytes at 58), so
 * the array must hold at least 60 bytes. The static helpers convert between big-endian bytes and
 * int or short values.
 */
public class JHManda{
	private static final int STRUCT_SIZE = 60;

	public static final int OFFSET_CODEC_TYPE = 0;
	public static final int OFFSET_U_FIELD_LENG = 4;
	public static final int OFFSET_CAMERA_ID = 30;
	public static final int OFFSET_TIME_YEAR = 32;
	public static final int OFFSET_TIME_MONTH = 34;
	public static final int OFFSET_TIME_DAY = 35;
	public static final int OFFSET_TIME_HOUR = 36;
	public static final int OFFSET_TIME_MIN = 37;
	public static final int OFFSET_TIME_SEC = 38;
	public static final int OFFSET_TIME_TICK = 39;
	public static final int OFFSET_CAM_STATE = 41;
	public static final int OFFSET_IMAGE_SIZE = 48;
	public static final int OFFSET_OPTION_FLAGE = 58;

	private short camera_id = 0;
	private int image_size = 0;
	private short option_flag=0;
	
	public static int sizeof(){ return STRUCT_SIZE; }

	public JHManda(byte[] stream){
		image_size = JHManda.StreamToInt(stream, OFFSET_IMAGE_SIZE);
		option_flag = JHManda.StreamToShort(stream, OFFSET_OPTION_FLAGE);

	}
	
	/**
	 * Big-endian: the first byte is the highest. Masking after each shift drops sign extension;
	 * e.g. bytes 00 00 01 2C give 300.
	 */
	public static int StreamToInt(byte[] stream, int ofs){
		int value=0;
		value |= ((stream[ofs+0]<<24) & 0xff000000);
		value |= ((stream[ofs+1]<<16) & 0x00ff0000);
		value |= ((stream[ofs+2]<< 8) & 0x0000ff00);
		value |= ((stream[ofs+3]<< 0) & 0x000000ff);
		return value;
	}

	/**
	 * Bytes 80 01 give (short)0x8001, which is -32767.
	 */
	public static short StreamToShort(byte[] stream, int ofs){
		short value=0;
		value |= (short)((stream[ofs+0]<< 8) & 0x0ff00);
		value |= (short)((stream[ofs+1]<< 0) & 0x000ff);
		return value;
	}

	/**
	 * Inverse of StreamToInt, highest byte first; 300 is written as 00 00 01 2C.
	 */
	public static void IntToStream(byte[] stream, int ofs, int key){
		stream[ofs+0] = (byte)((key & 0xff000000) >>24);
		stream[ofs+1] = (byte)((key & 0x00ff0000) >>16);
		stream[ofs+2] = (byte)((key & 0x0000ff00) >>8);
		stream[ofs+3] = (byte)((key & 0x000000ff) >>0);
	}

	public static void ShortToStream(byte[] stream, int ofs, short key){
		stream[ofs+0] = (byte)((key & 0x0ff00) >>8);
		stream[ofs+1] = (byte)((key & 0x000ff) >>0);
	}
}
