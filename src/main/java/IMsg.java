/**
 * Holds one image's bytes together with a camera number and a time string; the constructor stores
 * the array reference it is passed.
 */
public class IMsg 
{
    public byte [] m_jpegbuff;
    public int     m_iCamNum;
    public String  m_strTime;

    public IMsg(){
    	m_jpegbuff = null;
    	m_iCamNum  = 0;
    	m_strTime = null;
    }
    public IMsg(byte rgb[], int iCamNum, String strTime){
    	m_jpegbuff = rgb;
    	m_iCamNum  = iCamNum;
    	m_strTime = strTime;
    }

    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    }
}
