/*
 * Runs a small Swing window that loads one .bmd or .smd model through ModelConverter and writes it
 * back out in either format. The Select handler clears the current model, shows an open dialog,
 * and on a good load stores the model and its file in static fields and shows the two export
 * buttons. Both export buttons call onExport, which reads those same fields, so exporting is only
 * reachable after a successful load. Every piece of state is a static field set up by main.
 */
package net.vellaria.bmd;

import static net.vellaria.bmd.ModelConverter.exportBmdModel;
import static net.vellaria.bmd.ModelConverter.exportSmdModel;
import static net.vellaria.bmd.ModelConverter.loadBmdModel;
import static net.vellaria.bmd.ModelConverter.loadSmdModel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.vellaria.bmd.ModelConverter.Model;

public class BmdConverter {

	private static JFrame frame;
	private static JFileChooser importer;
	private static JFileChooser exporter;
	private static JLabel fileLoaded;
	private static JButton exportBmd;
	private static JButton exportSmd;
	/**
	 * Source of the default export name and folder; it is set together with model on each
	 * successful load.
	 */
	private static File loadedFile;
	private static Model model;

	public static void main (String[] args) {
		frame = new JFrame("BMD Converter");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 200);

		// If the system look and feel cannot be set, the trace is printed and Swing's default look
		// stays in use.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}

		importer = new JFileChooser();
		importer.setCurrentDirectory(new File("./"));
		importer.setFileSelectionMode(JFileChooser.FILES_ONLY);

		exporter = new JFileChooser();
		exporter.setCurrentDirectory(new File("./"));

		fileLoaded = new JLabel("No file selected!");
		fileLoaded.setFont(new Font("Calibri", Font.PLAIN, 14));

		JPanel input = new JPanel();
		{
			input.add(new JLabel("Select a file:"));
			JButton select = new JButton("Select");
			input.add(select);
			select.addActionListener(al->{
				fileLoaded.setText("Loading..");
				int result = importer.showOpenDialog(null);
				// Cancelling the chooser, or choosing a file that fails to load, drops the loaded model
				// and hides both export buttons, so nothing stale can be exported.
				model = null;
				fileLoaded.setText("No file selected!");
				exportBmd.setVisible(false);
				exportSmd.setVisible(false);
				if (result == JFileChooser.APPROVE_OPTION) {
					File selectedFile = importer.getSelectedFile();
					System.out.println("Selected file: " + selectedFile.getAbsolutePath());

					// The extension check is case sensitive, so a name such as RUN.BMD is refused
					// as incompatible.
					if (selectedFile.getName().endsWith(".bmd")) {
						// The BMD loader reports failure by returning null while the SMD loader
						// throws, so the two branches detect failure differently.
						Model model = loadBmdModel(selectedFile);
						if (model != null) {
							BmdConverter.model = model;
							loadedFile = selectedFile;
							fileLoaded.setText(selectedFile.getName() + " loaded!");
							exportBmd.setVisible(true);
							exportSmd.setVisible(true);
						}
						else {
							showErrorDialog(selectedFile.getName() + " does not appear to be a compatible model!");
						}
					}
					else if(selectedFile.getName().endsWith(".smd")) {
						try {
							BmdConverter.model = loadSmdModel(selectedFile);
							loadedFile = selectedFile;
							fileLoaded.setText(selectedFile.getName() + " loaded!");
							exportBmd.setVisible(true);
							exportSmd.setVisible(true);
						}
						catch(Exception e) {
							e.printStackTrace();
							showErrorDialog(selectedFile.getName() + " does not appear to be a compatible model!");
						}
					}
					else {
						showErrorDialog(selectedFile.getName() + " does not appear to be a compatible model!");
					}
				}
			});
		}
		frame.getContentPane().add(BorderLayout.NORTH, input);

		JPanel loaded = new JPanel();
		loaded.add(fileLoaded);
		frame.getContentPane().add(BorderLayout.CENTER, loaded);

		JPanel export = new JPanel();
		{
			exportBmd = new JButton("Export BMD");
			exportBmd.setVisible(false);
			exportBmd.addActionListener(al->onExport(al, true));
			exportSmd = new JButton("Export SMD");
			exportSmd.setVisible(false);
			exportSmd.addActionListener(al->onExport(al, false));

			export.add(exportBmd);
			export.add(exportSmd);
		}
		frame.getContentPane().add(BorderLayout.SOUTH, export);

		frame.setVisible(true);
		frame.setLocationRelativeTo(null);
	}

	public static void onExport(ActionEvent al, boolean bmd) {
		if (model != null) {
			// Names that reach here always end in .bmd or .smd, so lastIndexOf finds a dot; e.g.
			// walk.smd exported as BMD proposes walk.bmd in the same folder.
			String fileName = loadedFile.getName();
			fileName = fileName.substring(0, fileName.lastIndexOf("."));
			if (bmd) {
				fileName += ".bmd";
			}
			else {
				fileName += ".smd";
			}

			// The save dialog opens on the loaded file's folder with the proposed name filled in.
			importer.setSelectedFile(new File(loadedFile.getParentFile(), fileName));
			int result = importer.showSaveDialog(null);

			if (result == JFileChooser.APPROVE_OPTION) {
				File selectedFile = importer.getSelectedFile();
				System.out.println("Selected file: " + selectedFile.getAbsolutePath());

				if (selectedFile.isDirectory()) {
					showErrorDialog("That is not a valid location to export to!");
					return;
				}

				// A missing extension is appended, so typing walk gives walk.bmd, while choosing
				// walk.smd for a BMD export gives walk.smd.bmd.
				if (bmd && !selectedFile.getName().endsWith(".bmd")) {
					selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".bmd");
				}
				else if (!bmd && !selectedFile.getName().endsWith(".smd")) {
					selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".smd");
				}

				try {
					if (bmd) {
						exportBmdModel(selectedFile, model);
					}
					else {
						exportSmdModel(selectedFile, model);
					}
				}
				catch(IOException e) {
					showErrorDialog(selectedFile.getName() + " could not be written!");
					return;
				}

				fileLoaded.setText(selectedFile.getName() + " exported!");
			}
		}
	}

	/**
	 * Shows a modal error box with no parent and blocks the event thread until it is dismissed.
	 */
	public static void showErrorDialog(String error) {
		JOptionPane.showMessageDialog(null, error, "Error", JOptionPane.ERROR_MESSAGE);
	}

}
