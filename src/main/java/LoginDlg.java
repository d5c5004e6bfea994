/**
 * Contract with one method, Login_Interface, that implementers supply.
 */
public interface LoginDlg{
	public void Login_Interface();
}
