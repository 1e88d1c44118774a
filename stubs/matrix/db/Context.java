// Stand-in for the host kernel's Context: one plain in-memory database per Context.
// There is no rollback: a transaction is only a flag, and abort() keeps every change made.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Context {

	/** policy name to its states, in order */
	final Map<String, List<String>> policies = new HashMap<String, List<String>>();
	/** person name to its selectables, such as "property[P].value" */
	final Map<String, Map<String, String>> persons = new LinkedHashMap<String, Map<String, String>>();
	/** [type, name, revision] to the object's selectables: type, name, revision, policy, current, attribute[A], ownership[O|P|].access */
	final Map<List<String>, Map<String, String>> objects = new LinkedHashMap<List<String>, Map<String, String>>();
	final List<Mql.Connection> connections = new ArrayList<Mql.Connection>();

	private boolean transaction = false;

	public boolean isConnected() {
		return true;
	}

	public void start(boolean update) {
		transaction = true;
	}

	/** The two last flags change nothing here. */
	public void start(boolean update, boolean flag2, boolean flag3) {
		transaction = true;
	}

	public boolean isTransactionActive() {
		return transaction;
	}

	/** Ends the transaction: true when one was active. */
	public boolean commitWithCheck() {
		boolean active = transaction;
		transaction = false;
		return active;
	}

	public void abort() {
		transaction = false;
	}
}
