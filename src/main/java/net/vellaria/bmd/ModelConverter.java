/*
 * Converts skeletal models between the text SMD layout and a binary BMD layout, with the in-memory
 * Model as the point where they meet. loadSmdModel and loadBmdModel fill a Model's nodes,
 * per-frame bone poses and triangle corners, and exportSmdModel and exportBmdModel write one back
 * out. BMD output stores only the bones whose pose changed since the previous frame, and BMD input
 * refills the left-out bones from the frame before, so the Model in memory holds full frames
 * either way. main drives the same loaders from the command line for a single file or for every
 * matching file under a folder.
 */
package net.vellaria.bmd;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ModelConverter {

	/**
	 * Matches a nodes line such as 0 "root" -1: group 1 is the bone id, group 2 is the name
	 * between the quotes (an escaped \" may appear inside and is kept with its backslash), and
	 * group 3 is the parent id.
	 */
	private static final Pattern NODE_PATTERN = Pattern.compile("([0-9\\-]+) \"((?:\\\\\"|.)*?)\" +([0-9\\-]+)");

	public static void main(String[] args) throws Exception {
		boolean convert = false;
		boolean recursive = false;
		boolean delete = false;
		String path = null;
		// Arguments may come in any order: convert selects SMD to BMD (otherwise BMD to SMD),
		// delete removes each source after it is written, and any other word is taken as the path,
		// with the last one winning.
		for (String arg : args) {
			if (arg.equalsIgnoreCase("convert")) {
				convert = true;
			}
			else if (arg.equalsIgnoreCase("delete")) {
				delete = true;
			}
			else {
				path = arg;
			}
		}
		if (path == null) {
			throw new Exception("Last argument needs to be the file or folder path");
		}
		recursive = new File(path).isDirectory();
		if (recursive) {
			File input = new File(path);
			// Every file under the folder that the mode takes, listed before any output is written.
			String extension = convert ? ".smd" : ".bmd";
			List<Path> sources;
			// Files.walk descends into every subfolder and holds directory handles open, so the
			// stream is closed here once it has been collected.
			try (Stream<Path> walk = Files.walk(input.toPath())) {
				sources = walk.filter(source -> Files.isRegularFile(source) && source.toString().endsWith(extension)).collect(Collectors.toList());
			}
			for (Path source : sources) {
				convertFile(source.toFile(), convert, delete);
			}
		}
		else {
			convertFile(new File(path), convert, delete);
		}
	}

	/**
	 * Both directions throw on failure, so in a folder run the first bad file stops the remaining
	 * ones.
	 */
	private static void convertFile(File file, boolean convert, boolean delete) throws Exception {
		if (convert) {
			Model model = loadSmdModel(file);
			// Only the extension changes, e.g. "smd_run.smd" becomes "smd_run.bmd".
			File bmd = new File(file.getParentFile(), file.getName().replaceFirst("smd$", "bmd"));
			exportBmdModel(bmd, model);
		}
		else {
			Model model = loadBmdModel(file);
			if (model == null) {
				throw new IOException(file.getName() + " does not appear to be a compatible model!");
			}
			// BMD to SMD keeps the source and writes beside it under an export- prefix, e.g.
			// run.bmd becomes export-run.smd.
			exportSmdModel(new File(file.getParent(), "export-" + file.getName().replaceFirst("bmd$", "smd")), model);
		}
		// Reached only once the output is written: a file that fails to load or to be written throws
		// above.
		if (delete) {
			file.delete();
		}
	}

	public static void exportBmdModel(File file, Model model) throws IOException {
		// The triangle count has 16 bits, so a larger model is refused before the file is opened.
		if (model.trianglesList.size() > 0xFFFF) {
			throw new IOException("A BMD holds at most 65535 triangles, not " + model.trianglesList.size());
		}
		try (DataOutputStream os = new DataOutputStream(new FileOutputStream(file))) {
			os.writeByte(1);
			// Counts are written as 16-bit shorts and read back signed on load, except the triangle
			// count, which is read back unsigned and so holds up to 65535.
			os.writeShort(model.nodesMap.size());
			// Each node is written as its id, its parent id and its name as two-byte chars ending
			// in a zero char, which is the form readNullTerm reads back.
			for (Map.Entry<Short, Bone> entry : model.nodesMap.entrySet()) {
				os.writeShort(entry.getKey());
				os.writeShort(entry.getValue().parentBone);
				os.writeChars(entry.getValue().name + '\0');
			}
			os.writeShort(model.skeletonMap.size());
			for (Map.Entry<Short, Map<Short, Skeleton>> entry : model.skeletonMap.entrySet()) {
				Map<Short, Skeleton> frame = entry.getValue();
				// Only the copy is trimmed, so the model's own frame, which the next frame is
				// compared against, stays whole.
				Map<Short, Skeleton> copyFrame = new LinkedHashMap<>(frame);
				// Frame 0 is written whole. A later frame drops every bone whose pose equals its
				// pose in the frame keyed one lower, and that frame must exist and hold the bone.
				// If frame 1 matches frame 0 entirely, its written count is 0.
				if (entry.getKey() > 0) {
					Iterator<Map.Entry<Short, Skeleton>> i = copyFrame.entrySet().iterator();
					while (i.hasNext()) {
						Map.Entry<Short, Skeleton> bone = i.next();
						Skeleton skeleton = bone.getValue();
						Map<Short, Skeleton> previousFrame = model.skeletonMap.get((short) (entry.getKey() - 1));
						if (previousFrame.get(bone.getKey()).equals(skeleton)) {
							i.remove();
						}
					}
				}
				os.writeShort(copyFrame.size()); // number of affected nodes
				for (Skeleton skeleton : copyFrame.values()) {
					skeleton.write(os);
				}
			}
			// Each material is listed once, in order of first use, so a triangle can refer to its
			// material by position.
			List<String> materialIndex = new ArrayList<>();
			for (Map.Entry<String, Triangle[]> entry : model.trianglesList) {
				if (!materialIndex.contains(entry.getKey())) {
					materialIndex.add(entry.getKey());
				}
			}
			os.writeShort(materialIndex.size());
			for (String mat : materialIndex) {
				os.writeChars(mat + '\0');
			}
			os.writeShort(model.trianglesList.size());
			for (Map.Entry<String, Triangle[]> entry : model.trianglesList) {
				// The material's position is written as a single byte, followed by the three
				// corners.
				os.writeByte(materialIndex.indexOf(entry.getKey()));
				for (int i = 0; i < 3; i++) {
					entry.getValue()[i].write(os);
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static void exportSmdModel(File file, Model model) throws IOException {
		// The whole text is built in memory before the file is opened; if the write fails, it is
		// printed to standard output before the exception is rethrown.
		StringBuilder builder = new StringBuilder();
		builder.append("version ").append(model.version).append('\n');
		builder.append("nodes").append('\n');
		{
			for (Map.Entry<Short, Bone> entry : model.nodesMap.entrySet()) {
				builder.append(entry.getKey()).append(" ").append('"').append(entry.getValue().name).append('"').append(" ").append(entry.getValue().parentBone).append('\n');
			}
		}
		builder.append("end").append('\n');
		builder.append("skeleton").append('\n');
		{
			for (Map.Entry<Short, Map<Short, Skeleton>> entry : model.skeletonMap.entrySet()) {
				builder.append("time ").append(entry.getKey()).append('\n');
				for (Map.Entry<Short, Skeleton> frame : entry.getValue().entrySet()) {
					builder.append(frame.getValue().toString()).append('\n');
				}
			}
		}
		builder.append("end").append('\n');
		// A model with no triangles gets no triangles section at all, only the nodes and skeleton
		// sections.
		if (model.trianglesList.size() > 0) {
			builder.append("triangles").append('\n');
			{
				for (Map.Entry<String, Triangle[]> entry : model.trianglesList) {
					builder.append(entry.getKey()).append('\n');
					builder.append(entry.getValue()[0]).append('\n');
					builder.append(entry.getValue()[1]).append('\n');
					builder.append(entry.getValue()[2]).append('\n');
				}
			}
			builder.append("end").append('\n');
		}
		try (DataOutputStream os = new DataOutputStream(new FileOutputStream(file))) {
			os.write(builder.toString().getBytes(StandardCharsets.UTF_8));
		} catch(IOException e) {
			e.printStackTrace();
			System.out.println(builder);
			throw e;
		}
	}

	public static Model loadSmdModel(File file) throws Exception {
		List<String> lines = Files.readAllLines(file.toPath());
		Model smdModel = new Model(lines.get(0));
		boolean nodes = false;
		boolean skeleton = false;
		boolean triangles = false;
		short skeletonTime = 0;
		// One pass over the lines with a flag per section: a section keyword sets its flag and end
		// clears all three, so a line outside any section falls through to the unknown-data
		// warning.
		for (int i = 1; i < lines.size(); i++) {
			String line = lines.get(i);
			// A vertexanimation section is not handled and aborts the whole load.
			if (line.equals("vertexanimation")) {
				throw new Exception("Fuck");
			}
			if (line.equals("nodes")) {
				nodes = true;
			}
			else if (line.equals("skeleton")) {
				skeleton = true;
			}
			else if (line.equals("triangles")) {
				triangles = true;
			}
			else if (line.equals("end")) {
				triangles = false;
				skeleton = false;
				nodes = false;
			}
			else if (nodes) {
				Matcher node = NODE_PATTERN.matcher(line);
				if (node.matches()) {
					short boneID = Short.parseShort(node.group(1));
					String boneName = node.group(2);
					short parentBone = Short.parseShort(node.group(3));
					smdModel.nodesMap.put(boneID, new Bone(boneName, parentBone));
				}
				else {
					throw new Exception("Not matching on line: " + line);
				}
			}
			else if (skeleton) {
				if (line.startsWith("time")) {
					// substring(5) skips the word time and its space, so "time 12" gives frame 12;
					// each time line opens an empty frame for the bone lines after it, so bone
					// lines need a time line before them.
					skeletonTime = Short.parseShort(line.substring(5));
					smdModel.skeletonMap.put(skeletonTime, new LinkedHashMap<>());
				}
				else {
					// Fields are separated by runs of spaces: the bone id, then position x y z and
					// rotation x y z.
					String[] split = line.split(" +");
					short boneID = Short.parseShort(split[0]);
					smdModel.skeletonMap.get(skeletonTime).put(boneID, new Skeleton(boneID,
							Float.parseFloat(split[1]), Float.parseFloat(split[2]), Float.parseFloat(split[3]),
							Float.parseFloat(split[4]), Float.parseFloat(split[5]), Float.parseFloat(split[6])));
				}
			}
			else if (triangles) {
				// A triangle is the material line plus the next three lines, one per corner; i +=
				// 3 below skips those so that the loop's i++ lands on the next material line.
				String material = line;
				Triangle[] triangleSet = new Triangle[3];
				for (int j = 1; j <= 3; j++) {
					line = lines.get(i + j);
					String[] split = line.split(" +");
					byte links;
					// links is assigned inside the argument list, so it is parsed before the
					// constructor sizes the weights array to it; e.g. a corner line ending 2 3
					// 0.600000 4 0.400000 gives links 2 and the weights (3, 0.6) and (4, 0.4).
					triangleSet[j - 1] = new Triangle(material,
							Short.parseShort(split[0]),
							Float.parseFloat(split[1]), Float.parseFloat(split[2]), Float.parseFloat(split[3]),
							Float.parseFloat(split[4]), Float.parseFloat(split[5]), Float.parseFloat(split[6]),
							Float.parseFloat(split[7]), Float.parseFloat(split[8]),
							links = Byte.parseByte(split[9]));
					for (int w = 0; w < links; w++) {
						triangleSet[j - 1].weights[w] = new Weight(Short.parseShort(split[10 + w * 2]),
								Float.parseFloat(split[10 + w * 2 + 1]));
					}
				}
				smdModel.trianglesList.add(new AbstractMap.SimpleEntry<>(material, triangleSet));
				i += 3;
			}
			else {
				// The index reported here counts lines from zero.
				System.err.println("Unknown data on line " + i + " " + line + " from " + file);
			}
		}

		assert smdModel.nodesMap.size() == smdModel.skeletonMap.get((short) 0).size();

		System.out.println("Done reading " + file.getName());
		return smdModel;
	}

	public static Model loadBmdModel(File file) {
		Model model = null;
		try (DataInputStream is = new DataInputStream(new FileInputStream(file))) {
			byte version = is.readByte();
			assert version == 1;
			model = new Model(version);
			int numNodes = is.readShort();
			for (int i = 0; i < numNodes; i++) {
				short boneID = is.readShort();
				short parentBone = is.readShort();
				String name = readNullTerm(is);
				model.nodesMap.put(boneID, new Bone(name, parentBone));
			}
			int numSkeletons = is.readShort();
			// Frames are keyed 0, 1, 2 by their order in the file, whatever time values the SMD
			// source had.
			for (short i = 0; i < numSkeletons; i++) {
				model.skeletonMap.put(i, new LinkedHashMap<>());
				Map<Short, Skeleton> frame = model.skeletonMap.get(i);
				int numBones = is.readShort();
				for (int j = 0; j < numBones; j++) {
					Skeleton skeleton = Skeleton.read(is);
					frame.put(skeleton.boneId, skeleton);
				}
				// bones left out of a frame keep their pose from the previous frame
				for (short j = 0; j < model.nodesMap.size(); j++) {
					// Bone ids are taken to run from 0 to the node count minus one. Refilled bones
					// are added after the listed ones: with bones 0 to 2 and frame 2 listing only
					// bone 1, that frame's order becomes 1, 0, 2, and an SMD export lists the
					// frame in that order.
					if (!frame.containsKey(j)) {
						if (i == 0) {
							throw new IOException("Missing bone definitions in first frame");
						}
						else {
							frame.put(j, model.skeletonMap.get((short) (i - 1)).get(j));
						}
					}
				}
			}
			List<String> material = new ArrayList<>();
			int numMaterial = is.readShort();
			for (int i = 0; i < numMaterial; i++) {
				material.add(readNullTerm(is));
			}
			int numTriangles = is.readUnsignedShort();
			for (int i = 0; i < numTriangles; i++) {
				// The material byte is a position in the list read just above.
				String mat = material.get(is.readByte());
				Triangle[] triangles = new Triangle[3];
				for (int j = 0; j < triangles.length; j++) {
					triangles[j] = Triangle.read(is, mat);
				}
				model.trianglesList.add(new AbstractMap.SimpleEntry<>(mat, triangles));
			}
		} catch(IOException e) {
			// On a read error the trace is printed and null is returned, never a partly read model.
			e.printStackTrace();
			model = null;
		}
		return model;
	}

	/**
	 * In-memory model that every loader and exporter shares: nodes by bone id, frames by time each
	 * mapping a bone id to its pose, and triangles as (material, three corners) entries. The
	 * linked maps and the list keep file order, so an export lists items in the order they were
	 * read.
	 */
	public static class Model {
		byte version;
		Map<Short, Bone> nodesMap = new LinkedHashMap<>();
		Map<Short, Map<Short, Skeleton>> skeletonMap = new LinkedHashMap<>();
		List<Map.Entry<String, Triangle[]>> trianglesList = new ArrayList<>();

		Model(byte version) {
			this.version = version;
		}

		Model(String header) {
			assert header.equals("version 1");
			this.version = 1;
		}
	}

	/**
	 * A node's name and its parent's bone id, exactly as read.
	 */
	public static class Bone {
		final String name;
		final short parentBone;

		Bone(String name, short parentBone) {
			this.name = name;
			this.parentBone = parentBone;
		}
	}

	public static class Skeleton {
		final short boneId;
		final float x, y, z, rotx, roty, rotz;

		Skeleton(short boneId, float x, float y, float z, float rotx, float roty, float rotz) {
			this.boneId = boneId;
			this.x = x;
			this.y = y;
			this.z = z;
			this.rotx = rotx;
			this.roty = roty;
			this.rotz = rotz;
		}

		/**
		 * Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so a pose that
		 * only flips the sign of a zero counts as changed when the BMD export drops unchanged
		 * bones.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			Skeleton skeleton = (Skeleton) o;
			return boneId == skeleton.boneId && Float.compare(skeleton.x, x) == 0 && Float.compare(skeleton.y, y) == 0 &&
					Float.compare(skeleton.z, z) == 0 && Float.compare(skeleton.rotx, rotx) == 0 &&
					Float.compare(skeleton.roty, roty) == 0 && Float.compare(skeleton.rotz, rotz) == 0;
		}

		@Override
		public int hashCode() {
			return Objects.hash(boneId, x, y, z, rotx, roty, rotz);
		}

		/**
		 * US symbols keep '.' as the decimal point whatever the default locale is, so the SMD text
		 * parses back with Float.parseFloat.
		 */
		static final DecimalFormat decimalFormat = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));

		@Override
		public String toString() {
			// E.g. bone 3 at (1, 2, 0) with no rotation prints as 3  1.000000 2.000000 0.000000
			// 0.000000 0.000000 0.000000.
			return boneId + "  " +
					decimalFormat.format(x) + " " + decimalFormat.format(y) + " " + decimalFormat.format(z) + "  " +
					decimalFormat.format(rotx) + " " + decimalFormat.format(roty) + " " + decimalFormat.format(rotz);
		}

		/**
		 * A pose takes 26 bytes, a short id and six floats, in the same order that read uses.
		 */
		void write(DataOutput out) throws IOException {
			out.writeShort(boneId);
			out.writeFloat(x);
			out.writeFloat(y);
			out.writeFloat(z);
			out.writeFloat(rotx);
			out.writeFloat(roty);
			out.writeFloat(rotz);
		}

		static Skeleton read(DataInput in) throws IOException {
			return new Skeleton(
					in.readShort(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat());
		}
	}

	/**
	 * One triangle corner: its material, parent bone, position, normal, texture u and v, and bone
	 * weights.
	 */
	public static class Triangle {
		final String material;
		final short parentBone;
		final float x, y, z, normx, normy, normz, u, v;
		final Weight[] weights;

		/**
		 * The weights array is sized to links but left empty, and callers fill every slot.
		 */
		Triangle(String material, short parentBone, float x, float y, float z, float normx, float normy, float normz, float u, float v, byte links) {
			this.material = material;
			this.parentBone = parentBone;
			this.x = x;
			this.y = y;
			this.z = z;
			this.normx = normx;
			this.normy = normy;
			this.normz = normz;
			this.u = u;
			this.v = v;
			this.weights = new Weight[links];
		}

		static final DecimalFormat decimalFormat = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));

		@Override
		public String toString() {
			StringBuilder weight = new StringBuilder();
			for (Weight w : weights) {
				weight.append(" ").append(w.boneID).append(" ").append(decimalFormat.format(w.weight));
			}
			return parentBone + "  " +
					decimalFormat.format(x) + " " + decimalFormat.format(y) + " " + decimalFormat.format(z) + "  " +
					decimalFormat.format(normx) + " " + decimalFormat.format(normy) + " " + decimalFormat.format(normz) + "  " +
					decimalFormat.format(u) + " " + decimalFormat.format(v) + " " + weights.length + weight;
		}

		/**
		 * A corner takes 35 bytes plus 6 per weight: a short, eight floats, the weight count as a
		 * byte, then each weight.
		 */
		void write(DataOutput out) throws IOException {
			out.writeShort(parentBone);
			out.writeFloat(x);
			out.writeFloat(y);
			out.writeFloat(z);
			out.writeFloat(normx);
			out.writeFloat(normy);
			out.writeFloat(normz);
			out.writeFloat(u);
			out.writeFloat(v);
			out.writeByte(weights.length);
			for (Weight w : weights) {
				w.write(out);
			}
		}

		static Triangle read(DataInput in, String material) throws IOException {
			Triangle triangle = new Triangle(
					material,
					in.readShort(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat(),
					in.readFloat(),
					in.readByte());
			for (int i = 0; i < triangle.weights.length; i++) {
				triangle.weights[i] = Weight.read(in);
			}
			return triangle;
		}
	}

	public static class Weight {
		final short boneID;
		final float weight;

		Weight(short boneID, float weight) {
			this.boneID = boneID;
			this.weight = weight;
		}

		void write(DataOutput out) throws IOException {
			out.writeShort(boneID);
			out.writeFloat(weight);
		}

		/**
		 * A weight takes six bytes, the bone id as a short and then the weight as a float.
		 */
		static Weight read(DataInput in) throws IOException {
			return new Weight(in.readShort(), in.readFloat());
		}
	}

	/**
	 * Reads two-byte chars until a zero char, which is dropped; the first pass appends nothing
	 * because ch starts at 0. If the stream ends before the zero char, readChar throws
	 * EOFException, which loadBmdModel turns into a null result.
	 */
	private static String readNullTerm(DataInputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		char ch = 0;
		do {
			if (ch != 0) {
				text.append(ch);
			}
			ch = in.readChar();
		} while(ch != 0);
		return text.toString();
	}

}
