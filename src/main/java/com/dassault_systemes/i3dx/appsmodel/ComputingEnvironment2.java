/*
 * Reads Computing Environment business objects through MQL dump queries and writes one attribute
 * back. fetchAll runs one temp query and fills each object's environment type and linked
 * environment from the dumped columns. fetchAllPlatforms and fetchAllWU each rerun that whole
 * query and split the result on whether the type is Platform. The display name is only held in
 * memory, so setDisplayName has to come before updateDisplayName, which writes it with a modify
 * bus command.
 */
package com.dassault_systemes.i3dx.appsmodel;

import com.dassault_systemes.i3dx.appsmodel.util.MatrixMQLPattern;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A Computing Environment: business object "Computing Environment" NAME "-", a Platform or a
 * Workunit, with the name of its Linked Environment and its Display Name.
 */
public class ComputingEnvironment2 {

	static final String TYPE = "Computing Environment";
	static final String REVISION = "-";

	private final String name;
	private String environmentType;
	private String linkedEnvironment;
	private String displayName;

	public ComputingEnvironment2(String name) {
		this.name = name;
	}

	/**
	 * @return every Computing Environment
	 */
	public static List<ComputingEnvironment2> fetchAll(Context context) throws MatrixException {
		List<ComputingEnvironment2> environments = new ArrayList<ComputingEnvironment2>();
		// type, name, revision, environment type, linked environment
		for (String[] fields : MatrixMQLPattern.executeDump(context, "temp query bus $1 $2 $3 select $4 $5",
				TYPE, "*", REVISION, "attribute[Environment Type]", "attribute[Linked Environment]")) {
			// Dump lines start with type, name and revision before the selected values, so a line
			// "Computing Environment|Plat|-|Platform|Work Unit" gives name Plat, type Platform and
			// linked environment Work Unit, and an unset attribute gives "".
			ComputingEnvironment2 environment = new ComputingEnvironment2(fields[1]);
			environment.environmentType = fields[3];
			environment.linkedEnvironment = fields[4];
			environments.add(environment);
		}
		return environments;
	}

	public static List<ComputingEnvironment2> fetchAllPlatforms(Context context) throws MatrixException {
		return fetch(context, true);
	}

	public static List<ComputingEnvironment2> fetchAllWU(Context context) throws MatrixException {
		return fetch(context, false);
	}

	/**
	 * With platform false, every environment whose type is not exactly "Platform" is kept,
	 * including those with an unset type.
	 */
	private static List<ComputingEnvironment2> fetch(Context context, boolean platform) throws MatrixException {
		List<ComputingEnvironment2> environments = new ArrayList<ComputingEnvironment2>();
		for (ComputingEnvironment2 environment : fetchAll(context)) {
			if (environment.isPlatform() == platform) {
				environments.add(environment);
			}
		}
		return environments;
	}

	public String getName() {
		return name;
	}

	public boolean isPlatform() {
		// The literal comes first so that an object built with the public constructor, whose type
		// is null, counts as not a platform instead of throwing.
		return "Platform".equals(environmentType);
	}

	public String getLinkedEnvironment() {
		return linkedEnvironment;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Writes the display name set on this object to the environment's Display Name.
	 */
	public void updateDisplayName(Context context) throws MatrixException {
		// The attribute name and value are arguments $4 and $5, substituted after the command is
		// split into words, so a display name with spaces stays one word.
		MatrixMQLPattern.execute(context, "modify bus $1 $2 $3 $4 $5", TYPE, name, REVISION, "Display Name", displayName);
	}
}
