/*
 * Checks ModelConverter's loading and writing of SMD text and BMD binary models, and the file and
 * folder modes of its main entry. The SMD fixture must come back byte for byte after a trip
 * through BMD, which ties the loaders and exporters to each other's formats. write, read and bmd
 * are static so BmdConverterTest can build its files with them. The main tests list the temporary
 * folder to see which files each mode of arguments creates or deletes.
 */
package net.vellaria.bmd;

import static net.vellaria.bmd.ModelConverter.exportBmdModel;
import static net.vellaria.bmd.ModelConverter.exportSmdModel;
import static net.vellaria.bmd.ModelConverter.loadBmdModel;
import static net.vellaria.bmd.ModelConverter.loadSmdModel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.vellaria.bmd.ModelConverter.Model;

public class ModelConverterTest {

	// A name with \" escapes, a later frame that repeats bone 1 unchanged, and triangles with 0, 1
	// and 2 weight links, written as exportSmdModel writes them.
	static final String SMD = "version 1\nnodes\n0 \"root\" -1\n1 \"arm \\\"left\\\"\" 0\nend\nskeleton\n"
			+ "time 0\n0  0.000000 0.000000 0.000000  0.000000 0.000000 0.000000\n"
			+ "1  1.000000 0.000000 0.000000  0.000000 0.000000 0.000000\n"
			+ "time 1\n0  0.000000 2.000000 0.000000  0.000000 0.000000 0.500000\n"
			+ "1  1.000000 0.000000 0.000000  0.000000 0.000000 0.000000\n"
			+ "end\ntriangles\nskin.bmp\n"
			+ "0  0.000000 0.000000 0.000000  0.000000 0.000000 1.000000  0.000000 0.000000 0\n"
			+ "0  1.000000 0.000000 0.000000  0.000000 0.000000 1.000000  1.000000 0.000000 1 0 1.000000\n"
			+ "1  0.000000 1.000000 0.000000  0.000000 0.000000 1.000000  0.000000 1.000000 2 0 0.500000 1 0.500000\n"
			+ "end\n";

	/**
	 * A fresh folder per test, so listing its root sees only that test's files.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * UTF-8 on both sides, so read gives back exactly the text that write took.
	 */
	static File write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	// Writes SMD to the file and converts it there to a .bmd.
	static File bmd(File file) throws Exception {
		// The SMD text is loaded first and then the same file is overwritten with the BMD bytes.
		exportBmdModel(file, loadSmdModel(write(file, SMD)));
		return file;
	}

	@Test
	public void smdThroughBmdComesBackWhole() throws Exception {
		// skeletonMap is keyed by frame and then by bone, both as Short, so the casts are needed;
		// an int key would box to Integer and find nothing.
		Model model = loadBmdModel(bmd(temp.newFile("walk.bmd")));
		// Bone 1 of frame 1 was left out of the file and taken from frame 0; bone 0 was written.
		assertSame(model.skeletonMap.get((short) 0).get((short) 1), model.skeletonMap.get((short) 1).get((short) 1));
		assertNotSame(model.skeletonMap.get((short) 0).get((short) 0), model.skeletonMap.get((short) 1).get((short) 0));
		File smd = temp.newFile("back.smd");
		exportSmdModel(smd, model);
		assertEquals(SMD, read(smd));
		// A triangle count past 32767 comes back whole.
		model.trianglesList.addAll(Collections.nCopies(40000, model.trianglesList.get(0)));
		exportBmdModel(temp.newFile("big.bmd"), model);
		assertEquals(40001, loadBmdModel(new File(temp.getRoot(), "big.bmd")).trianglesList.size());
	}

	@Test
	public void loadSmdModelRejectsVertexAnimationAndUnmatchedNodes() throws Exception {
		File animation = write(temp.newFile(), "version 1\nvertexanimation\nend\n");
		assertThrows(Exception.class, () -> loadSmdModel(animation));
		File nodes = write(temp.newFile(), "version 1\nnodes\n0 root -1\nend\n");
		// Node names must be quoted; the unquoted root fails the match and the message quotes the
		// line.
		assertEquals("Not matching on line: 0 root -1", assertThrows(Exception.class, () -> loadSmdModel(nodes)).getMessage());
	}

