import java.awt.Button;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal login dialog that FInfo shows when the server refuses the user. OK, or Enter in either
 * field, puts the two texts into FInfo; closing the window leaves them as they were.
 */
public class LoginDialog extends Dialog implements LoginDlg, ActionListener {

    private FInfo opInfo = null;
    private TextField m_tfID = new TextField(16);
    private TextField m_tfPWD = new TextField(16);

    public LoginDialog(Window owner, FInfo opInfo) {
        super(owner, "Login", Dialog.ModalityType.APPLICATION_MODAL);
        this.opInfo = opInfo;
        Button btnOK = new Button("OK");

        m_tfPWD.setEchoChar('*');
        setLayout(new GridLayout(3, 2, 4, 4));
        add(new Label("User ID"));
        add(m_tfID);
        add(new Label("Password"));
        add(m_tfPWD);
        add(new Label());
        add(btnOK);
        m_tfID.addActionListener(this);
        m_tfPWD.addActionListener(this);
        btnOK.addActionListener(this);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        opInfo.m_strID = m_tfID.getText();
        opInfo.m_strPWD = m_tfPWD.getText();
        setVisible(false);
    }

    /**
     * Shows the dialog and returns when it closes.
     */
    public void Login_Interface() {
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
