/*
 * Drives the Swing window that BmdConverter.main opens by clicking its buttons and answering its
 * choosers and error boxes, then checks the status label and whether the export buttons show. The
 * helpers walk the component tree to find controls, poll the open windows from the test thread
 * until a chooser or option pane appears, and read or change Swing state on the event thread
 * through invokeAndWait. Every test shares the one frame opened in start, so each test begins in
 * the state the previous one left.
 */
package net.vellaria.bmd;

import static net.vellaria.bmd.ModelConverter.loadBmdModel;
import static net.vellaria.bmd.ModelConverterTest.SMD;
import static net.vellaria.bmd.ModelConverterTest.bmd;
import static net.vellaria.bmd.ModelConverterTest.read;
import static net.vellaria.bmd.ModelConverterTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// Drives the one window that BmdConverter.main opens, so the tests run in name order, the one that
// checks the window at start first; needs a display.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BmdConverterTest {

	/**
	 * A class rule gives one folder for the whole class, so each test makes its own subfolder or
	 * uniquely named file to avoid clashing with earlier tests.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Set once in start and never replaced, so a test that leaves a file loaded changes what the
	 * next test sees.
	 */
	static JFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		BmdConverter.main(new String[0]);
		// A null skip accepts any showing window, and find counts the root itself, so the window
		// that is a JFrame matches.
		frame = await(JFrame.class, null);
	}

	/**
	 * Depth-first with the root before its children, so get(0) on the result is the first match in
	 * tree order.
	 */
	static <T extends Component> List<T> find(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	// Waits for a showing window other than skip that holds a T.
	static <T extends Component> T await(Class<T> type, Window skip) throws Exception {
		// 200 polls of 50 ms give about ten seconds before the AssertionError.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window != skip && window.isShowing() && !find(window, type).isEmpty()) {
					return find(window, type).get(0);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing");
	}

	/**
	 * The list carries the result out of the lambda. A checked exception is wrapped in
	 * RuntimeException, which invokeAndWait rethrows to the caller as InvocationTargetException.
	 */
	static <T> T onEventThread(Callable<T> call) throws Exception {
		List<T> result = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(call.call());
			}
			catch(Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	static AbstractButton button(String text) {
		// Matches the exact text; get throws NoSuchElementException when no button has it.
		return find(frame, AbstractButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	static String label() throws Exception {
		// Index 1 is the second label in tree order; index 0 is the "Select a file:" prompt that
		// atStartOnlySelectShows checks.
		return onEventThread(() -> find(frame, JLabel.class).get(1).getText());
	}

	// Clicks the button and gives back the chooser that it opens.
	static JFileChooser click(String text) throws Exception {
		// invokeLater keeps the test thread free, since a click that shows a dialog may not return
		// until that dialog is closed, and only choose can close it.
		SwingUtilities.invokeLater(button(text)::doClick);
		// The chooser shows in its own window, so the frame is skipped.
		return await(JFileChooser.class, frame);
	}

	// Approves the chooser on the file, or cancels it on null.
	static void choose(JFileChooser chooser, File file) throws Exception {
		onEventThread(() -> {
			if (file == null) {
				chooser.cancelSelection();
			}
			else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
			return null;
		});
	}

	// Closes the error box and gives back its message.
	static Object closeError() throws Exception {
		JOptionPane pane = await(JOptionPane.class, frame);
		return onEventThread(() -> {
			// Setting the value closes the dialog that JOptionPane built around the pane.
			pane.setValue(JOptionPane.OK_OPTION);
			return pane.getMessage();
		});
	}

	static List<Boolean> exportsShown() throws Exception {
		return onEventThread(() -> List.of(button("Export BMD").isVisible(), button("Export SMD").isVisible()));
	}

	@Test
	public void atStartOnlySelectShows() throws Exception {
		assertEquals("BMD Converter", frame.getTitle());
		assertEquals("Select a file:", find(frame, JLabel.class).get(0).getText());
		assertNotNull(button("Select"));
		assertEquals("No file selected!", label());
		assertEquals(List.of(false, false), exportsShown());
	}

	@Test
	public void loadSmdAndExportBmd() throws Exception {
		File dir = temp.newFolder();
		choose(click("Select"), write(new File(dir, "x.smd"), SMD));
		assertEquals("x.smd loaded!", label());
		assertEquals(List.of(true, true), exportsShown());
		// The folder "none" does not exist, so the write fails and the error names only the file.
		choose(click("Export BMD"), new File(dir, "none/out.bmd"));
		assertEquals("out.bmd could not be written!", closeError());
		JFileChooser save = click("Export BMD");
		// After the failed export the chooser again proposes the loaded file's name with the new
		// extension in its folder.
		assertEquals(new File(dir, "x.bmd"), save.getSelectedFile());
		// Chosen without an extension, yet the label names out.bmd.
		choose(save, new File(dir, "out"));
		assertEquals("out.bmd exported!", label());
		assertNotNull(loadBmdModel(new File(dir, "out.bmd")));
	}

	@Test
	public void loadBmdAndExportSmd() throws Exception {
		File dir = temp.newFolder();
		choose(click("Select"), bmd(new File(dir, "x.bmd")));
		assertEquals("x.bmd loaded!", label());
		assertEquals(List.of(true, true), exportsShown());
		// Choosing the folder itself is refused as a target.
		choose(click("Export SMD"), dir);
		assertEquals("That is not a valid location to export to!", closeError());
		JFileChooser save = click("Export SMD");
		assertEquals(new File(dir, "x.smd"), save.getSelectedFile());
		choose(save, save.getSelectedFile());
		assertEquals("x.smd exported!", label());
		assertEquals(SMD, read(new File(dir, "x.smd")));
	}

	@Test
	public void refuseIncompatibleFiles() throws Exception {
		File dir = temp.newFolder();
		File cut = bmd(new File(dir, "cut.bmd"));
		try (RandomAccessFile file = new RandomAccessFile(cut, "rw")) {
			// Halving the length cuts the BMD data so that loading it fails.
			file.setLength(file.length() / 2);
		}
		// Three refusals: SMD text under a .txt name, an SMD with vertexanimation, and the cut
		// BMD.
		File[] files = {write(new File(dir, "x.txt"), SMD), write(new File(dir, "x.smd"), "version 1\nvertexanimation\n"), cut};
		for (File file : files) {
			choose(click("Select"), file);
			assertEquals(file.getName() + " does not appear to be a compatible model!", closeError());
			assertEquals("No file selected!", label());
		}
	}

	@Test
	public void cancelHidesExports() throws Exception {
		choose(click("Select"), write(temp.newFile("x.smd"), SMD));
		assertEquals(List.of(true, true), exportsShown());
		// A cancelled selection hides the exports even though a model was loaded before.
		choose(click("Select"), null);
		assertEquals(List.of(false, false), exportsShown());
		assertEquals("No file selected!", label());
	}
}
