/**
 * Base64 text of a string's bytes, for the Basic authorization header.
 */
public class MIMEBase64{
	public static String encode(String strText){
		return java.util.Base64.getEncoder().encodeToString(strText.getBytes());
	}
}
