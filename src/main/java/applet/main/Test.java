/*
 * Scans request files in a Gisa folder under the TMP environment directory and decodes each file
 * that ForwardApplet.leggiRichiesta accepts into a header map and a parameter map held in fields.
 * When the request date is 0 days from now, it posts the parameters as a form to the header's url,
 * adding a timestamp token encrypted with an AES key from the aes_key class resource and written
 * in hex. The file is deleted after a 200 response, or at once when the day difference is not 0 or
 * the date is missing. The main method only prints where aes_key resolves.
 */
package applet.main;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Test {
	/** Paramentri passati */
	HashMap<String, ArrayList<String>> parametri;
	
	/** Intestazione (contiene url e data della richiesta) */
	HashMap<String, String> header;
	
	/**
	 * header and parametri are replaced for every file, so doSubmitForm and getQueryUrl always
	 * work on the file decoded most recently.
	 */
	public void deserializer() throws FileNotFoundException, ParseException {
		File dir = new File(System.getenv("TMP") + File.separator + "Gisa");
		int code = 0;
		if (dir.exists()) {
			String[] richieste = dir.list();
			for (int i = 0; i < richieste.length; i++) {
				// A file that cannot be read or fails the element check is skipped but not
				// deleted, so every later call checks it again.
				byte[] richiesta = ForwardApplet.leggiRichiesta(new File(dir, richieste[i]));
				if (richiesta == null) {
					System.out.println("richiesta non leggibile " + richieste[i]);
					continue;
				}
				XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(
						new ByteArrayInputStream(richiesta)));

				// The header map must come first in the stream and the parameter map second; both
				// casts are unchecked.
				header = (HashMap) decoder.readObject();
				parametri = (HashMap) decoder.readObject();

				decoder.close();

				/* Gestisce l'invio dei dati */
				String giorni;
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

				String dataRichiesta = header.get("dataRichiesta");

				// With a ParsePosition, parse returns null instead of throwing on bad text, which
				// sends the file to the delete branch.
				Date d = dataRichiesta == null ? null : sdf.parse(dataRichiesta, new ParsePosition(0));
				Date now = new Date(System.currentTimeMillis());

				giorni = d == null ? null : differenceDay(now, d);

				System.out
						.println("giorni di differenza con la data di richiesta "
								+ giorni);
				if ("0".equals(giorni)) {
					code = doSubmitForm();
					// Any other code, including the 404 that doSubmitForm returns on an exception,
					// keeps the file for a later call.
					if (code == 200) {
						File f = new File(System.getenv("TMP") + File.separator
								+ "Gisa" + File.separator + richieste[i]);
						f.delete();
					}
					System.out
							.println("Richiesta Effettuata codice di ritorno : "
									+ code);
				} else {
					File f = new File(System.getenv("TMP") + File.separator
							+ "Gisa" + File.separator + richieste[i]);
					f.delete();
				}
			}
		}
	}

	/*
	 * Calcola la differenza tra due date
	 */
	public static long differenceLong(Date one, Date two) {
		return one.getTime() - two.getTime();
	}

	/*
	 * Calcola la differenza tra due date espressa in giorni
	 */
	public static String differenceDay(Date one, Date two) {
		// Integer division truncates toward zero. At 10:00, a date of today (midnight) gives
		// 36,000,000/86,400,000 = 0, a date of tomorrow gives -50,400,000/86,400,000 = 0 too, and
		// a date of yesterday gives 1.
		return Long.toString(differenceLong(one, two) / (24 * 60 * 60 * 1000));
	}

	/**
	 * Legge dal file la chiave AES
	 */
	public static SecretKeySpec getKeySpec(String path) throws IOException,
			NoSuchAlgorithmException, Exception {
		// At most the first 16 bytes of the file are read, giving a 128-bit AES key.
		byte[] bytes = new byte[16];

		// Resource URL paths escape spaces as %20; only that escape is turned back into a space
		// before the file is opened.
		File f = new File(path.replaceAll("%20", " "));
		SecretKeySpec spec = null;
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			fis.read(bytes);
			fis.close();
			spec = new SecretKeySpec(bytes, "AES");
		} else {
			throw new Exception("File aes_key not found");
		}
		
		return spec;
	}

	/**
	 * Traforma i byte in String esadecimale
	 * 
	 * @param buf
	 *            array di byte
	 * @return java.lang.String
	 */
	public static String asHex(byte[] buf) {
		StringBuffer sb = new StringBuffer(buf.length * 2);
		int i;
		for (i = 0; i < buf.length; i++) {
			// Values below 0x10 get a leading zero, so each byte gives exactly two digits: 0x0A
			// gives "0a" and 0xFF gives "ff".
			if ((buf[i] & 0xff) < 0x10)
				sb.append("0");
			sb.append(Long.toString(buf[i] & 0xff, 16));
		}
		return sb.toString();
	}

	/**
	 * Codifica e ritorna il token
	 * 
	 * @param text
	 * @param url
	 * @return byte[] il token
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] encrypt(String text, URL url) throws IOException,
			NoSuchAlgorithmException, Exception, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		if(url == null) {
			throw new Exception("File aes_key not found");			
		} else {
			SecretKeySpec spec = getKeySpec(url.getPath());

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, spec);

			// The cipher is created with the "AES" name only, so the provider chooses the mode and
			// padding; the Base64 bytes that result are hex-encoded again by asHex.
			return Base64.getEncoder().encode(cipher.doFinal(text.getBytes()));
		}
	}

	/**
	 * Submita la form
	 * 
	 * @return int codice di ritorno
	 */
	public int doSubmitForm() {
		int code = 404;
		try {
			System.out.println("submit della form ... inizio");
			// The current millisecond time makes the token different on each call.
			String originalToken = System.currentTimeMillis() + "@izsmchecklist";

			// If encryption throws one of these exceptions, the token stays null. asHex then
			// fails, and the outer catch returns 404.
			byte[] encryptedToken = null;
			try {
				encryptedToken = encrypt(originalToken, getClass()
						.getResource("aes_key"));
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			}

			URL con = new URL(header.get("url"));
			System.out.println("URL INVOCATA " + header.get("url"));
			System.out.println("PARAMETRI " + getQueryUrl());
			HttpURLConnection http = (HttpURLConnection) con.openConnection();

			http.setDoOutput(true);
			http.setRequestMethod("POST");

			OutputStreamWriter wr = new OutputStreamWriter(
					http.getOutputStream());
			// getQueryUrl puts "&" before every pair, so the body also begins with "&".
			wr.write(getQueryUrl() + "&encryptedToken="
					+ asHex(encryptedToken));
			wr.flush();
			wr.close();

			System.out.println("Content of utl "
					+ http.getContent().toString());
			code = http.getResponseCode();
			System.out.println("Esito Richiesta : " + code);
			http.disconnect();
			System.out.println("submit della form ... fine");
		} catch (Exception e) {
			System.out.println("non posso ricevere i dati ");
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Ritorna la stringa con i parametri di invio
	 * 
	 * @return java.lang.String stringa con i parametri
	 */
	private String getQueryUrl() {
		String queryUrl = "";
		Iterator<String> itKey = parametri.keySet().iterator();
		while (itKey.hasNext()) {
			String chiave = itKey.next();
			ArrayList<String> lista = parametri.get(chiave);
			for (String val : lista) {
				if (chiave != null && !"".equals(chiave)) {
					// Each value is sent as its own pair, and only the value is UTF-8 encoded. For
					// example, {a=[x y, z]} gives "&a=x+y&a=z". Pairs with a null or empty key are
					// dropped.
					queryUrl += "&" + chiave + "=" + URLEncoder.encode(val, StandardCharsets.UTF_8);
				}
			}
		}
		return queryUrl;
	}
	
	public static void main(String[] args) throws FileNotFoundException, ParseException {
		// The lookup is relative to ForwardApplet's package, and it prints null when no aes_key is
		// found.
		URL url = ForwardApplet.class.getResource("aes_key");
		System.out.println(url);		
	}
}
