/*
 * Loads variable definitions from varp.dat into the static definitions array, one opcode-tagged
 * record per index. While doing so it collects in groupIndices, in file order, the indices whose
 * records carry opcode 3.
 */
package com.alrevia.xyren.client.model.config;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.net.ByteReader;

public class VarpDef {

	public static VarpDef[] definitions;
	private static int groupCounter;
	private static int[] groupIndices;
	public boolean hidden = false;
	public int baseVarp;

	public static void load(StreamLoader s) {
		ByteReader buffer = new ByteReader(s.getByName("varp.dat"));
		// groupCounter restarts on each load, so groupIndices is rewritten from the front; the
		// array is sized by the first load's count.
		groupCounter = 0;
		int count = buffer.readUnsignedShort();

		if (definitions == null)
			definitions = new VarpDef[count];

		if (groupIndices == null)
			groupIndices = new int[count];

		for (int i = 0; i < count; i++) {
			if (definitions[i] == null)
				definitions[i] = new VarpDef();
			definitions[i].decodeFields(buffer, i);
		}

		if (buffer.position != buffer.buffer.length) System.out.println("varptype load mismatch");
	}

	// Reads opcode-tagged fields until the 0 terminator.
	private void decodeFields(ByteReader buffer, int index) {
		while (true) {
			// Opcodes 8 and 11 both set hidden, and 5 sets baseVarp. Opcodes 1, 2, 7, 10 and 12
			// consume their payload without using it, while 4, 6 and 13 carry none.
			int flag = buffer.readUnsignedByte();
			if (flag == 0)
				return;
			else if (flag == 1)
				buffer.readUnsignedByte();
			else if (flag == 2)
    			buffer.readUnsignedByte();
			else if (flag == 3)
				groupIndices[groupCounter++] = index;
			else if (flag == 4)
				;
			else if (flag == 5)
				baseVarp = buffer.readUnsignedShort();
			else if (flag == 6)
				;
			else if (flag == 7)
				buffer.readInt();
			else if (flag == 8)
				hidden = true;
			else if (flag == 10)
				buffer.readString();
			else if (flag == 11)
				hidden = true;
			else if (flag == 12)
				buffer.readInt();
			else if (flag == 13)
				;
			else
				System.out.println("Error unrecognized config code: " + flag);
		}
	}

	private VarpDef() {
	}
}
