/*
 * Supplies league data to the menu: getContent reads the built-in league from the jar or the
 * downloaded one from the "LEAGUE" record store. start and download both go through begin, which
 * cancels the previous transfer and starts a thread running run. run fetches the catalogue or a
 * league, reports progress to host, and under host's lock stores the result and calls back. The
 * transfer counter is the shared state that decides whether a finishing thread may report; cancel
 * increments it and closes the registered connection.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The league store: content 0 is the built-in league, content 1 the downloaded one, kept in a
 * record store. The catalogue and the leagues come from the content server at the Content-URL
 * property, each transfer in a thread of its own that reports back to the menu.
 */
class ContentStore implements Runnable {
	private MIDlet midlet;
	private MenuScreen host;
	private String locale;
	private RecordStore store;
	private String[] titles;
	private String[] descriptions;
	private HttpConnection connection;
	private boolean running;
	/** Counts the transfers; a thread whose transfer is no longer the current one stays quiet. */
	private int transfer;
	/**
	 * -1 asks for the catalogue, any other value for the league at that index.
	 */
	private int request;
	/** Message text 104 + index: 0 failure, 1 connecting, 2 downloading. */
	private int message;
	/**
	 * Reset at construction and by each begin; elapsed counts from it.
	 */
	private long startTime;

	public ContentStore(MIDlet midlet, MenuScreen host, String locale) {
		this.midlet = midlet;
		this.host = host;
		this.locale = locale;
		startTime = System.currentTimeMillis();
	}

	public byte[] getContent(int i) {
		try {
			if (i == 0) {
				// Room for 32 teams, 42 + 32 × 360 = 11562 bytes; a shorter resource leaves zeros.
				return ResourceLoader.readResource("/international.bin", 42 + 32 * 360);
			}
			if (i == 1) {
				if (store == null) {
					// Opening without create throws when nothing was downloaded, which returns
					// null.
					store = RecordStore.openRecordStore("LEAGUE", false);
				}
				return store.getRecord(1);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public String[] getTitles() {
		return titles;
	}

	public String[] getDescriptions() {
		return descriptions;
	}

	// the catalogue
	public void start() {
		begin(-1, 1);
	}

	public void download(int i) {
		begin(i, 2);
	}

	/**
	 * Synchronized like cancel, so the transfer number and request change together before the new
	 * thread reads them.
	 */
	private synchronized void begin(int what, int msg) {
		cancel();
		request = what;
		message = msg;
		running = true;
		startTime = System.currentTimeMillis();
		new Thread(this).start();
	}

	public void run() {
		int id;
		int what;
		synchronized (this) {
			id = transfer;
			what = request;
		}
		HttpConnection c = null;
		InputStream in = null;
		try {
			String url = midlet.getAppProperty("Content-URL");
			c = (HttpConnection) Connector.open(url + (what < 0 ? "list?locale=" + locale : "get?n=" + what));
			synchronized (this) {
				// A transfer cancelled while connecting gives up here; otherwise the connection is
				// registered so cancel can close it.
				if (id != transfer) {
					throw new Exception();
				}
				connection = c;
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception();
			}
			// The length is -1 when unknown, and then no progress is shown; 5000 of 10000 bytes
			// reports 50.
			int length = (int) c.getLength();
			in = c.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				data.write(buf, 0, n);
				if (length > 0) {
					host.setProgress(data.size() * 100 / length);
				}
			}
			byte[] bytes = data.toByteArray();
			// ResourceLoader draws each frame under the host lock, so results never appear halfway
			// through a frame.
			synchronized (host) {
				if (id != transfer) {
					return;
				}
				if (what < 0) {
					readCatalogue(new String(bytes, "ISO-8859-1"));
					running = false;
					host.loadDownloadList();
				} else {
					// The open store is closed before deletion; the delete's exception is ignored
					// when no store exists yet.
					closeStore();
					try {
						RecordStore.deleteRecordStore("LEAGUE");
					} catch (Exception ex) {
					}
					store = RecordStore.openRecordStore("LEAGUE", true);
					// The league becomes the only record, id 1, which getContent reads.
					store.addRecord(bytes, 0, bytes.length);
					running = false;
					host.showDownloadScreen();
				}
			}
		} catch (Exception ex) {
			synchronized (host) {
				if (id == transfer) {
					running = false;
					message = 0;
					host.showExitScreen(0);
				}
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	// one line per league: title|description
	private void readCatalogue(String text) {
		// Lines are split on '\n' and empty ones are dropped. A line without '|' makes substring
		// throw, and run then reports failure.
		Vector lines = new Vector();
		int p = 0;
		while (p < text.length()) {
			int end = text.indexOf('\n', p);
			if (end < 0) {
				end = text.length();
			}
			if (end > p) {
				lines.addElement(text.substring(p, end));
			}
			p = end + 1;
		}
		titles = new String[lines.size()];
		descriptions = new String[lines.size()];
		for (int i = 0; i < titles.length; i++) {
			String line = (String) lines.elementAt(i);
			int bar = line.indexOf('|');
			titles[i] = line.substring(0, bar);
			descriptions[i] = line.substring(bar + 1);
		}
	}

	/** 1 when the catalogue is loaded and nothing is running. */
	public int getStatus() {
		return titles != null && !running ? 1 : 0;
	}

	public int getMessageIndex() {
		return message;
	}

	public int elapsed() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	// stops any transfer quietly
	public synchronized void cancel() {
		// Makes the id held by any running thread stale, so it finishes without reporting.
		transfer++;
		running = false;
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception ex) {
			}
			connection = null;
		}
	}

	public void abort() {
		cancel();
	}

	public void close() {
		cancel();
		// Also closes the store, which getContent reopens on its next call.
		closeStore();
	}

	private void closeStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
			store = null;
		}
	}
}
