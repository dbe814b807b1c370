/*
 * A Swing dialog for picking several files at once that remembers the last folder between runs.
 * The constructor reads the stored folder path from a file in the data directory. chooseFiles
 * shows the dialog and, on approval, saves the current folder and returns the absolute paths of
 * the selected files, or returns null otherwise. lastDirectory is static, so all instances share
 * it.
 */
package com.alrevia.xyren.client.util.loader;

import com.alrevia.xyren.client.SignLink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * A file chooser to choose model files
 */
public class ModelFileChooser extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	private static final String NEWLINE = "\n";
	private final JFileChooser fileChooser;
	private static File lastDirectory = null;

	/**
	 * Updates only the shared static field; unlike saveDirectory, it does not write the storage
	 * file.
	 */
	public void rememberDirectory() {
		lastDirectory = fileChooser.getCurrentDirectory();
	}

	private String getStoragePath() {
		return SignLink.getDataDirPath() + "mLoader.dat";
	}

	private void loadDirectory() {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(getStoragePath(), "rw");
			// The stored format is a 4-byte length followed by that many bytes of the path,
			// written by saveDirectory in the platform default charset.
			byte[] data = new byte[raf.readInt()];
			raf.read(data);
			lastDirectory = new File(new String(data));
			raf.close();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(raf != null)
					raf.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveDirectory() {
		lastDirectory = fileChooser.getCurrentDirectory();
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(getStoragePath(), "rw");
			// Nothing is written when the chooser has no current directory.
			if(lastDirectory != null) {
				String path = lastDirectory.getAbsolutePath();
				byte[] pathBytes = path.getBytes();
				raf.writeInt(pathBytes.length);
				raf.write(pathBytes);
			}
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(raf != null)
					raf.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	public ModelFileChooser() {
		// Runs before the chooser is built, so the loaded folder can be applied as its starting
		// directory.
		loadDirectory();
		fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Pick .dat model file(s)");
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(lastDirectory != null) {
			fileChooser.setCurrentDirectory(lastDirectory);
		}
	}

	public String[] chooseFiles() {
		int returnValue = fileChooser.showOpenDialog(null);
		if(returnValue == JFileChooser.APPROVE_OPTION) {
			File[] files = fileChooser
					.getSelectedFiles();
			String[] fileNames = new String[files.length];
			int i = 0;
			for(File f : files)
				fileNames[i++] = f.getAbsolutePath();
			// The folder is saved only after an approved selection.
			saveDirectory();
			return fileNames;
		}
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		System.out.println("action");
	}
}
