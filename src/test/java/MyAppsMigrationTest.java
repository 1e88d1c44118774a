/*
 * Runs MyAppsMigration_mxJPO.mxMain on a fresh in-memory database seeded by MQL scripts, then
 * checks what the database holds afterwards. The first test seeds persons, environments and
 * project ownerships, runs the migration, queries memberships, ownerships, display names, person
 * states and preferences, and compares that output with the expected text line by line. The second
 * test expects the run to end with FrameworkException.
 */
import static org.junit.Assert.assertEquals;

import com.matrixone.apps.domain.util.FrameworkException;

import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.Mql;

import org.junit.Test;

public class MyAppsMigrationTest {

	/**
	 * The policy's states are Inactive then Active, so each Person object starts Inactive; only
	 * Dee is promoted beforehand. Ann and Cy carry a preference_WHEREUSED naming an environment.
	 */
	private static final String USERS = "add policy Person state Inactive state Active;"
			+ "add person 'Ann Lee' property preference_WHEREUSED value 'Work Unit'; add person 'Bob Ray';"
			+ "add person Cy property preference_WHEREUSED value Plat; add person Dee;"
			+ "add bus Person 'Ann Lee' - policy Person; add bus Person 'Bob Ray' - policy Person;"
			+ "add bus Person Cy - policy Person; add bus Person Dee - policy Person; promote bus Person Dee -;";

	@Test
	public void ownersAndWhereUsedBecomeMembers() throws Exception {
		Context context = new Context();
		Mql.run(context, USERS
				+ "add bus 'Computing Environment' Plat - 'Environment Type' Platform;"
				+ "add bus 'Computing Environment' 'Work Unit' - 'Environment Type' Workunit;"
				+ "modify bus 'Computing Environment' Plat - add ownership - 'Ann Lee_PRJ' as read,modify,changeowner,promote,demote,create,show;"
				+ "modify bus 'Computing Environment' Plat - add ownership - 'Bob Ray_PRJ' as show,read;"
				+ "modify bus 'Computing Environment' 'Work Unit' - add ownership - 'Ann Lee_PRJ' as read;"
				+ "modify bus 'Computing Environment' 'Work Unit' - add ownership - 'Bob Ray_PRJ' as read,show;");

		assertEquals(0, new MyAppsMigration_mxJPO().mxMain(context, new String[0]));

		String result = Mql.run(context, "query connection type Member select from.name to.name attribute[Role] dump |;"
				+ "temp query bus 'Computing Environment' * - select ownership.access 'attribute[Display Name]' dump |;"
				+ "temp query bus Person * - select current dump |;"
				+ "print person Cy select property[preference_WHEREUSED].value dump |;"
				+ "print person 'Ann Lee' select property[preference_WHEREUSED].value dump |;");
		// Expected roles: Ann ADMIN on Plat and DENIED on Work Unit, Bob no role on Plat and
		// MEMBRE on Work Unit, and Cy, who has no ownership, MEMBRE on Plat from the preference.
		// The environment lines carry no ownership column, so no ownership may remain, and only
		// Work Unit gets a Display Name. Every person ends Active, and the two print person lines
		// come out empty.
		assertEquals(sorted("Plat|Ann Lee|ADMIN\nPlat|Bob Ray|\nWork Unit|Ann Lee|DENIED\nWork Unit|Bob Ray|MEMBRE\nPlat|Cy|MEMBRE\n"
				+ "Computing Environment|Plat|-|\nComputing Environment|Work Unit|-|environment.wu.name\n"
				+ "Person|Ann Lee|-|Active\nPerson|Bob Ray|-|Active\nPerson|Cy|-|Active\nPerson|Dee|-|Active\n\n\n"), sorted(result));
	}

	@Test(expected = FrameworkException.class)
	public void userWithoutPersonEndsTheRun() throws Exception {
		Context context = new Context();
		// Ghost has a Person object but no person, and the test passes only if mxMain throws
		// FrameworkException.
		Mql.run(context, "add policy Person state Inactive state Active; add bus Person Ghost - policy Person;");
		new MyAppsMigration_mxJPO().mxMain(context, new String[0]);
	}

	private static List<String> sorted(String lines) {
		// The -1 limit keeps the trailing empty strings, so the number of blank lines is compared
		// too, while sorting makes the order of output lines irrelevant.
		List<String> sorted = Arrays.asList(lines.split("\n", -1));
		sorted.sort(null);
		return sorted;
	}
}
