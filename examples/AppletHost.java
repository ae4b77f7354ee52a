// Stands in for the browser's Java plug-in that hosts ForwardApplet: it hands the applet its
// parameters (the name=value arguments) through an AppletStub, then calls init() and start().
// Run: TMP=<dir> java -Djava.awt.headless=false -cp target/classes examples/AppletHost.java session_id=<id> timesleeping=<ms>
import applet.main.ForwardApplet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) {
		Map<String, String> parameters = new HashMap<>();
		for (String arg : args) {
			// Limit 2 keeps any further '=' in the value; an argument without '=' has no pair[1]
			// and throws ArrayIndexOutOfBoundsException.
			String[] pair = arg.split("=", 2);
			parameters.put(pair[0], pair[1]);
		}
		ForwardApplet applet = new ForwardApplet();
		// The stub is set before init() because the applet reads its parameters through it.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
	}
}
