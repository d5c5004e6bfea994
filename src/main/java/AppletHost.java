import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays the browser's part for StreamApplet: a window holding the applet, its parameters from
 * name=value arguments, the page script's calls read from standard input, and the applet's
 * javascript: calls into the page printed on standard output.
 *
 *     java -jar target/stream-applet.jar http://127.0.0.1:8080/ UserID=admin PassWD=admin
 */
public class AppletHost extends Frame implements AppletStub, AppletContext {

    static {
        // A plain JVM has no javascript: protocol; the browser has one.
        URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) { return null; }
        });
    }

    public StreamApplet applet = new StreamApplet();
    private URL m_urlCodeBase = null;
    private Map<String, String> m_mapParam = new HashMap<String, String>();

    /**
     * Shows the window, then calls init() and start(), as the browser does.
     */
    public AppletHost(URL urlCodeBase, String[] params) {
        super("StreamApplet");
        m_urlCodeBase = urlCodeBase;
        for (String strParam : params) {
            int iEq = strParam.indexOf('=');
            if (iEq > 0) m_mapParam.put(strParam.substring(0, iEq), strParam.substring(iEq + 1));
        }
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(getParameter("width", "320")),
                                              Integer.parseInt(getParameter("height", "240"))));
        add(applet);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                try {
                    applet.stop();
                } finally {
                    System.exit(0);
                }
            }
        });
        pack();
        setVisible(true);
        applet.init();
        applet.start();
    }

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost(new URL(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String strLine; (strLine = in.readLine()) != null; ) {
            if (strLine.trim().length() > 0) host.call(strLine.trim().split("\\s+"));
        }
    }

    /**
     * Calls the applet's public method named by words[0] with the other words as its arguments,
     * as the page's script does, and prints what it throws.
     */
    public void call(String[] words) {
        for (Method method : StreamApplet.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != words.length - 1) continue;
            try {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++)
                    args[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
                method.invoke(applet, args);
            } catch (InvocationTargetException e) {
                System.out.println(e.getCause());
            } catch (Exception e) {
                System.out.println(e);
            }
            return;
        }
        System.out.println("No such call: " + String.join(" ", words));
    }

    private String getParameter(String strName, String strDefault) {
        String strValue = getParameter(strName);
        return strValue == null ? strDefault : strValue;
    }

    /* AppletStub */
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return m_urlCodeBase; }
    public URL getCodeBase() { return m_urlCodeBase; }
    public String getParameter(String strName) { return m_mapParam.get(strName); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    /* AppletContext: the page is told through showDocument */
    public void showDocument(URL url, String target) { System.out.println(url); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showStatus(String status) { }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return getToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList((Applet) applet)); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
