package com.dassault_systemes.i3dx.appsmodel;

import com.dassault_systemes.i3dx.appsmodel.util.MatrixMQLPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A user: a person, and its business object "Person" NAME "-" of policy Person, whose state is
 * Inactive or Active.
 */
public class AppsMngtUser {

	static final String TYPE = "Person";
	static final String REVISION = "-";

	private final String name;
	private String current;

	public AppsMngtUser(String name) {
		this.name = name;
	}

	/**
	 * @return every user, with its state
	 */
	public static List<AppsMngtUser> fetchAll(Context context) throws MatrixException {
		List<AppsMngtUser> users = new ArrayList<AppsMngtUser>();
		// type, name, revision, current
		for (String[] fields : MatrixMQLPattern.executeDump(context, "temp query bus $1 $2 $3 select $4", TYPE, "*", REVISION, "current")) {
			AppsMngtUser user = new AppsMngtUser(fields[1]);
			user.current = fields[3];
			users.add(user);
		}
		return users;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return "Active".equals(current);
	}

	/**
	 * Promotes the user's object to its next state.
	 */
	public void promote(Context context) throws MatrixException {
		MatrixMQLPattern.execute(context, "promote bus $1 $2 $3", TYPE, name, REVISION);
	}

	/**
	 * @param environments names of Computing Environments
	 * @param role the members' role, or null for any
	 * @return how many distinct users are members of any of the environments with that role
	 */
	public static int countUsers(Context context, Set<String> environments, MemberRelationship.Role role) throws MatrixException {
		Set<String> users = new HashSet<String>();
		for (String[] member : MemberRelationship.fetchAll(context)) {
			if (environments.contains(member[0]) && (role == null || role.name().equals(member[2]))) {
				users.add(member[1]);
			}
		}
		return users.size();
	}
}
