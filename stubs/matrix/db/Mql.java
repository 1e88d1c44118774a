// Stand-in for the host kernel: runs MQL scripts and commands on a Context's in-memory database.
// It understands only the MQL that Back end and its sample use; see README.md.
package matrix.db;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class Mql {

	/** A connection of a type between two business objects, with its attributes keyed attribute[A] */
	static class Connection {
		final String type;
		final Map<String, String> from;
		final Map<String, String> to;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();

		Connection(String type, Map<String, String> from, Map<String, String> to) {
			this.type = type;
			this.from = from;
			this.to = to;
		}
	}

	/** Runs each MQL script file, in order, on one Context. */
	public static void main(String[] files) throws IOException {
		Context context = new Context();
		for (String file : files) {
			run(context, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Runs the script's commands in order, each ending with ";" (a line starting with "#" is a
	 * comment), printing each result, and each error as "Error: ...", as it goes.
	 * @return the text printed
	 */
	public static String run(Context context, String script) {
		StringBuilder commands = new StringBuilder();
		for (String line : script.split("\n")) {
			if (!line.trim().startsWith("#")) {
				commands.append(line).append('\n');
			}
		}
		StringBuilder output = new StringBuilder();
		for (String command : commands.toString().split(";")) {
			if (command.trim().isEmpty()) {
				continue;
			}
			MQLCommand mql = new MQLCommand();
			String text = mql.executeCommand(context, command) ? mql.getResult() : "Error: " + mql.getError() + "\n";
			System.out.print(text);
			output.append(text);
		}
		return output.toString();
	}

	/**
	 * Runs one command, given as words, on the context's database.
	 * @return its output
	 * @throws Exception its error
	 */
	static String execute(Context context, List<String> words) throws Exception {
		String command = words.get(0) + " " + words.get(1);
		if (command.equals("add policy")) {
			// add policy P state S1 state S2 ...
			List<String> states = new ArrayList<String>();
			for (int i = 4; i < words.size(); i += 2) {
				states.add(words.get(i));
			}
			context.policies.put(words.get(2), states);
		} else if (command.equals("add person")) {
			// add person N [property P value V]...
			Map<String, String> person = new LinkedHashMap<String, String>();
			for (int i = 3; i + 3 < words.size(); i += 4) {
				person.put("property[" + words.get(i + 1) + "].value", words.get(i + 3));
			}
			context.persons.put(words.get(2), person);
		} else if (command.equals("modify person")) {
			// modify person N remove property P
			person(context, words.get(2)).remove("property[" + words.get(5) + "].value");
		} else if (command.equals("print person")) {
			// print person N select F... dump SEP
			Map<String, String> person = person(context, words.get(2));
			List<String> values = new ArrayList<String>();
			for (String field : fields(words, 4)) {
				values.addAll(select(person, field).values());
			}
			return String.join(words.get(words.size() - 1), values) + "\n";
		} else if (command.equals("add bus")) {
			// add bus T N R [policy P] [ATTRIBUTE VALUE]...
			Map<String, String> object = new LinkedHashMap<String, String>();
			object.put("type", words.get(2));
			object.put("name", words.get(3));
			object.put("revision", words.get(4));
			int attributes = 5;
			if (words.size() > 6 && words.get(5).equals("policy")) {
				object.put("policy", words.get(6));
				object.put("current", context.policies.get(words.get(6)).get(0));
				attributes = 7;
			}
			setAttributes(object, words, attributes);
			context.objects.put(new ArrayList<String>(words.subList(2, 5)), object);
		} else if (command.equals("modify bus")) {
			// modify bus T N R ATTRIBUTE VALUE, add ownership ORG PROJECT as ACCESS or remove ownership ORG PROJECT
			Map<String, String> object = object(context, words, 2);
			String ownership = words.size() > 7 ? "ownership[" + words.get(7) + "|" + words.get(8) + "|].access" : null;
			if (words.get(5).equals("add") && words.get(6).equals("ownership")) {
				object.put(ownership, words.get(10));
			} else if (words.get(5).equals("remove") && words.get(6).equals("ownership")) {
				object.remove(ownership);
			} else {
				setAttributes(object, words, 5);
			}
		} else if (command.equals("promote bus")) {
			// promote bus T N R: to the policy's next state
			Map<String, String> object = object(context, words, 2);
			List<String> states = context.policies.get(object.get("policy"));
			int next = states == null ? 0 : states.indexOf(object.get("current")) + 1;
			if (states == null || next >= states.size()) {
				throw new MatrixException("business object " + words.subList(2, 5) + " has no next state");
			}
			object.put("current", states.get(next));
		} else if (command.equals("connect bus")) {
			// connect bus T N R relationship REL to T2 N2 R2 [ATTRIBUTE VALUE]...
			Connection connection = new Connection(words.get(6), object(context, words, 2), object(context, words, 8));
			setAttributes(connection.attributes, words, 11);
			context.connections.add(connection);
		} else if (command.equals("temp query") && words.get(2).equals("bus")) {
			// temp query bus T N R select F... [dump SEP]
			int dump = words.indexOf("dump");
			StringBuilder output = new StringBuilder();
			for (Map<String, String> object : context.objects.values()) {
				List<String> values = new ArrayList<String>(Arrays.asList(object.get("type"), object.get("name"), object.get("revision")));
				if (!matches(words.get(3), values.get(0)) || !matches(words.get(4), values.get(1)) || !matches(words.get(5), values.get(2))) {
					continue;
				}
				if (dump < 0) {
					output.append("businessobject ").append(String.join(" ", values)).append('\n');
				}
				for (String field : fields(words, 7)) {
					for (Map.Entry<String, String> value : select(object, field).entrySet()) {
						if (dump < 0) {
							output.append("    ").append(value.getKey()).append(" = ").append(value.getValue()).append('\n');
						}
						values.add(value.getValue());
					}
				}
				if (dump >= 0) {
					output.append(String.join(words.get(dump + 1), values)).append('\n');
				}
			}
			return output.toString();
		} else if (command.equals("query connection")) {
			// query connection type REL select F... dump SEP
			StringBuilder output = new StringBuilder();
			for (Connection connection : context.connections) {
				if (!connection.type.equals(words.get(3))) {
					continue;
				}
				List<String> values = new ArrayList<String>();
				for (String field : fields(words, 5)) {
					if (field.startsWith("from.")) {
						values.addAll(select(connection.from, field.substring(5)).values());
					} else if (field.startsWith("to.")) {
						values.addAll(select(connection.to, field.substring(3)).values());
					} else {
						values.addAll(select(connection.attributes, field).values());
					}
				}
				output.append(String.join(words.get(words.size() - 1), values)).append('\n');
			}
			return output.toString();
		} else if (command.equals("execute program")) {
			// execute program NAME [ARG]...: the kernel's way to start a program
			Object program = Class.forName(words.get(2) + "_mxJPO").getConstructor().newInstance();
			String[] args = words.subList(3, words.size()).toArray(new String[0]);
			try {
				program.getClass().getMethod("mxMain", Context.class, String[].class).invoke(program, context, args);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		} else {
			throw new MatrixException("unknown command: " + String.join(" ", words));
		}
		return "";
	}

	private static Map<String, String> person(Context context, String name) throws MatrixException {
		Map<String, String> person = context.persons.get(name);
		if (person == null) {
			throw new MatrixException("person " + name + " does not exist");
		}
		return person;
	}

	/** the business object whose type, name and revision are words from, from + 1 and from + 2 */
	private static Map<String, String> object(Context context, List<String> words, int from) throws MatrixException {
		Map<String, String> object = context.objects.get(words.subList(from, from + 3));
		if (object == null) {
			throw new MatrixException("business object " + words.subList(from, from + 3) + " does not exist");
		}
		return object;
	}

	private static void setAttributes(Map<String, String> selectables, List<String> words, int from) {
		for (int i = from; i + 1 < words.size(); i += 2) {
			selectables.put("attribute[" + words.get(i) + "]", words.get(i + 1));
		}
	}

	/** the selectables from the word after "select" up to "dump" */
	private static List<String> fields(List<String> words, int from) {
		int dump = words.indexOf("dump");
		return words.subList(from, dump < 0 ? words.size() : dump);
	}

	private static boolean matches(String pattern, String value) {
		return pattern.equals("*") || pattern.equals(value);
	}

	/** the values of a selectable, keyed as a temp query without dump shows them: "" when unset */
	private static Map<String, String> select(Map<String, String> selectables, String field) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (field.equals("ownership.access")) {
			for (Map.Entry<String, String> entry : selectables.entrySet()) {
				if (entry.getKey().startsWith("ownership[")) {
					values.put(entry.getKey(), entry.getValue());
				}
			}
		} else {
			values.put(field, selectables.containsKey(field) ? selectables.get(field) : "");
		}
		return values;
	}
}
