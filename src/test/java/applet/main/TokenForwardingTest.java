/*
 * Tests the Test class in applet.main. deserializer() must post today's queued request with an
 * encryptedToken field appended and then delete the file. encrypt() with no key must fail with a
 * fixed message, and main() must print a path ending in the key resource. The token is checked by
 * decrypting it with the aes_key resource.
 */
package applet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TokenForwardingTest {

	@org.junit.Test
	public void deserializerSendsFieldsWithEncryptedToken() throws Exception {
		FormServerFixture server = new FormServerFixture();
		File queued = server.queue("today.xml", "/form", FormServerFixture.day(0), "Rossi & Figli=sì");

		// No session is set here, so the recorded cookie is the text "null".
		new Test().deserializer();

		assertFalse(queued.exists());
		assertEquals(1, server.received.size());
		String prefix = "/form|null|&nome=Rossi+%26+Figli%3Ds%C3%AC&encryptedToken=";
		String request = server.received.get(0);
		assertTrue(request, request.startsWith(prefix));
		// The first 16 bytes of the resource are used as an AES-128 key.
		byte[] key = Test.class.getResourceAsStream("aes_key").readNBytes(16);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// The field value is unwrapped in layers: hex text to bytes, those bytes read as Base64 to
		// get the ciphertext, then decrypted.
		String token = new String(cipher.doFinal(Base64.getDecoder().decode(
				HexFormat.of().parseHex(request.substring(prefix.length())))));
		// The token must be decimal digits followed by @izsmchecklist.
		assertTrue(token, token.matches("\\d+@izsmchecklist"));
	}

	@org.junit.Test
	public void encryptWithoutKeyFails() {
		Exception e = assertThrows(Exception.class, () -> Test.encrypt("text", null));
		assertEquals("File aes_key not found", e.getMessage());
	}

	@org.junit.Test
	public void mainPrintsKeyLocation() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The console is restored in finally so that a failing main() does not leave System.out
		// redirected for later tests.
		PrintStream console = System.out;
		System.setOut(new PrintStream(out));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().trim().endsWith("applet/main/aes_key"));
	}
}
