package applet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;

@SuppressWarnings("removal")
public class ForwardAppletTest {

	@Test
	public void initForwardsTodaysRequestsAndKeepsFailedOnes() throws Exception {
		FormServerFixture server = new FormServerFixture();
		File sent = server.queue("sent.xml", "/form", 0, "Rossi");
		File old = server.queue("old.xml", "/form", 3, "Bianchi");
		File failed = server.queue("failed.xml", "/fail", 0, "Verdi");

		Map<String, String> parameters = Map.of("session_id", "abc123", "timesleeping", "100");
		ForwardApplet applet = new ForwardApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();

		String failedRequest = "/fail|JSESSIONID=abc123|&nome=Verdi";
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end
				&& (sent.exists() || old.exists() || Collections.frequency(server.received, failedRequest) < 2)) {
			Thread.sleep(50);
		}
		assertFalse(sent.exists());
		assertFalse(old.exists());
		assertTrue(failed.exists());
		assertTrue(Collections.frequency(server.received, failedRequest) >= 2);
		assertEquals(1, Collections.frequency(server.received, "/form|JSESSIONID=abc123|&nome=Rossi"));
		assertFalse(server.received.toString().contains("Bianchi"));
	}
}
