/*
 * Stand-in for the game's native engine, which is not part of this project. Under Robolectric the
 * app's natives land in the shadows of this package; each call is recorded here with its
 * arguments, where a test or the start (AppStart) reads it.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {
	/** What mainRend answers: the frame rate that GLRenderer paces itself to. */
	public static float frameRate = 60;

	private static final List<Call> calls = new ArrayList<Call>();

	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		public String toString() {
			StringBuilder text = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				text.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : arg);
			}
			return text.append(')').toString();
		}
	}

	static synchronized void told(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<Call>(calls);
	}

	/** The arguments of each call of that name, oldest first. */
	public static synchronized List<Object[]> args(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Call call : calls) {
			if (call.name.equals(name)) {
				found.add(call.args);
			}
		}
		return found;
	}

	public static synchronized void clear() {
		calls.clear();
	}
}
