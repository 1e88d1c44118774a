package com.dassault_systemes.i3dx.appsmodel.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Builds an MQL command whose values are the arguments $1, $2 ... numbered in the order the
 * parts are added. For example tempQueryBus().select().addField() gives
 * "temp query bus $1 $2 $3 select $4".
 */
public class MatrixMQLPattern {

	private final StringBuilder pattern = new StringBuilder();
	private int arguments = 0;

	/** appends the words, each "$" becoming the next argument */
	private MatrixMQLPattern append(String words) {
		for (String word : words.split(" ")) {
			pattern.append(pattern.length() == 0 ? "" : " ").append(word.equals("$") ? "$" + (++arguments) : word);
		}
		return this;
	}

	public MatrixMQLPattern tempQueryBus() {
		return append("temp query bus $ $ $");
	}

	public MatrixMQLPattern select() {
		return append("select");
	}

	public MatrixMQLPattern addField() {
		return append("$");
	}

	public MatrixMQLPattern modBus() {
		return append("modify bus $ $ $");
	}

	public MatrixMQLPattern removeOwnership() {
		return append("remove ownership $ $");
	}

	public String pattern() {
		return pattern.toString();
	}

	/**
	 * Runs an MQL command with its arguments.
	 * @return its result
	 * @throws MatrixException with the MQL error
	 */
	public static String execute(Context context, String command, String... args) throws MatrixException {
		MQLCommand mqlCommand = new MQLCommand();
		if (!mqlCommand.executeCommand(context, command, args)) {
			throw new MatrixException(mqlCommand.getError());
		}
		return mqlCommand.getResult();
	}

	/**
	 * Runs an MQL query with its arguments, dumping its values with the separator "|".
	 * @return the values of each line of its result
	 * @throws MatrixException with the MQL error
	 */
	public static List<String[]> executeDump(Context context, String command, String... args) throws MatrixException {
		List<String> dumpArgs = new ArrayList<String>(Arrays.asList(args));
		dumpArgs.add("|");
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : execute(context, command + " dump $" + dumpArgs.size(), dumpArgs.toArray(new String[0])).split("\n")) {
			if (!line.isEmpty()) {
				rows.add(line.split("\\|", -1));
			}
		}
		return rows;
	}
}
