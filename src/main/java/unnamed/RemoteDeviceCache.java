/*
 * Caches remote controls as ExpiringSession entries in an XML file in the app's cache directory.
 * Each public call reads the whole file and drops expired entries. saveRemote then writes the full
 * list back, so after a save the file holds no entry that had already expired. Nothing is kept in
 * memory between calls; the singleton has no fields of its own.
 */
package unnamed;

import android.util.Xml;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.ui.entity.ExpiringSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * 缓存多个遥控器
 */
public final class RemoteDeviceCache {
	private static RemoteDeviceCache instance = null;
	private static String FILE_NAME = "RemoteDevices.xml";

	public static RemoteDeviceCache getInstance() {
		if (instance == null) {
			instance = new RemoteDeviceCache();
		}

		return instance;
	}

	/**
	 * 获得缓存的非过期遥控器
	 * */
	public static List<ExpiringSession> getValidRemotes() {
		// readRemotes returns null only after a read or parse failure, and that null is passed on
		// to the caller; a missing file gives an empty list.
		List<ExpiringSession> remotes = readRemotes();
		if (remotes != null) {
			List<ExpiringSession> remotes2 = new ArrayList<ExpiringSession>(remotes);
			long ct = System.currentTimeMillis();
			// Loops over a copy so that removing from remotes does not break the iteration. An
			// entry is dropped when its expiry time in milliseconds is before now; one equal to
			// now is kept.
			for (ExpiringSession remote : remotes2) {
				Long et = remote.getExpiryTime();
				if (et < ct) remotes.remove(remote);
			}
		}

		return remotes;
	}

	/**
	 * 保存遥控器，有相同的事先删除
	 * */
	public static void saveRemote(ExpiringSession remote) {
		// Any entry with the same id is removed before the new one is appended, so ids stay unique
		// and the new entry goes last. Because the list comes from getValidRemotes, expired
		// entries are also dropped from the file on this write.
		List<ExpiringSession> remotes = getValidRemotes();
		if (remotes == null || remotes.size() == 0) {
			remotes = new ArrayList<ExpiringSession>();
		}
		else {
			List<ExpiringSession> remotes2 = new ArrayList<ExpiringSession>(remotes);
			for (ExpiringSession es : remotes2) {
				if (es.getId().equals(remote.getId())) remotes.remove(es);
			}
		}

		remotes.add(remote);
		writeRemotes(remotes);
	}

	private static void writeRemotes(List<ExpiringSession> remotes) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		File file = new File(PhoneCallApplication.getInstance().getCacheDir().getAbsolutePath(), FILE_NAME);
		FileOutputStream fos = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			// An empty list removes the file, which readRemotes then reports as an empty list.
			if (remotes == null || remotes.size() == 0) {
				file.delete();
				return;
			}

			// The file gets a remotes root with one remote element per entry; id is that element's
			// only attribute, and name and expiryTime are child elements holding text.
			fos = new FileOutputStream(file);
			xmlSerializer.setOutput(fos, "utf-8");
			xmlSerializer.startDocument("utf-8", true);
			xmlSerializer.startTag(null, "remotes");
			for (ExpiringSession es : remotes) {
				xmlSerializer.startTag(null, "remote");
				xmlSerializer.attribute(null, "id", es.getId());
				xmlSerializer.startTag(null, "name");
				xmlSerializer.text(es.getName());
				xmlSerializer.endTag(null, "name");
				xmlSerializer.startTag(null, "expiryTime");
				xmlSerializer.text(String.valueOf(es.getExpiryTime()));
				xmlSerializer.endTag(null, "expiryTime");
				xmlSerializer.endTag(null, "remote");
			}
			xmlSerializer.endTag(null, "remotes");
			xmlSerializer.endDocument();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds entries from the file that writeRemotes produces. The id is taken from attribute
	 * index 0, which relies on it being the first attribute as written. Each entry is added to the
	 * list at its closing remote tag. Any exception, including a bad expiryTime number, makes it
	 * return null instead of a partial list.
	 */
	private static List<ExpiringSession> readRemotes() {
		List<ExpiringSession> remotes = new ArrayList<ExpiringSession>();
		ExpiringSession remote = null;
		FileInputStream fis = null;
		try {
			File file = new File(PhoneCallApplication.getInstance().getCacheDir().getAbsolutePath(), FILE_NAME);
			if (!file.exists()) {
				return remotes;
			}
			fis = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(fis, "utf-8");
			Integer event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {
					case XmlPullParser.START_TAG:
						if ("remotes".equals(parser.getName())) {
							remotes = new ArrayList<ExpiringSession>();
						}
						else if ("remote".equals(parser.getName())) {
							remote = new ExpiringSession();
							remote.setId(parser.getAttributeValue(0));
						}
						else if ("name".equals(parser.getName())) {
							remote.setName(parser.nextText());
						}
						else if ("expiryTime".equals(parser.getName())) {
							remote.setExpiryTime(Long.valueOf(parser.nextText()));
						}
						break;
					case XmlPullParser.END_TAG:
						if ("remote".equals(parser.getName())) {
							remotes.add(remote);
							remote = null;
						}
					default:
						break;
				}
				event = parser.next();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			remotes = null;
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return remotes;
	}
}
