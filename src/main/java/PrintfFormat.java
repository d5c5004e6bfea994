/**
 * Formats one integer with a C printf pattern such as "0x%08x" or "%02d".
 */
public class PrintfFormat{
	private String m_strFormat = null;

	public PrintfFormat(String strFormat){
		m_strFormat = strFormat;
	}

	public String sprintf(int iValue){
		return String.format(m_strFormat, iValue);
	}
}
