/*
 * Copies every record store visible to this MIDlet into one file, and rebuilds the stores from
 * that file. The form holds an editable archive path, and the backup and restore commands each run
 * on a new thread so that file and record store work stays off the event thread. The archive holds
 * a signature and a store count. For each store it then holds the name and next record id, and one
 * entry per id from 1 upward: either '+' with a length and bytes, or '-' for a gap. On success
 * both paths quit the MIDlet; on failure they show the exception message in an alert.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class RMSBackup extends MIDlet implements CommandListener {
	
	private Display display;
	private Form form;
	
	private Command commandExit = new Command("Выход", Command.BACK, 0);
	private Command commandAbout = new Command("О программе", Command.ITEM, 0);
	private Command commandBackup = new Command("Архивирование", Command.ITEM, 0);
	private Command commandRestore = new Command("Разархивирование", Command.ITEM, 0);
	
	private TextField archive;
	
	public RMSBackup() {
		display = Display.getDisplay(this);
		form = new Form("RMSBackup");
		form.addCommand(commandExit);
		form.addCommand(commandAbout);
		form.addCommand(commandBackup);
		form.addCommand(commandRestore);
		form.setCommandListener(this);

		archive = new TextField("Архив:", "/c:/other/" + getAppProperty("MIDlet-Name") + ".rms", 255, TextField.ANY); 
		form.append(archive);
	}

	public void startApp() {
		display.setCurrent(form);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	private void quitApp() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable screen) {
		// Comparing by reference works because each command is a single field instance created
		// once.
		if (command == commandExit) 
			quitApp();
		else if (command == commandBackup) 
			new Thread() { public void run() { store(); } }.start();
		else if (command == commandRestore) 
			new Thread() { public void run() { restore(); } }.start();
		else if (command == commandAbout) {
			Alert alert = new Alert("О программе");
			alert.setTimeout(Alert.FOREVER);
			alert.setString("RMSBackuper\r\nPetrov A.A.\r\nt. Exampletown, 2007");
			display.setCurrent(alert, form);
		}
	}

	private void store() {
		RecordStore store = null;
		try {
			FileConnection fc = (FileConnection) Connector.open("file://" + archive.getString(), Connector.READ_WRITE); 
			// A fresh file is created so that no bytes of an older, longer archive remain after
			// the new end.
			if (fc.exists()) 
				fc.delete(); 
			fc.create();
			DataOutputStream stream = fc.openDataOutputStream();
			// archive signature "RMS\0"
			stream.writeInt(0x524D5300);
			String[] list = RecordStore.listRecordStores();
			if (list != null) {
				stream.writeInt(list.length);
				for (int i = 0; i < list.length; i++) {
					store = RecordStore.openRecordStore(list[i], false);
					stream.writeUTF(store.getName());
					// The next id is one past the highest id handed out, so deleted ids are
					// visited too. For example, ids 1 to 3 with 2 deleted give a next id of 4 and
					// the entries +, -, +.
					int nextId = store.getNextRecordID();
					stream.writeInt(nextId);
					for (int j = 1; j < nextId; j++) {
						try {
							byte[] data = new byte[store.getRecordSize(j)];
							store.getRecord(j, data, 0);
							stream.writeInt(j);
							stream.writeChar('+');
							stream.writeInt(data.length); 
							stream.write(data); 
							data = null;
						} catch (Exception e) {
							// record was deleted, keep its id as a gap
							stream.writeInt(j);
							stream.writeChar('-');
						}
					}
					store.closeRecordStore();	
				}
			} else 
				stream.writeInt(0);
			stream.close(); 
			fc.close(); 
			quitApp();
		} catch (Exception e) {
			try {
				// Closes a store left open by a mid-loop failure; any error from this close is
				// ignored.
				store.closeRecordStore();
			} catch (Exception e2) {
			}
			Alert alert = new Alert("Exception:");
			alert.setTimeout(Alert.FOREVER);
			alert.setString(e.getMessage());
			display.setCurrent(alert, form);
		}
	}

	private void restore() {
		RecordStore store = null;
		try {
			FileConnection fc = (FileConnection) Connector.open("file://" + archive.getString(), Connector.READ); 
			long fileSize = fc.fileSize();
			DataInputStream stream = fc.openDataInputStream();
			// A file without the signature is read no further, and the MIDlet still quits below.
			if (stream.readInt() == 0x524D5300) {
				int cStore = stream.readInt();
				for (int i = 0; i < cStore; i++) {
					String name = stream.readUTF();
					try {
						// Deleting first makes the rebuilt store hand out ids from 1; a missing
						// store throws, and that is ignored.
						RecordStore.deleteRecordStore(name);
					} catch (Exception e) {
					}
					store = RecordStore.openRecordStore(name, true);
					int nextId = stream.readInt();
					// nextId is the store's next record id saved by store(), so ids 1 to
					// nextId-1 are read. For example, a next id of 4 means entries for ids 1, 2
					// and 3.
					for (int j = 1; j < nextId; j++) {
						// The saved id is discarded because addRecord regenerates the ids in the
						// same order.
						stream.readInt();
						char act = stream.readChar();
						// add a record for every id so that the original ids are preserved
						int index = store.addRecord(null, 0, 0);
						if (act == '+') {
							int length = stream.readInt();
							// This caps the buffer at the file size, so a 5000-byte archive
							// rejects a length of 6000.
							if (length < 0 || length > fileSize)
								throw new IOException("Invalid record length: " + length);
							byte[] data = new byte[length];
							stream.readFully(data); 
							store.setRecord(index, data, 0, data.length); 
						} else 
							store.deleteRecord(index);
					}
					store.closeRecordStore();	
				}
			}
			stream.close(); 
			fc.close(); 
			quitApp();
		}
		catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
			Alert alert = new Alert("Exception:");
			alert.setTimeout(Alert.FOREVER);
			alert.setString(e.getMessage());
			display.setCurrent(alert, form);
		}
	}

}
