/*
 * Exports memory records as comma-separated text to a file on external storage. The constructor
 * opens the file through InitFile; a caller then writes the header once, writes one row per
 * PyroDataItem and closes the file. Every write method returns at once when the file could not be
 * opened. An IOException is shown as a toast instead of being thrown, so a failed export leaves a
 * partial file rather than stopping the caller.
 */
package garrarix.pyrometer.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import garrarix.pyrometer.PyroActivity;
import garrarix.util.StorageFactory;

public class CSVDataWriter {

	/**
	 * Null when opening failed; every public method checks it before touching the file.
	 */
	protected FileWriter _fw;
	protected PyroActivity _pyroAct;

	public CSVDataWriter(PyroActivity _pa, String fname){
		_pyroAct = _pa;
		_fw = InitFile(fname);		//null if external storage is not writable
	}



	public void close (){
		if (_fw == null)
			return;
		try {
			_fw.close();
		} catch (IOException e) {
			// Close failures go to the debug toast, while the write methods use the regular one.
			_pyroAct.displayDebugToast("CSV Write Error " + e.getMessage());
		}
	}

	/**
	 * Writes 23 column titles in the order WriteRow fills them: index, name, then RF, RR, LR and
	 * LF as wheel indexes 0 to 3 with outside, center and inside each, then the four wheel
	 * averages, the axle and side averages, and notes.
	 */
	public void WriteHeader(){
		if (_fw == null)
			return;
		try {
			_fw.write("Mem Index, Name, " +
					"RF Outside, RF Center, RF Inside, RR Outside, RR Center, RR Inside, LR Outsdie, LR Center, LR Inside, LF Outside, LF Center, LF Inside, " +
					"RF Avg, RR Avg, LR Avg, LF Avg, Front Avg, Rear Avg, Right Avg, Left Avg, Notes\n");
		} catch (IOException e) {
			_pyroAct.displayToast("CSV Write Error " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void WriteRow(PyroDataItem pdi){
		if (_fw == null)
			return;

		try {
			// An index of -1 is written as the label Current Data instead of a number.
			if (pdi.getIndex() == -1)
				_fw.write("Current Data,");
			else
				_fw.write(pdi.getIndex() + ",");
			// The name is quoted with inner quotes doubled, so a"b becomes "a""b" and commas
			// inside it stay in one field; a null name leaves the field empty.
			if (pdi.getName() != null){
				_fw.write("\"");
				if (pdi.getName().contains("\""))
				{
					String FixString = pdi.getName().replace("\"", "\"\"");
					_fw.write(FixString);
				}
				else
					_fw.write(pdi.getName());
				_fw.write("\"");
			}

			// Closes the name field; the 12 temperatures follow wheel by wheel, each formatted
			// with the current StorageFactory units and resolution and followed by a comma.
			_fw.write(",");

			//Wheel temps
			for (int wheelIndex = 0; wheelIndex < 4; wheelIndex++)
				for (int tempIndex = 0; tempIndex < 3; tempIndex++)
					_fw.write(pdi.getTempString(
							StorageFactory.units,
							StorageFactory.resolution,
							wheelIndex, tempIndex) + ","
					);

				//Average temps
			for (int wheelIndex = 0; wheelIndex < 4; wheelIndex++)
				_fw.write(pdi.getWheelAvg(wheelIndex,
						StorageFactory.units,
						StorageFactory.resolution) + ",");
			// Axle and side averages come from PyroDataItem, each the mean of two wheel averages.
			_fw.write(pdi.getFrontAvg(StorageFactory.units,
					StorageFactory.resolution) + ",");
			_fw.write(pdi.getRearAvg(StorageFactory.units,
					StorageFactory.resolution) + ",");
			_fw.write(pdi.getRightAvg(StorageFactory.units,
					StorageFactory.resolution) + ",");
			_fw.write(pdi.getLeftAvg(StorageFactory.units,
					StorageFactory.resolution) + ",");

			//Notes
			String sNotes = pdi.getNotes();
			// Notes get the same quoting as the name and end the row with no trailing comma.
			if (sNotes != null){
				_fw.write("\"");
				if (sNotes.contains("\""))
				{
					String FixString = sNotes.replace("\"", "\"\"");
					_fw.write(FixString);
				}
				else
					_fw.write(sNotes);
				_fw.write("\"");
			}

			_fw.write("\n");

		} catch (IOException e) {
			_pyroAct.displayToast("CSV Write Error " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Creates a Garrarix folder under the external storage root and opens the named file inside
	 * it, replacing any existing content. Returns null when storage is not mounted writable or the
	 * writer cannot be opened, and the writes and close then do nothing. States not listed below
	 * return null without a toast.
	 */
	protected FileWriter InitFile(String name){
		FileWriter fileWriter = null;

		String storageState = Environment.getExternalStorageState();
		Log.v(this.toString(), "External media mounted state = " + storageState);
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {

			Log.v(this.toString(), "Going to write to a file.");
			File rootDirPath = Environment.getExternalStorageDirectory();
			File docsFolder = new File(rootDirPath, "Garrarix");

			Log.v(this.toString(),"Root directory = "+rootDirPath.getAbsolutePath());
			String filePath = rootDirPath.getAbsolutePath() + "/"+name;
			Log.v(this.toString(),"File to write to is present at "+filePath);

			if (!docsFolder.exists()) {
				docsFolder.mkdir();
			}			//create directory

			File fileWrite = new File(docsFolder, name);
			try {
				fileWriter = new FileWriter(fileWrite);
			} catch (IOException e) {
				_pyroAct.displayToast("CSV InitFile Error " + e.getMessage());
				Log.v(this.toString(), "IOException caught in initializing filewriter.");
				e.printStackTrace();
			}
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			_pyroAct.displayToast("CSV InitFile Error - MEDIA_MOUNTED_READ_ONLY");
			Log.v(this.toString(), "The media is read-only mounted.");
		}
		else if (Environment.MEDIA_NOFS.equals(storageState)||
				Environment.MEDIA_REMOVED.equals(storageState) ||
				Environment.MEDIA_UNMOUNTED.equals(storageState)) {
			_pyroAct.displayToast("CSV InitFile Error");
			Log.v(this.toString(), "There is some problem with the media.");
		}

		return fileWriter;
	}
}
