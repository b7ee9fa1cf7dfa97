/*
 * Builds a window that takes width and height percentages, source and target folders, a name
 * prefix and suffix, and a subfolder flag, then scales every supported image into the target
 * folder. The Resize button calls startResize, which checks the inputs and counts images with
 * resizeTree in count-only mode. A positive count disables this window and opens an HProgressBar
 * with the settings packed into an Object array. process unpacks that array into
 * resizeInBackground, which runs resizeTree again in resize mode and writes scaled copies while
 * polling the bar for cancellation. The parent HFrm is disabled while this window is open, and
 * dispose enables it again.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Dialog that allows the batch processing of a directory of images, specifying the height and width
 * scale factors, directory paths and filename prefix and suffix options. 
 */
final class BtRsizer extends JFrame implements ProgressMonitorable {

	/**
	 * Parent window: it is disabled while this window is open, it parents the folder choosers, and
	 * it opens, saves and reports errors for images.
	 */
	private HFrm frame;
	/**
	 * Points at this window, so the anonymous listeners can pass it to HProgressBar as both owner
	 * and monitorable, and can disable or dispose it.
	 */
	private BtRsizer self = this;
	
	BtRsizer(HFrm parent) {
		
		super(Lang.strings.batchResizeTitle);
		
		this.frame = parent;
		
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		
		Insets small = new Insets(10, 10, 10, 20);
		Insets big = new Insets(13, 20, 17, 5); 
		
		// Scale parameters --
		
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(13, 20, 5, 5);
		mainPanel.add(new JLabel("* " + Lang.strings.widthLabel + ":"), c);
		
		c.gridx = 1;
		c.gridy = 1;
		c.insets = new Insets(10, 10, 5, 20);
		// Accepts numbers from 0 to 999 here, but startResize applies a stricter range of above 1
		// up to 999.
		final JTextField widthField = UIUtils.createNumericField("100", 6, false, new Double(0d), new Double(999d), null);
		widthField.setToolTipText(Lang.strings.widthTooltip);
		widthField.setColumns(4);
		
		JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel1.add(new JLabel(UIUtils.loadIcon("resize_horiz.png")));
		panel1.add(UIUtils.createSpacer(5, 1));
		panel1.add(widthField);
		panel1.add(new JLabel("%"));
		panel1.add(UIUtils.createSpacer(10, 1));
		// Starts selected, so width and height stay equal until the user unlocks them.
		final JToggleButton lockButton = UIUtils.createLockButton();
		lockButton.setSelected(true);
		panel1.add(lockButton);
		mainPanel.add(panel1, c);
		
		c.gridx = 0;
		c.gridy = 2;
		c.insets = new Insets(0, 20, 17, 5);
		mainPanel.add(UIUtils.createSpacer(1, 1), c);
		
		c.gridx = 1;
		c.gridy = 2;
		c.insets = new Insets(0, 10, 10, 20);
		final JTextField heightField = UIUtils.createNumericField("100", 6, false, new Double(0d), new Double(999d), null);
		heightField.setToolTipText(Lang.strings.heightTooltip);
		heightField.setColumns(4);
		
		JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel2.add(new JLabel(UIUtils.loadIcon("resize_vert.png")));
		panel2.add(UIUtils.createSpacer(5, 1));
		panel2.add(heightField);
		panel2.add(new JLabel("%"));
		mainPanel.add(panel2, c);
		
		// While the lock is on, leaving either field copies its text into the other field.
		// Example: typing 50 in the width field also sets the height field to 50.
		FocusListener lockFocusListener = new FocusListener() {
			public void focusLost(FocusEvent e) {
				if (lockButton.isSelected()) {
					JTextField src = (JTextField) e.getSource();
					if (src == widthField) {
						heightField.setText(src.getText());
					}
					else {
						widthField.setText(src.getText());
					}
				}
			}
			public void focusGained(FocusEvent e) {
			}
		};
		// Mirrors the text on every key release as well, so the other field updates while the user
		// types and not only when focus leaves.
		KeyAdapter lockKeyListener = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (lockButton.isSelected()) {
					JTextField src = (JTextField) e.getSource();
					if (src == widthField) {
						heightField.setText(src.getText());
					}
					else {
						widthField.setText(src.getText());
					}
				}
			}
		};
		
		heightField.addFocusListener(lockFocusListener);
		heightField.addKeyListener(lockKeyListener);
		widthField.addFocusListener(lockFocusListener);
		widthField.addKeyListener(lockKeyListener);
		
		// Mandatory parameters --
		
		c.gridx = 0;
		c.gridy = 3;
		c.insets = big;
		mainPanel.add(new JLabel("* " + Lang.strings.sourceFolderLabel + ":"), c);
		
		c.gridx = 1;
		c.gridy = 3;
		c.insets = small;
		final JTextField sourceField = new JTextField();
		sourceField.setColumns(30);
		sourceField.setToolTipText(Lang.strings.sourceFolderTooltip);
		
		JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel3.add(sourceField);
		panel3.add(UIUtils.createSpacer(5, 0));
		final JButton sourceBrowseBt = new JButton(Lang.strings.browse, UIUtils.loadIcon("file_open.png"));
		panel3.add(sourceBrowseBt);
		mainPanel.add(panel3, c);
		
		c.gridx = 0;
		c.gridy = 4;
		c.insets = big;
		mainPanel.add(new JLabel("* " + Lang.strings.targetFolderLabel + ":"), c);
		
		c.gridx = 1;
		c.gridy = 4;
		c.insets = small;
		final JTextField targetField = new JTextField();
		targetField.setColumns(30);
		targetField.setToolTipText(Lang.format(Lang.strings.targetFolderTooltip));
		
		JPanel panel4 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel4.add(targetField);
		panel4.add(UIUtils.createSpacer(5, 0));
		final JButton targetBrowseBt = new JButton(Lang.strings.browse, UIUtils.loadIcon("file_open.png"));
		panel4.add(targetBrowseBt);
		mainPanel.add(panel4, c);
		
		// Optional parameters --
		
		c.gridx = 0;
		c.gridy = 5;
		c.insets = big;
		mainPanel.add(new JLabel(Lang.strings.prefixLabel + ":"), c);
		
		c.gridx = 1;
		c.gridy = 5;
		c.insets = small;
		final JTextField prefixField = new JTextField();
		prefixField.setColumns(30);
		prefixField.setToolTipText(Lang.strings.prefixTooltip);
		mainPanel.add(prefixField, c);
		
		c.gridx = 0;
		c.gridy = 6;
		c.insets = big;
		mainPanel.add(new JLabel(Lang.strings.suffixLabel + ":"), c);
		
		c.gridx = 1;
		c.gridy = 6;
		c.insets = small;
		final JTextField suffixField = new JTextField();
		suffixField.setColumns(30);
		suffixField.setToolTipText(Lang.strings.suffixTooltip);
		mainPanel.add(suffixField, c);
		
		c.gridx = 0;
		c.gridy = 7;
		c.insets = new Insets(10, 20, 10, 5);
		mainPanel.add(new JLabel(Lang.strings.includeSubfoldersLabel), c);
		
		c.gridx = 1;
		c.gridy = 7;
		c.insets = small;
		final JCheckBox includeSubfoldersCb = new JCheckBox();
		includeSubfoldersCb.setSelected(true);
		mainPanel.add(includeSubfoldersCb, c);
		
		// Buttons --
		
		JButton okButton = new JButton(Lang.strings.resize , UIUtils.loadIcon("green_tick.gif"));
		UIUtils.addEnterKeyListener(okButton);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Returns null when a check fails or no images are found, and then nothing else
				// happens.
				Integer progressMax =
					BtRsizer.this.startResize(sourceField.getText(), targetField.getText(), prefixField.getText(), 
							suffixField.getText(), includeSubfoldersCb.isSelected(),
							widthField.getText(), heightField.getText());
				if (progressMax != null) {
					// Disables this window during the run so its settings can't change.
					// resizeInBackground enables it again on both success and failure.
					BtRsizer.this.self.setEnabled(false);
					// The fields are read again here. The entries are at indexes 0 to 7, and
					// process casts them by index, so their order and types must match that
					// method.
					Object[] actionArgs = new Object[] {sourceField.getText(), targetField.getText(), prefixField.getText(), 
							suffixField.getText(), includeSubfoldersCb.isSelected(), 
							parsePercent(widthField.getText()), parsePercent(heightField.getText()), progressMax
						};	
					new HProgressBar(
							BtRsizer.this.self, BtRsizer.this.self, BtRsizer.this.frame,
							Lang.strings.resizingTitle, "Resized %d of " + progressMax, 
							0, progressMax, actionArgs);
				}
			}
		});
		
		JButton cancelButton = new JButton(Lang.strings.cancel , UIUtils.loadIcon("red_cross.gif"));
		UIUtils.addEnterKeyListener(cancelButton);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BtRsizer.this.self.dispose();
			}
		});
		
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		c.gridx = 0;
		c.gridy = 8;
		c.insets = new Insets(5, 20, 15, 20);
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(buttonsPanel, c);
		
		// Event Handling --
		
		sourceBrowseBt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Writes the chosen path into the field before the chooser closes, and only when a
				// selection exists.
				JFileChooser dialog = new JFileChooser() {
					public void approveSelection() {
						File f = getSelectedFile();
						if (f != null) {
							sourceField.setText(f.getAbsolutePath());
						}
						super.approveSelection();
					}
				};
				dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				dialog.showOpenDialog(BtRsizer.this.frame);
			}
		});
		
		targetBrowseBt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser dialog = new JFileChooser() {
					public void approveSelection() {
						File f = getSelectedFile();
						if (f != null) {
							targetField.setText(f.getAbsolutePath());
						}
						super.approveSelection();
					}
				};
				dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				dialog.showOpenDialog(BtRsizer.this.frame);
			}
		});
		
		// Main settings --
		
		setIconImage(UIUtils.loadImage("batch_resize_small.png"));
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setContentPane(mainPanel);
		pack();
		setLocationRelativeTo(this.frame);
		// Disable parent window
		frame.setEnabled(false);
		setVisible(true);
	}
	
	public final void dispose() {
		// Re-enable parent window and bring to front
		frame.setEnabled(true);
		// Brings the parent back to the front after it was disabled in the constructor.
		frame.setVisible(true);
		super.dispose();
	}

	/**
	 * Validates the parameters and counts the images to resize.
	 * @return number of images to resize, or null if a parameter is invalid or there is nothing to resize
	 */
	private Integer startResize(String sourcePath, final String targetPath, final String prefix, final String suffix,
			final boolean subfolders, String widthPrcent, String heightPrcent) {
		
		// Accepts values above 1 and up to 999. For example, 1 and 0.5 are rejected, while 1.5 and
		// 999 pass.
		Double w = parsePercent(widthPrcent);
		if (w == null || w <= 1d || w > 999d) {
			JOptionPane.showMessageDialog(this, Lang.format(Lang.strings.invalidPercentMessage, widthPrcent, 999), "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		Double h = parsePercent(heightPrcent);
		if (h == null || h <= 1d || h > 999d) {
			JOptionPane.showMessageDialog(this, Lang.format(Lang.strings.invalidPercentMessage, heightPrcent, 999), "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		
		// An empty text leaves the File null, so the checks below can report a missing folder
		// instead of resolving an empty path.
		File source = null;
		if (sourcePath != null && sourcePath.length() > 0) {
			source = new File(sourcePath);
		}
		File target = null;
		if (targetPath != null && targetPath.length() > 0) {
			target = new File(targetPath);
		}
		if (source == null) {
			JOptionPane.showMessageDialog(this, Lang.strings.noSourceFolderMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		if (!source.exists() || !source.isDirectory()) {
			JOptionPane.showMessageDialog(this, Lang.format(Lang.strings.invalidSourceFolderMessage, sourcePath), "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// The target folder may be missing, because resizeTree creates it with mkdirs. It only has
		// to be something other than an existing plain file.
		if (target == null || (target.exists() && !target.isDirectory())) {
			JOptionPane.showMessageDialog(this, Lang.strings.invalidTargetFolderMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// Both object equality and absolute paths are compared, so the same folder given as a
		// relative path and as an absolute path is still caught.
		if (source.equals(target) || source.getAbsolutePath().equals(target.getAbsolutePath())) {
			JOptionPane.showMessageDialog(this, Lang.strings.sameFoldersMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// Empty prefixes and suffixes are allowed. Only non-empty ones go through the file-name
		// check.
		if (prefix.length() > 0 && !UIUtils.isValidFileName(prefix)) {
			JOptionPane.showMessageDialog(this, Lang.strings.invalidPrefixMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		if (suffix.length() > 0 && !UIUtils.isValidFileName(suffix)) {
			JOptionPane.showMessageDialog(this, Lang.strings.invalidSuffixMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// An existing target folder with any entry needs a Yes before files are written into it.
		// Any other answer cancels the run.
		if (target.exists() && target.listFiles().length > 0) {
			int res = UIUtils.showOptionDialog(this, UIUtils.loadIcon("dialog_warning.png"), 
					Lang.strings.targetNotEmptyWarning, "HeliosPaint", 
					JOptionPane.YES_NO_OPTION, 1, null);
			if (res != JOptionPane.YES_OPTION) {
				return null;
			}
		}
		
		// Count the images to resize
		int resized = resizeTree(source, target, prefix, suffix, subfolders, 0d, 0d, 0, false, null);
		if (resized == 0) {
			JOptionPane.showMessageDialog(this, Lang.format(Lang.strings.noImagesFoundMessage, sourcePath), "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		return resized;
	}
	
	/**
	 * @return double-percent or null if unparsable or not positive
	 */
	private static Double parsePercent(String str) {
		// Blank or whitespace-only text gives null without parsing.
		if (str.trim().length() > 0) {
			try {
				// Uses the default locale's decimal separator. parse(String) reads from the start
				// of the text, so trailing characters after a number are ignored rather than
				// rejected.
				DecimalFormat f = new DecimalFormat("0.########");
				double value = f.parse(str).doubleValue();
				// Zero and negative results become null, which the callers treat as invalid input.
				if (value > 0d) {
					return value;
				}
			} catch (ParseException e) {
				// ignore
			}
			
		}
		return null;
	}
	
	private void resizeInBackground(String sourcePath, final String targetPath, final String prefix, final String suffix,
			final boolean subfolders, double w, double h, int count, HProgressBar monitor) {
		try {
			// Starts a fresh count at 0. The result can be lower than count if the user cancels or
			// a folder is skipped.
			int resized = resizeTree(new File(sourcePath), new File(targetPath),
					prefix, suffix, subfolders, w, h, 0, true, monitor);
			setEnabled(true);
			JOptionPane.showMessageDialog(this, Lang.format(Lang.strings.resizeDoneMessage, resized, count),
					"HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			setEnabled(true);
			frame.showError(Lang.strings.resizeErrorMessage, e);
		}
	}

	/**
	 * Recursive resize/count method for the operation tree.
	 * @param monitor monitor that can halt the operation if the user press cancel. Can be null if resize=false
	 * @param calls Pass in 0 for resize=false. Used to count total changed images in subfolders.
	 * @throws RuntimeException If a save operation fails.
	 */
	private int resizeTree(
		File sourceDir, File targetDir, 
		String prefix, final String suffix, final boolean subfolders,
		double w, double h, int calls, boolean resize, HProgressBar monitor) {
		
		// Shows an error dialog and returns the running total unchanged, so the caller keeps
		// counting past a missing or unreadable folder.
		if (!sourceDir.exists()) {
			JOptionPane.showMessageDialog(this, Lang.format(Lang.strings.folderNotFoundMessage, sourceDir.getAbsolutePath()), "HeliosPaint", JOptionPane.ERROR_MESSAGE);
			return calls;
		}
		if (!sourceDir.canRead()) {
			JOptionPane.showMessageDialog(this, Lang.format(Lang.strings.folderNotReadableMessage, sourceDir.getAbsolutePath()), "HeliosPaint", JOptionPane.ERROR_MESSAGE);
			return calls;
		}
	
		// Subdirectories
		FileFilter dirFilter = new FileFilter() {
				public boolean accept(File f) {
					return f.isDirectory();
				}
			};
		// Lists subfolders before the target folder is created, so a target nested inside the
		// source is not picked up in this listing.
		File[] subdirs = sourceDir.listFiles(dirFilter);
		
		// Create targetDir if necessary
		if (resize) {
			// mkdirs creates any missing parent folders as well. Each recursive call creates its
			// own mirrored subfolder on demand.
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}
			if (!targetDir.canWrite()) {
				JOptionPane.showMessageDialog(this,
					Lang.format(Lang.strings.folderNotWritableMessage, targetDir.getAbsolutePath()),
					"HeliosPaint", JOptionPane.ERROR_MESSAGE);
				return calls;
			}
		}
		
		// Supported files
		FileFilter imgFilter = new FileFilter() {
			public boolean accept(File f) {
				// Matches by the lower-cased file name ending with any supported extension, so
				// PHOTO.PNG is accepted when the list holds a lower-case .png entry.
				if (f.isFile()) {
					for (String ext : HFrm.supportedExtensions) {
						if (f.getName().toLowerCase().endsWith(ext)) {
							return true;
						}					
					}
				}
				return false;
			}
		};
		File[] files = sourceDir.listFiles(imgFilter);
		
		if (!resize) {
			// Simply count total files to process
			calls = calls + files.length;
		}
		else {
			for (File f : files) {
				// At every resize, a check for the button status is made
				if (monitor.isCancelled()) {
					return calls;
				}
				// Resize image and save
				Image tmp = frame.openImage(f, false, false);
				int fw = tmp.getWidth(null);
				int fh = tmp.getHeight(null);
				// Target size
				int nw = (int)Math.round(w * 0.01d * fw);
				int nh = (int)Math.round(h * 0.01d * fh);
				// Invalid size fix:
				if (nw < 1) {
					nw = 1;
				}
				if (nh < 1) {
					nh = 1;
				}
				Image scaledImg = tmp.getScaledInstance(nw, nh, Image.SCALE_SMOOTH);
				// Make it a BufferedImage
				BufferedImage scaledBuff;
				// getScaledInstance does not promise a BufferedImage, and the save call needs one,
				// so other images are converted to ARGB.
				if (scaledImg instanceof BufferedImage) {
					scaledBuff = (BufferedImage) scaledImg;
				}
				else {
					scaledBuff = ImUtils.toArgb(scaledImg, null);
				}
				// String path
				String newName = prefix + HFrm.baseName(f.getName()) + suffix + '.' + HFrm.extension(f.getName());
				String targetName = targetDir.getAbsolutePath() + File.separator + newName;
				File newFile = new File(targetName);
				// Saves it
				frame.saveImage(null, scaledBuff, newFile, true, false);
				// Error checking
				if (!newFile.exists()) {
					throw new RuntimeException(Lang.format(Lang.strings.saveFailedMessage, targetName));
				}
				// Progress
				calls++;
				monitor.updateProgress(calls);
			}
		}
		if (subfolders) {
			// Adds subdirectories to the tree
			for (File f : subdirs) {
				// The resize test comes first so the null monitor of count mode is never read.
				if (resize && monitor.isCancelled()) {
					return calls;
				}
				// The target subfolder mirrors the source subfolder's name. The returned total
				// becomes the starting value for the next sibling.
				calls = resizeTree(f, new File(targetDir.getAbsolutePath() + File.separator + f.getName()),
						prefix, suffix, subfolders, w, h, calls, resize, monitor);
			}
		}
		return calls;
	}

	public final void process(HProgressBar b, Object[] args) {
		// Dispatch to resize method
		resizeInBackground((String) args[0], (String) args[1], (String) args[2], (String) args[3],
				(Boolean) args[4], (Double) args[5], (Double) args[6], (Integer) args[7], b);
	}
}
