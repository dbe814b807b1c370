/*
 * Swing panel for the NPC drop manager window: a two-line header with the NPC name and revision, a
 * read-only wrapped explanation, and a button at the bottom. The button is public so the owning
 * window can attach its own listener. setNpcInfo refreshes both header labels for each NPC.
 */
package com.alrevia.xyren.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public final class DropEditor extends JPanel {
	/** Opens the website Drop Manager for the shown NPC. */
	public final JButton openButton;
	private final JLabel npcLabel;
	private final JLabel revisionLabel;
	private final JTextArea explanation;

	public DropEditor() {
		// 12-pixel horizontal and vertical gaps between the header, the text and the button
		// regions.
		super(new BorderLayout(12, 12));
		openButton = new JButton("Open audited manager");
		npcLabel = new JLabel("NPC drops", JLabel.CENTER);
		revisionLabel = new JLabel("Revision unavailable", JLabel.CENTER);
		explanation = new JTextArea();

		setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
		npcLabel.setFont(npcLabel.getFont().deriveFont(Font.BOLD, 17f));
		revisionLabel.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		revisionLabel.setForeground(new Color(76, 120, 78));
		// Zero rows with one column stacks the two labels vertically, one row per label added.
		JPanel header = new JPanel(new GridLayout(0, 1, 0, 5));
		header.add(npcLabel);
		header.add(revisionLabel);
		explanation.setEditable(false);
		explanation.setLineWrap(true);
		explanation.setWrapStyleWord(true);
		// Non-opaque so the text area shows the panel background rather than its own fill.
		explanation.setOpaque(false);
		explanation.setText("NPC drops now use immutable MySQL revisions. The audited manager supports weighted, independent, and scripted rules, records who published each change, and can roll back any revision. No drop data is written through the game packet stream.");
		openButton.setToolTipText("Open this NPC in the authenticated website Drop Manager.");
		add(header, BorderLayout.NORTH);
		add(explanation, BorderLayout.CENTER);
		add(openButton, BorderLayout.SOUTH);
	}

	public void setNpcInfo(int npcId, String npcName, String revision) {
		npcLabel.setText(npcName + "  (#" + npcId + ")");
		// revision must be non-null and at least 12 characters long, because only its first 12 are
		// shown and substring throws on anything shorter.
		revisionLabel.setText("live MySQL revision " + revision.substring(0, 12));
	}
}
