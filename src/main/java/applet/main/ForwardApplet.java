package applet.main;

import java.applet.Applet;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Applet che gestisce l'invio giornaliero
 *
 */
public class ForwardApplet extends Applet implements Runnable {

	/** Paramentri passati */
	HashMap<String, ArrayList<String>> parametri;

	/** Intestazione (contiene url e data della richiesta) */
	HashMap<String, String> header;

	/** Thread */
	Thread t = null;

	/** Default tempo delo sleep del thread */
	long sleepingTime = 10000;

  /** Id di sessione */
  String sessionId;
	
	/**
	 * Inizializza l'applet creato e avvia il Thread
	 */
	public void init() {
    this.sessionId = getParameter("session_id");
		// The timesleeping parameter is required: parseLong throws NumberFormatException when it
		// is missing or not numeric, and the thread is then never started.
		sleepingTime = Long.parseLong(getParameter("timesleeping"));
		t = new Thread(this);
		t.start();
	}

	/**
	 * Deserializza i file e gestisce l'invio giornaliero
	 * 
	 * @throws FileNotFoundException
	 * @throws ParseException
	 */
	public void deserializer() throws FileNotFoundException,ParseException {
		File dir = new File(System.getenv("TMP") + File.separator + "Gisa");
		int code = 0;
		if (dir.exists()) {
			String[] richieste = dir.list();
			for (int i = 0; i < richieste.length; i++) {
				byte[] richiesta = leggiRichiesta(new File(dir, richieste[i]));
				// Rejected or unreadable files stay in the folder, so they are reported again on
				// every cycle.
				if (richiesta == null) {
					System.out.println("richiesta non leggibile " + richieste[i]);
					continue;
				}
				XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(
						new ByteArrayInputStream(richiesta)));

				// The file must hold the header map followed by the parameter map, in that order.
				// With fewer objects readObject throws, and that exception is not caught in run,
				// so it ends the thread.
				header = (HashMap) decoder.readObject();
				parametri = (HashMap) decoder.readObject();

				decoder.close();

				/* Gestisce l'invio dei dati */
				String giorni;
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

				String dataRichiesta = header.get("dataRichiesta");

				// The ParsePosition overload returns null instead of throwing, so an unparsable
				// date gives null days and the file is deleted without being sent.
				Date d = dataRichiesta == null ? null : sdf.parse(dataRichiesta, new ParsePosition(0));
				Date now = new Date(System.currentTimeMillis());

				// dd/MM/yyyy parses to local midnight and the division truncates toward zero, so
				// any moment of that day gives "0". A date for tomorrow seen in today's last hour
				// also gives "0": -3600000 / 86400000 = 0.
				giorni = d == null ? null : differenceDay(now, d);

				System.out
						.println("giorni di differenza con la data di richiesta "
								+ giorni);
				if ("0".equals(giorni)) {
					code = doSubmitForm();
					// Only a 200 response removes the file; any other code keeps it for a retry on
					// the next cycle.
					if(code == 200) {
						File f = new File(System.getenv("TMP") + File.separator
								+ "Gisa" + File.separator + richieste[i]);
						f.delete();
					}
					System.out
							.println("Richiesta Effettuata codice di ritorno : "
									+ code);
				} else {
					// Past, future or undated requests are deleted without being sent.
					File f = new File(System.getenv("TMP") + File.separator
							+ "Gisa" + File.separator + richieste[i]);
					f.delete();
				}
			}
		}
	}

	/** Elementi e attributi che XMLEncoder scrive per mappe e liste di stringhe */
	static final List<String> CONSENTITI = Arrays.asList("java", "java version",
			"java class=java.beans.XMLDecoder", "object", "object class=java.util.HashMap",
			"object class=java.util.ArrayList", "object id", "object idref", "void",
			"void method=put", "void method=add", "string", "char", "char code", "null");

	/**
	 * Legge il file di una richiesta se contiene solo elementi CONSENTITI, cosi'
	 * XMLDecoder non crea altri oggetti e non chiama altri metodi
	 * 
	 * @param f file della richiesta
	 * 
	 * @return byte[] contenuto del file, null se illeggibile o non consentito
	 */
	static byte[] leggiRichiesta(File f) {
		try {
			byte[] dati = Files.readAllBytes(f.toPath());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE is refused. If the parser lacks this feature, setFeature throws and
			// every file is rejected.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList elementi = dbf.newDocumentBuilder()
					.parse(new ByteArrayInputStream(dati)).getElementsByTagName("*");
			for (int i = 0; i < elementi.getLength(); i++) {
				Node e = elementi.item(i);
				NamedNodeMap attributi = e.getAttributes();
				// Each element name must be listed. Each attribute must match either "element
				// attribute", with any value, or "element attribute=value", e.g. object
				// class=java.util.HashMap.
				boolean consentito = CONSENTITI.contains(e.getNodeName());
				for (int j = 0; j < attributi.getLength(); j++) {
					String a = e.getNodeName() + " " + attributi.item(j).getNodeName();
					consentito &= CONSENTITI.contains(a)
							|| CONSENTITI.contains(a + "=" + attributi.item(j).getNodeValue());
				}
				if (!consentito) {
					return null;
				}
			}
			return dati;
		} catch (Exception e) {
			// Unreadable files, malformed XML and elements that are not allowed all give null
			// alike.
			return null;
		}
	}

	/**
	 * Calcola la differenza tra due date
	 * 
	 * @param one prima data da confrontare
	 * @param two seconda data da confrontare
	 * 
	 * @return long della differenza tra le due date
	 */
	public static long differenceLong(Date one, Date two) {
		return one.getTime() - two.getTime();
	}

	/**
	 * Calcola la differenza tra due date espressa in giorni
	 * 
	 * @param one prima data da confrontare
	 * @param two seconda data da confrontare
	 * 
	 * @return String della differenza tra le due date in giorni
	 */
	public static String differenceDay(Date one, Date two) {
		// Whole days, truncated toward zero: 36 hours gives "1", minus 23 hours gives "0".
		return Long.toString(differenceLong(one, two) / (24 * 60 * 60 * 1000));
	}

	/**
	 * Submita la form
	 * 
	 * @return int codice di ritorno
	 */
	public int doSubmitForm() {
		// 404 is returned whenever an exception occurs, so the caller keeps the file.
		int code = 404;
		try {
			System.out.println("submit della form ... inizio");

			URL con = new URL(header.get("url"));
			System.out.println("URL INVOCATA " + header.get("url"));
			System.out.println("PARAMETRI " + getQueryUrl());
			HttpURLConnection http = (HttpURLConnection) con.openConnection();

      // Without a session_id parameter the cookie is sent as JSESSIONID=null.
      http.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
			
      http.setDoOutput(true);
			http.setRequestMethod("POST");

			OutputStreamWriter wr = new OutputStreamWriter(
					http.getOutputStream());
			// Values are percent-encoded as UTF-8. Keys are written as they stand, in the platform
			// default charset.
			wr.write(getQueryUrl());
			wr.flush();
			wr.close();

			// For an error status getContent throws, so the result stays 404 instead of the real
			// code.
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
		// Keys follow HashMap order and the string starts with "&": {a=[x, y z]} gives
		// "&a=x&a=y+z". Empty or null keys are skipped, and a null list or value throws
		// NullPointerException.
		Iterator<String> itKey = parametri.keySet().iterator();
		while (itKey.hasNext()) {
			String chiave = itKey.next();
			ArrayList<String> lista = parametri.get(chiave);
			for (String val : lista) {
				if (chiave != null && !"".equals(chiave)) {
					queryUrl += "&" + chiave + "=" + URLEncoder.encode(val, StandardCharsets.UTF_8);
				}
			}
		}
		return queryUrl;
	}

	/**
	 * Implementazione del thread
	 */
	public void run() {
		while (true) {
			try {
				// Runtime exceptions are not caught here, so one of them ends the thread.
				deserializer();
				// Whole seconds only: 1500 ms prints 1.
				System.out.println("sleep " + sleepingTime / 1000 + " sec");
				Thread.sleep(sleepingTime);
			} catch (FileNotFoundException e) {
			} catch (InterruptedException e) {
				// Sets the interrupt flag again and leaves the loop, ending the thread.
				t.interrupt();
				return;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
}
