import com.dassault_systemes.i3dx.appsmodel.AppsMngtUser;
import com.dassault_systemes.i3dx.appsmodel.ComputingEnvironment2;
import com.dassault_systemes.i3dx.appsmodel.MemberRelationship;
import com.dassault_systemes.i3dx.appsmodel.util.MatrixMQLPattern;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MyAppsMigration_mxJPO {

	/**
	 * These are compared to the MQL access text with equals(). An access list in another order, or
	 * with extra items, matches no role.
	 */
	public static final String ACCESS_ADMIN_CSV  = "read,modify,changeowner,promote,demote,create,show";
	public static final String ACCESS_MEMBER_CSV = "read,show";
	public static final String ACCESS_DENIED_CSV = "read";

	/**
	 * Group 1 is greedy, so it ends at the last whitespace on the line. For example,
	 * "businessobject Computing Environment ENV 1 -" yields "ENV 1". The trailing revision token
	 * is dropped.
	 */
	private static final Pattern computingEnvironmentPattern =  Pattern.compile("^businessobject\\sComputing\\sEnvironment\\s*(.+)\\s.*$");
	/**
	 * Matches lines like "ownership[-|jdoe_PRJ|].access = read,show", giving user "jdoe" and
	 * access "read,show". The access text is kept verbatim for the exact comparisons in
	 * manageUsers.
	 */
	private static final Pattern ownershipPattern = Pattern.compile("^ownership\\[-\\|(.+)_PRJ\\|\\]\\.access\\s*=\\s*(.*)$");

	/**
	 * Person property holding the Computing Environment a user is associated with
	 */
	private final static String PROPERTY_WHEREUSED_LICENSES = "preference_WHEREUSED";

	/**
	 * For each Computing Environment and Workunit 
	 * - Search associated Project Spaces ( Project / Design Common Space) : Ownership
	 * - Update Computing Environment Right
	 * - Change Naming for Workunit Computing Environment
	 * - Promote inactive Users
	 * - Search if an Computing Environment is associated ( with Remove Property WHEREUSED)
	 */
	public int mxMain( Context context, String[] args ) throws Exception {

		// Starts at 0. Each failed commit lowers it by 2 (platform) or 3 (workunit or user pass),
		// so the final value can be checked for how many failures occurred. -1 means only "not
		// connected".
		int status = 0;
		if (!context.isConnected()) 
			return -1;
		if (!context.isTransactionActive()) {
			context.start(true); 
		}
		// Each platform is committed on its own, so a later failure does not undo earlier
		// platforms. When manageUsers returns false, nothing is committed here and the open
		// transaction carries into the next platform.
		for (ComputingEnvironment2 computingEnvironment2 : ComputingEnvironment2.fetchAllPlatforms(context)) {
			System.out.println("Manage Platforms " + computingEnvironment2.getName());
			if (!context.isTransactionActive()) {
				context.start(true); // start before updates
			}
			boolean result = manageUsers(context,computingEnvironment2.getName(),computingEnvironment2);
			if (result &&  !context.commitWithCheck())
				status = status - 2;
		}
		System.out.println("Manage Platforms Finish :" + status);
		if (!context.isTransactionActive()) {
			context.start(true); // start before updates
		}
		for (ComputingEnvironment2 computingEnvironment2 : ComputingEnvironment2.fetchAllWU(context)) {
			System.out.println("WU  " + computingEnvironment2.getName());
			if (!context.isTransactionActive()) {
				context.start(true); // start before updates
			}
			boolean result = manageUsers(context,computingEnvironment2.getName(),computingEnvironment2);
			// Set before the commit below, so the rename is committed together with this
			// workunit's memberships. Every workunit gets the same literal display name.
			computingEnvironment2.setDisplayName("environment.wu.name");
			computingEnvironment2.updateDisplayName(context);
			if (result &&  !context.commitWithCheck())
				status = status - 3;
		}
		System.out.println("Manage WU Finish :" + status);

		if (!context.isTransactionActive()) {
			context.start(true); // start before updates
		}

		System.out.println("Promote Users "); 
		// All users are handled in a single transaction, committed once after the loop.
		for (AppsMngtUser appsMngtUser : AppsMngtUser.fetchAll(context)) {
			if (!appsMngtUser.isActive()) {
				appsMngtUser.promote(context);
			}
			// An MQL error here throws and ends the whole run. The user transaction is then never
			// committed.
			String CE = getWhereUsedEnvironmentID(context, appsMngtUser.getName());
			if (CE!=null && !CE.isEmpty()) {
				ComputingEnvironment2 computingEnvironment = new ComputingEnvironment2(CE);
				MemberRelationship memberRelationship = new MemberRelationship(computingEnvironment,appsMngtUser);
				// Existing memberships keep their current role. The property is removed in either
				// case.
				if (!memberRelationship.connected(context)) {
					memberRelationship.setRole(MemberRelationship.Role.MEMBRE);
					memberRelationship.connect(context);
				}
				// Delete Migration Property
				removeWhereUsedEnvironmentID(context, appsMngtUser.getName());
			}
		}
		if (!context.commitWithCheck())
			status = status - 3;
		System.out.println("Finish All " + status);
		return status;

	}

	/**
	 * environmentName is used for the ownership query, environment is the object the
	 * relationships are made on. The result reflects only the last connect attempt, and is true
	 * when the environment has no ownership entries.
	 */
	public static boolean manageUsers(Context context, String environmentName,ComputingEnvironment2 environment) throws MatrixException {
		Map<String, String> users = MyAppsMigration_mxJPO.getUsers(context, environmentName);
		boolean result = true;
		

		for (String user : users.keySet()) {



			AppsMngtUser appsMngtUser = new AppsMngtUser(user);
			MemberRelationship memberRelationship = new MemberRelationship(environment,appsMngtUser);
			// Only new memberships take their role from the ownership access. Access text matching
			// none of the three constants leads to a connect without a role set here.
			if (!memberRelationship.connected(context)) {	
				if (users.get(user).equals(ACCESS_ADMIN_CSV)) {
					memberRelationship.setRole(MemberRelationship.Role.ADMIN);
				}
				if (users.get(user).equals(ACCESS_MEMBER_CSV)) {
					memberRelationship.setRole(MemberRelationship.Role.MEMBRE);
				}
				if (users.get(user).equals(ACCESS_DENIED_CSV)) {
					memberRelationship.setRole(MemberRelationship.Role.DENIED);
				}
				result = memberRelationship.connect(context);
			} 
			// Remove Ownership; a failure ends the run before this environment is committed
			if (!removeOwnership(context, environmentName, user))
				throw new MatrixException("Ownership of " + user + " not removed on " + environmentName);

		}
		return result;
	}  
	/**
	 * Classical MQL Query to retrieve Ownership
	 * @param context
	 * @param environment
	 * @return user to access map of the environment
	 * @throws MatrixException
	 */
	public static Map<String, String> getUsers(Context context, String environment) throws MatrixException  {
		// Runs a temp query on the environment by type, name and revision "-", selecting
		// ownership.access. An MQL error throws MatrixException and ends the run.
		MQLCommand mqlCommand = new MQLCommand();	
		MatrixMQLPattern pattern = new MatrixMQLPattern();			
		pattern.tempQueryBus().select().addField();			 
		List<String> sArgs = new ArrayList<String>();
		sArgs.add("Computing Environment");
		sArgs.add(environment);
		// Fill with Default 
		sArgs.add("-");
		sArgs.add("ownership.access");		
		mqlCommand.executeCommand(context, pattern.pattern(), sArgs);
		String result = mqlCommand.getResult(); 
		String error  = mqlCommand.getError();

		if (error!=null && !error.isEmpty()) throw new MatrixException(error);

		Map<String, Map<String, String>> parseByCE = parseByCE(result);
		// Only entries parsed under exactly this environment name are returned.
		if (parseByCE.containsKey(environment)) {
			return parseByCE.get(environment);
		} else {
			return new HashMap<String,String>();
		}
	}
	/**
	 * Parse  MQL Command to retrieve the user. 
	 * It's based on computingEnvironmentPattern and ownershipPattern
	 * @param input
	 */
	private static Map<String, Map<String, String>> parseByCE(String input) {
		Map<String, Map<String, String>> result = new HashMap<String,Map<String, String>>();
		// pattern matching variable
		String currentCE= null;
		// loop over input lines
		String[] lines = input.trim().split("\n");
		for (String line : lines) {
			String cleanedLine = line.trim();
			Matcher computingEnvironmentMatcher = computingEnvironmentPattern.matcher(cleanedLine);
			Matcher ownershipMatcher = ownershipPattern.matcher(cleanedLine);
			// An ownership line seen before any businessobject line is stored under a null key,
			// which getUsers never returns.
			if (computingEnvironmentMatcher.find()) {
				// store computing environment
				currentCE = computingEnvironmentMatcher.group(1);
				if (!result.containsKey(currentCE)) {
					result.put(currentCE, new HashMap<String, String>());
				}
			} else if (ownershipMatcher.find()) {
				// store ownership access of the user
				String user     =  ownershipMatcher.group(1);
				String access   =  ownershipMatcher.group(2);
				if (!result.containsKey(currentCE)) {
					result.put(currentCE, new HashMap<String, String>());
				}
				// A user listed twice keeps the last access value.
				result.get(currentCE).put(user, access);
			}                     
		}
		return result;
	}
	/**
	 * Removes the user's project ownership from the Computing Environment
	 * @param context
	 * @param ce
	 * @param user
	 * @return false if the MQL command reported an error
	 * @throws MatrixException
	 */
	private static boolean removeOwnership(Context context, String ce, String user) throws MatrixException {
		MQLCommand mqlCommand = new MQLCommand();	
		List<String> sArgs = new ArrayList<String>();
		sArgs.add("Computing Environment");
		sArgs.add(ce);
		sArgs.add("-");
		// Fill with Default Access . No need
		sArgs.add("-");
		// Fill with owner
		sArgs.add(user + "_PRJ");		
		MatrixMQLPattern pattern = new MatrixMQLPattern();					
		pattern.modBus().removeOwnership();	
		mqlCommand.executeCommand(context, pattern.pattern(), sArgs);
		String error  = mqlCommand.getError();
		if (error!=null && !error.isEmpty())
			return false;
		else
			return true;
	}




	/**
	 * Returns the value stored on the person's WHEREUSED property
	 */
	public String getWhereUsedEnvironmentID(final Context ctx, final String userName)
			throws FrameworkException, Exception {

		String whereUsedComputingEnvironmentID = "";
		try {
			StringBuffer sb=new StringBuffer(150);
			MQLCommand mqlc =new MQLCommand();
			sb.append("print ");
			sb.append("$1");
			sb.append(" \"");
			sb.append("$2");
			sb.append("\" select ");
			sb.append("$3");
			sb.append(" dump ");
			sb.append("$4");
			// Prints only the property value, using "," as the dump separator.
			mqlc.executeCommand(ctx,sb.toString(), new String[] { "person", userName, "property["+PROPERTY_WHEREUSED_LICENSES+"].value" ,","});

			String error = mqlc.getError();
			if (null != error && !error.equals("")) {
				// This error is also caught below and wrapped a second time.
				throw new FrameworkException( error );
			}
			whereUsedComputingEnvironmentID = mqlc.getResult();
			// Strips only one trailing newline. Any other whitespace is kept, which matters
			// because the value is used as an object name by the caller.
			if ( whereUsedComputingEnvironmentID.endsWith("\n")) {
				whereUsedComputingEnvironmentID = whereUsedComputingEnvironmentID.substring( 0 , whereUsedComputingEnvironmentID.length()-1);
			}
		} catch( Exception e ) {
			// return the equivalent framework exception
			throw new FrameworkException( e ) ;
		}
		return whereUsedComputingEnvironmentID;
	}
	/**
	 * Removes the WHEREUSED property from the person
	 */
	public String removeWhereUsedEnvironmentID(final Context ctx, final String userName)
			throws FrameworkException, Exception {

		String whereUsedComputingEnvironmentID = "";
		try {
			StringBuffer sb=new StringBuffer(150);
			MQLCommand mqlc =new MQLCommand();
			sb.append("modify ");
			sb.append("$1");
			sb.append(" \"");
			sb.append("$2");
			sb.append("\" remove ");
			sb.append("$3");
			sb.append(" $4");

			mqlc.executeCommand(ctx,sb.toString(), new String[] { "person", userName, "property" ,PROPERTY_WHEREUSED_LICENSES});

			String error = mqlc.getError();
			if (null != error && !error.equals("")) {
				throw new FrameworkException( error );
			}
			whereUsedComputingEnvironmentID = mqlc.getResult();
		} catch( Exception e ) {
			// return the equivalent framework exception
			throw new FrameworkException( e ) ;
		}
		return whereUsedComputingEnvironmentID;
	}

}
