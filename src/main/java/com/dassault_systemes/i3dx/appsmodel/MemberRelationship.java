package com.dassault_systemes.i3dx.appsmodel;

import com.dassault_systemes.i3dx.appsmodel.util.MatrixMQLPattern;

import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * A membership: connection "Member" from a Computing Environment to a user's object, whose
 * attribute Role holds the Role's name, unset when no role was set.
 */
public class MemberRelationship {

	public enum Role { ADMIN, MEMBRE, DENIED }

	static final String TYPE = "Member";

	private final ComputingEnvironment2 environment;
	private final AppsMngtUser user;
	private Role role;

	public MemberRelationship(ComputingEnvironment2 environment, AppsMngtUser user) {
		this.environment = environment;
		this.user = user;
	}

	/**
	 * @return every membership as {environment name, user name, role}
	 */
	static List<String[]> fetchAll(Context context) throws MatrixException {
		return MatrixMQLPattern.executeDump(context, "query connection type $1 select $2 $3 $4", TYPE, "from.name", "to.name", "attribute[Role]");
	}

	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * @return true when the user is already a member of the environment
	 */
	public boolean connected(Context context) throws MatrixException {
		for (String[] member : fetchAll(context)) {
			if (member[0].equals(environment.getName()) && member[1].equals(user.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes the user a member of the environment, with the role when one was set.
	 * @return true when the connection was made
	 */
	public boolean connect(Context context) {
		return new MQLCommand().executeCommand(context, "connect bus $1 $2 $3 relationship $4 to $5 $6 $7" + (role == null ? "" : " $8 $9"),
				ComputingEnvironment2.TYPE, environment.getName(), ComputingEnvironment2.REVISION, TYPE,
				AppsMngtUser.TYPE, user.getName(), AppsMngtUser.REVISION, "Role", role == null ? "" : role.name());
	}
}
