// Stand-in for the host kernel's MQLCommand: runs one MQL command on the Context's in-memory database.
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MQLCommand {

	/** a word is text in '...', text in "..." or a run of non-blanks */
	private static final Pattern wordPattern = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)");
	private static final Pattern argumentPattern = Pattern.compile("\\$(\\d+)");

	private String result = "";
	private String error = "";

	public boolean executeCommand(Context context, String command, String... args) {
		return executeCommand(context, command, Arrays.asList(args));
	}

	/**
	 * Splits the command into words, replaces each word $N with the N-th argument and runs it.
	 * @return false when the command gave an error, then held by getError()
	 */
	public boolean executeCommand(Context context, String command, List<String> args) {
		result = "";
		error = "";
		try {
			List<String> words = new ArrayList<String>();
			Matcher matcher = wordPattern.matcher(command);
			while (matcher.find()) {
				String word = matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
				Matcher argument = argumentPattern.matcher(word);
				words.add(argument.matches() ? args.get(Integer.parseInt(argument.group(1)) - 1) : word);
			}
			result = Mql.execute(context, words);
			return true;
		} catch (Exception e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
			return false;
		}
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}
}
