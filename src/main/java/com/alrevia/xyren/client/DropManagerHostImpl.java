/*
 * Desktop DropManagerHost that shows the drop manager in one lazily built Swing frame and hands
 * resource reads and model export to CacheExporter. openDropManager builds the frame on the
 * calling thread, then fills and shows it on the event dispatch thread. Model file picking runs on
 * a separate thread, guarded by an atomic flag so that only one picker is open at a time.
 */
package com.alrevia.xyren.client;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.util.fileio.CacheExporter;
import com.alrevia.xyren.client.util.loader.ModelFileChooser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DropManagerHostImpl implements DropManagerHost {

	private JFrame frame;
	private DropEditor dropEditor;
	private ModelFileChooser modelChooser;
	/**
	 * True while a chooser thread runs; it is reset in finally, so an exception from the chooser
	 * does not block later requests.
	 */
	private final AtomicBoolean choosing = new AtomicBoolean();

	/**
	 * Built once and then reused; HIDE_ON_CLOSE keeps the frame and its editor alive after the
	 * user closes it, so isVisible tells whether the window is still open.
	 */
	private void createWindow() {
		if (frame == null) {
			dropEditor = new DropEditor();
			frame = new JFrame("NPC Drop Manager");
			frame.setContentPane(dropEditor);
			Dimension size = new Dimension(560, 300);
			frame.setSize(size);
			frame.setMinimumSize(size);
			frame.setLocationRelativeTo(null);
			frame.setAlwaysOnTop(true);
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		}
	}

	// DROP MANAGER HOST

	@Override
	public byte[] loadResource(final String path) {
		return CacheExporter.readFileBytes(path);
	}

	@Override
	public void applyModel(final Client settings) {
		CacheExporter.exportCache(settings, -1);
	}

	@Override
	public void chooseModelFiles(final Client settings) {
		// The chooser runs on its own thread; only one chooser at a time.
		if (!choosing.compareAndSet(false, true)) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					modelChooser = new ModelFileChooser();
					String[] paths = modelChooser.chooseFiles();
					// The chosen paths are written directly into the shared Client from this
					// background thread.
					settings.chosenModelFiles = paths;
					modelChooser.rememberDirectory();
					modelChooser.setVisible(false);
					modelChooser = null;
				} finally {
					choosing.set(false);
				}
			}
		}).start();
	}

	@Override
	public void openDropManager(final Client settings, final int npcId,
			final String npcName, final String revision, final String managerUrl) {
		createWindow();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Only a hidden window is refilled; while it is showing, a new request is refused
				// with a warning dialog and the current NPC stays on screen.
				if (!frame.isVisible()) {
					frame.setTitle("NPC Drops for \"" + npcName + "\" (" + npcId + ")");
					dropEditor.setNpcInfo(npcId, npcName, revision);
					// Old listeners are removed first so the button opens only the current NPC's
					// URL, not the URL of every NPC shown before.
					for (ActionListener a : dropEditor.openButton.getActionListeners()) {
						dropEditor.openButton.removeActionListener(a);
					}
					dropEditor.openButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							settings.openManagerUrl(managerUrl);
						}
					});
					frame.setVisible(true);
				} else {
					JOptionPane.showMessageDialog(frame, "Close the current NPC Drop Manager window first.", "Manager Already Open", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
	}
}
