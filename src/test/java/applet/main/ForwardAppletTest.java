/*
 * End-to-end test of ForwardApplet.init() over five queue files: one dated today, one three days
 * old, one with an unparseable date, one whose server answers 500, and one truncated. After init
 * it polls for up to ten seconds. The sent, old and undated files must be gone, while the failing
 * and truncated ones must remain. The failing request must arrive at least twice, today's /form
 * request exactly once, and the old and undated values never.
 */
package applet.main;

import static applet.main.FormServerFixture.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;

/**
 * Applet and AppletStub are deprecated for removal; this hides those warnings.
 */
@SuppressWarnings("removal")
public class ForwardAppletTest {

	@Test
	public void initForwardsTodaysRequestsAndKeepsFailedOnes() throws Exception {
		FormServerFixture server = new FormServerFixture();
		// The value mixes &, = and a non-ASCII letter; the later assert expects it UTF-8
		// form-encoded as Rossi+%26+Figli%3Ds%C3%AC.
		File sent = server.queue("sent.xml", "/form", day(0), "Rossi & Figli=sì");
		File old = server.queue("old.xml", "/form", day(3), "Bianchi");
		File undated = server.queue("undated.xml", "/form", "domani", "Neri");
		File failed = server.queue("failed.xml", "/fail", day(0), "Verdi");
		File partial = new File(FormServerFixture.QUEUE, "partial.xml");
		// An unterminated XML document, which must be left in the queue rather than deleted.
		Files.writeString(partial.toPath(), "<?xml version=\"1.0\"?><java><object class=\"java.util.HashMap\">");

		// session_id abc123 comes back as the JSESSIONID cookie in the expected requests.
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
		// The loop stops once every condition holds or the ten seconds run out; the asserts below
		// then name whichever condition failed.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end
				&& (sent.exists() || old.exists() || undated.exists() || Collections.frequency(server.received, failedRequest) < 2)) {
			Thread.sleep(50);
		}
		assertFalse(sent.exists());
		assertFalse(old.exists());
		assertFalse(undated.exists());
		assertTrue(failed.exists());
		assertTrue(partial.exists());
		assertTrue(Collections.frequency(server.received, failedRequest) >= 2);
		assertEquals(1, Collections.frequency(server.received, "/form|JSESSIONID=abc123|&nome=Rossi+%26+Figli%3Ds%C3%AC"));
		// The old and undated files must be dropped without being sent, not sent and then deleted.
		assertFalse(server.received.toString().matches(".*(Bianchi|Neri).*"));
	}
}
