package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a .sct file as ScriptRunner.loadCode reads it: byte globals, int N, int start[N], int skip[N], int K = 0,
 * int L, code[L]. Each call of script() starts the next script (named by line i of the .stn file).
 */
final class Script {
	/**
	 * Comparison codes as written in the condition byte.
	 */
	static final int GT = 12, LT = 13, GE = 14, LE = 15, EQ = 16, NE = 17;

	private final ByteArrayOutputStream code = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(code);
	private final List<Integer> starts = new ArrayList<Integer>();
	private final Map<String, Integer> labels = new HashMap<String, Integer>();
	private final Map<Integer, String> jumps = new HashMap<Integer, String>();

	/** Operands: a literal, global variable v, local variable v. */
	static int[] lit(int value) {
		// Kind 6 is written as a 4-byte int and the other kinds as one byte (see operand).
		return new int[] {6, value};
	}

	static int[] global(int v) {
		return new int[] {1, v};
	}

	static int[] local(int v) {
		return new int[] {2, v};
	}

	Script script() {
		// Script starts are offsets into the code body, not into the file.
		starts.add(code.size());
		return this;
	}

	/** Command 0x04: id, byte count, then each parameter as a 4-byte big-endian int. */
	Script cmd(int id, int... params) throws IOException {
		out.writeByte(4);
		out.writeByte(id);
		// The byte count is 4 per parameter; for example, two parameters give 8.
		out.writeInt(params.length * 4);
		for (int p : params) {
			out.writeInt(p);
		}
		return this;
	}

	/** 0x05 11: global (scope 1) or local (scope 2) variable = operand. */
	Script set(int[] variable, int[] operand) throws IOException {
		out.writeByte(5);
		out.writeByte(11);
		out.writeByte(variable[0]);
		out.writeByte(variable[1]);
		operand(operand);
		return this;
	}

	/** 0x05 5: if; when the condition is false, go to the label. */
	Script ifThen(int op, int[] a, int[] b, String label) throws IOException {
		return condition(5, op, a, b, label);
	}

	/** 0x05 7: while; the same as if, the body ends with a jump (continue) back to it. */
	Script whileDo(int op, int[] a, int[] b, String label) throws IOException {
		return condition(7, op, a, b, label);
	}

	/** 0x05 6 (else), 8 (continue), 9 (break) or 19 (goto) to the label. */
	Script jump(int kind, String label) throws IOException {
		out.writeByte(5);
		out.writeByte(kind);
		target(label);
		return this;
	}

	/** 0x05 10: call script i and wait for it. */
	Script call(int script) throws IOException {
		out.writeByte(5);
		out.writeByte(10);
		out.writeByte(script);
		return this;
	}

	Script label(String name) {
		// A label may be defined before or after the jumps to it, because targets are patched in
		// bytes().
		labels.put(name, code.size());
		return this;
	}

	Script end() throws IOException {
		out.writeByte(0xFF);
		return this;
	}

	byte[] bytes() throws IOException {
		byte[] body = code.toByteArray();
		for (Map.Entry<Integer, String> jump : jumps.entrySet()) {
			// Every label that is jumped to must be defined by now, or unboxing the missing offset
			// throws NullPointerException.
			int to = labels.get(jump.getValue());
			for (int i = 0; i < 4; i++) {
				// The offset is written big-endian over the zero placeholder, matching writeInt.
				body[jump.getKey() + i] = (byte) (to >> (24 - 8 * i));
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(file);
		header.writeByte(8);
		header.writeInt(starts.size());
		for (int start : starts) {
			header.writeInt(start);
		}
		// Every skip entry is written as 0.
		for (int i = 0; i < starts.size(); i++) {
			header.writeInt(0);
		}
		// K is always 0.
		header.writeInt(0);
		header.writeInt(body.length);
		header.write(body);
		return file.toByteArray();
	}

	private Script condition(int kind, int op, int[] a, int[] b, String label) throws IOException {
		out.writeByte(5);
		out.writeByte(kind);
		out.writeByte(op);
		operand(a);
		operand(b);
		target(label);
		return this;
	}

	private void operand(int[] operand) throws IOException {
		out.writeByte(operand[0]);
		if (operand[0] == 6) {
			out.writeInt(operand[1]);
		} else {
			out.writeByte(operand[1]);
		}
	}

	private void target(String label) throws IOException {
		// The placeholder's position is recorded so that bytes() can write the label's offset
		// there.
		jumps.put(code.size(), label);
		out.writeInt(0);
	}
}
