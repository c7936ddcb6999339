/*
 * Tests a MIDlet that backs up every record store to one file and restores them, by running its
 * JAR in the headless emulator and firing its commands as the soft keys would. The static helpers
 * wait for a screen by title and fire commands on it. The record stores the test opens are the
 * MIDlet's own, so each backup test first rebuilds them with known ids. Every test begins on the
 * MIDlet's form, and the bytes on disk are checked against a format built by hand.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the suite JAR in the headless emulator and drives it by its commands. */
public class RMSBackupTest {

	/**
	 * The emulator's file system root for c: lies under the home set below, so this is the real
	 * file behind the form's default path.
	 */
	static final File ARCHIVE = new File("target/home/.microemulator/filesystem/c:/other/RMSBackup.rms");

	@BeforeClass
	public static void startPhone() {
		// Set before the emulator starts so that its file system and record stores live under
		// target.
		System.setProperty("user.home", new File("target/home").getAbsolutePath());
		// The default folder must exist for a backup to succeed, unlike the missing folder in the
		// exception test.
		ARCHIVE.getParentFile().mkdirs();
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "target/RMSBackup.jar" });
	}

	@Before
	public void startMIDlet() throws Exception {
		// A test may end on the form or in the launcher, so the MIDlet is exited first when it
		// still runs.
		if (!screen(null).getTitle().equals("Launcher"))
			fire("Выход");
		screen("Launcher");
		fire("Start");
		screen("RMSBackup");
	}

	/** Waits for a screen with the title (any for null). */
	static Displayable screen(String title) throws InterruptedException {
		Displayable d = null;
		// Polls 200 times at 25 ms, so a screen gets about five seconds to appear.
		for (int i = 0; i < 200; i++, Thread.sleep(25)) {
			try {
				// While one MIDlet ends and the launcher starts there is no display access yet, so
				// the lookup is retried.
				d = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
			} catch (NullPointerException e) { // between two MIDlets
			}
			if (d != null && (title == null || title.equals(d.getTitle())))
				return d;
		}
		throw new AssertionError(title + " expected, not " + d.getTitle());
	}

	/** Fires the current screen's command with the label, as its soft key does. */
	static void fire(String label) {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (Object ui : da.getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label)) {
				// Calls the listener directly, so it runs on the test thread.
				da.commandAction(c, da.getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	static TextField archive() throws InterruptedException {
		return (TextField) ((Form) screen("RMSBackup")).get(0);
	}

	static void assertAlert(String title, String text) throws InterruptedException {
		Alert alert = (Alert) screen(title);
		if (text != null)
			assertEquals(text, alert.getString());
		// A FOREVER timeout keeps the alert up until OK is fired, which must bring back the form.
		assertEquals(Alert.FOREVER, alert.getTimeout());
		fire("OK");
		screen("RMSBackup");
	}

	/** Store "a": ids 1 "x", 2 deleted, 3 "z", 4 empty; store "b": id 1 "b". Then backs them up. */
	static void backup() throws Exception {
		// Deleting every store first makes ids restart at 1, so the expected ids below hold.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			RecordStore.deleteRecordStore(names[i]);
		}
		RecordStore a = RecordStore.openRecordStore("a", true);
		a.addRecord("x".getBytes(), 0, 1);
		// Id 2 is taken and then deleted, leaving a gap that the archive must record.
		a.deleteRecord(a.addRecord("y".getBytes(), 0, 1));
		a.addRecord("z".getBytes(), 0, 1);
		a.addRecord(null, 0, 0);
		a.closeRecordStore();
		RecordStore b = RecordStore.openRecordStore("b", true);
		b.addRecord("b".getBytes(), 0, 1);
		b.closeRecordStore();
		fire("Архивирование");
		screen("Launcher");
	}

	@Test
	public void startShowsFormWithDefaultArchive() throws Exception {
		assertEquals("Архив:", archive().getLabel());
		assertEquals("/c:/other/RMSBackup.rms", archive().getString());
	}

	@Test
	public void aboutShowsAlertAndReturnsToForm() throws Exception {
		fire("О программе");
		assertAlert("О программе", "RMSBackuper\r\nPetrov A.A.\r\nt. Exampletown, 2007");
	}

	@Test
	public void backupWritesEveryStoreAndEnds() throws Exception {
		backup();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Expected layout: signature, store count, then per store its name and next id, followed
		// by every id below the next id, '+' with length and bytes or '-' alone.
		out.writeInt(0x524D5300);
		out.writeInt(2);
		// Stores are written in the order this call lists them.
		for (String name : RecordStore.listRecordStores()) {
			out.writeUTF(name);
			if (name.equals("a")) {
				// Next id 5 for "a" means ids 1 to 4 follow, 2 as deleted.
				out.writeInt(5);
				out.writeInt(1); out.writeChar('+'); out.writeInt(1); out.write('x');
				out.writeInt(2); out.writeChar('-');
				out.writeInt(3); out.writeChar('+'); out.writeInt(1); out.write('z');
				out.writeInt(4); out.writeChar('+'); out.writeInt(0);
			} else {
				out.writeInt(2);
				out.writeInt(1); out.writeChar('+'); out.writeInt(1); out.write('b');
			}
		}
		assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(ARCHIVE.toPath()));
	}

	@Test
	public void backupToMissingFolderShowsException() throws Exception {
		archive().setString("/c:/missing/RMSBackup.rms");
		fire("Архивирование");
		assertAlert("Exception:", null);
	}

	@Test
	public void restoreGivesBackIdsRecordsAndNextId() throws Exception {
		backup();
		RecordStore a = RecordStore.openRecordStore("a", false);
		a.setRecord(1, "changed".getBytes(), 0, 7);
		a.addRecord("new".getBytes(), 0, 3);
		a.closeRecordStore();
		RecordStore.deleteRecordStore("b");
		// The backup ended the MIDlet, so it is started again before the restore.
		startMIDlet();
		fire("Разархивирование");
		screen("Launcher");
		a = RecordStore.openRecordStore("a", false);
		assertArrayEquals("x".getBytes(), a.getRecord(1));
		assertEquals(3, a.getNumRecords()); // 2 is deleted
		assertArrayEquals("z".getBytes(), a.getRecord(3));
		assertEquals(0, a.getRecordSize(4));
		// Next id 5 shows that the gap at 2 and the ids were rebuilt rather than appended.
		assertEquals(5, a.getNextRecordID());
		a.closeRecordStore();
		RecordStore b = RecordStore.openRecordStore("b", false);
		assertArrayEquals("b".getBytes(), b.getRecord(1));
		assertEquals(2, b.getNextRecordID());
		b.closeRecordStore();
	}

	@Test(timeout = 9000)
	public void restoreWaitsForTheFileOffTheCommandThread() throws Exception {
		ARCHIVE.delete();
		// A named pipe makes the MIDlet's read block until the write below, which needs mkfifo on
		// the host.
		new ProcessBuilder("mkfifo", ARCHIVE.getPath()).start().waitFor();
		fire("Разархивирование"); // reading the pipe waits for the write below
		// If the read ran on the command thread, fire would not return, this write would never
		// happen and the timeout would fail the test; these bytes are the signature with zero
		// stores.
		Files.write(ARCHIVE.toPath(), new byte[] { 'R', 'M', 'S', 0, 0, 0, 0, 0 });
		screen("Launcher");
	}

	@Test
	public void restoreOfBadFiles() throws Exception {
		backup();
		Files.write(ARCHIVE.toPath(), "no archive".getBytes());
		startMIDlet();
		fire("Разархивирование");
		screen("Launcher");
		RecordStore a = RecordStore.openRecordStore("a", false);
		// A wrong signature leaves the existing store "a" as it was, still with next id 5.
		assertEquals(5, a.getNextRecordID());
		a.closeRecordStore();

		// signature, 1 store "c" with next id 2, id 1 '+' of 1000 bytes
		Files.write(ARCHIVE.toPath(), new byte[] { 'R', 'M', 'S', 0, 0, 0, 0, 1, 0, 1, 'c', 0, 0, 0, 2,
				0, 0, 0, 1, 0, '+', 0, 0, 3, (byte) 0xE8 });
		startMIDlet();
		fire("Разархивирование");
		assertAlert("Exception:", "Invalid record length: 1000");
	}

	@Test
	public void exitEnds() throws Exception {
		fire("Выход");
		screen("Launcher");
	}
}