	@Test
	public void loadBmdModelGivesNullForAFirstFrameMissingABone() throws Exception {
		File bmd = temp.newFile("bad.bmd");
		try (DataOutputStream os = new DataOutputStream(new FileOutputStream(bmd))) {
			os.writeByte(1);
			os.writeShort(1); // one node
			os.writeShort(0);
			os.writeShort(-1);
			// writeChars writes each char as two big-endian bytes, and the \0 ends the name.
			os.writeChars("root\0");
			os.writeShort(1); // one frame, without it
			os.writeShort(0);
		}
		// With no earlier frame to take the missing bone from, the loader gives null rather than
		// throwing.
		assertNull(loadBmdModel(bmd));
	}

	@Test
	public void convertChangesOnlyTheExtension() throws Exception {
		write(temp.newFile("smd_run.smd"), SMD);
		ModelConverter.main(new String[] {"convert", new File(temp.getRoot(), "smd_run.smd").getPath()});
		// Only the extension changes, with no export- prefix, and without "delete" the source
		// stays.
		assertEquals(Set.of("smd_run.smd", "smd_run.bmd"), Set.of(temp.getRoot().list()));
		exportSmdModel(temp.newFile("back.smd"), loadBmdModel(new File(temp.getRoot(), "smd_run.bmd")));
		assertEquals(SMD, read(new File(temp.getRoot(), "back.smd")));
	}

	@Test
	public void bmdGivesExportSmdAndDeleteRemovesTheSource() throws Exception {
		bmd(temp.newFile("bmd_a.bmd"));
		ModelConverter.main(new String[] {new File(temp.getRoot(), "bmd_a.bmd").getPath(), "delete"});
		// A BMD source is exported as export-<name>.smd beside it, and "delete" removes the
		// source.
		assertEquals(Set.of("export-bmd_a.smd"), Set.of(temp.getRoot().list()));
		assertEquals(SMD, read(new File(temp.getRoot(), "export-bmd_a.smd")));
		// A source whose output can't be written is kept.
		File kept = bmd(temp.newFile("bmd_b.bmd"));
		// A folder with the output's name makes the write fail with IOException.
		temp.newFolder("export-bmd_b.smd");
		assertThrows(IOException.class, () -> ModelConverter.main(new String[] {kept.getPath(), "delete"}));
		assertTrue(kept.exists());
	}

	@Test
	public void convertDeleteTakesEachSmdUnderTheFolder() throws Exception {
		File sub = temp.newFolder("a");
		write(temp.newFile("one.smd"), SMD);
		write(new File(sub, "two.smd"), SMD);
		bmd(temp.newFile("old.bmd"));
		ModelConverter.main(new String[] {"convert", "delete", temp.getRoot().getPath()});
		// "convert" with a folder converts each .smd, subfolders included, and deletes them, while
		// old.bmd is neither converted nor deleted.
		assertEquals(Set.of("one.bmd", "old.bmd", "a"), Set.of(temp.getRoot().list()));
		assertEquals(Set.of("two.bmd"), Set.of(sub.list()));
	}

	@Test
	public void aFolderOfBmdFilesKeepsItsSources() throws Exception {
		File sub = temp.newFolder("a");
		bmd(temp.newFile("one.bmd"));
		bmd(new File(sub, "two.bmd"));
		ModelConverter.main(new String[] {temp.getRoot().getPath()});
		// A bare folder path exports each .bmd, subfolder included, and keeps every source.
		assertEquals(Set.of("one.bmd", "export-one.smd", "a"), Set.of(temp.getRoot().list()));
		assertEquals(SMD, read(new File(sub, "export-two.smd")));
	}

	@Test
	public void noPathEndsInAnException() {
		// With only flags given, the last argument is not a path and main throws.
		Exception e = assertThrows(Exception.class, () -> ModelConverter.main(new String[] {"convert", "delete"}));
		assertEquals("Last argument needs to be the file or folder path", e.getMessage());
	}
}
