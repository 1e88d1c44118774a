package com.dassault_systemes.i3dx.appsmodel;

import com.dassault_systemes.i3dx.appsmodel.util.MatrixMQLPattern;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The licenses of a tenant: business object "License" PRODUCT_ID TENANT, with its attributes
 * In Use and Total, and a connection "Assigned License" to each user's object holding it.
 */
public class AppsLicenses {

	/**
	 * @param tenant name of a Computing Environment
	 * @return product id to {"inuse" to In Use, "total" to Total}, for each of the tenant's licenses
	 */
	public static Map<String, Map<String, Integer>> getInfos(Context context, String tenant) throws MatrixException {
		Map<String, Map<String, Integer>> infos = new HashMap<String, Map<String, Integer>>();
		// type, product id, tenant, in use, total
		for (String[] fields : MatrixMQLPattern.executeDump(context, "temp query bus $1 $2 $3 select $4 $5",
				"License", "*", tenant, "attribute[In Use]", "attribute[Total]")) {
			Map<String, Integer> counts = new HashMap<String, Integer>();
			counts.put("inuse", Integer.valueOf(fields[3]));
			counts.put("total", Integer.valueOf(fields[4]));
			infos.put(fields[1], counts);
		}
		return infos;
	}

	/**
	 * @return user name to that user's current state, for each user holding the tenant's license of the product
	 */
	public static Map<String, String> getInfosForLicense(Context context, String tenant, String productId) throws MatrixException {
		Map<String, String> users = new HashMap<String, String>();
		// product id, tenant, user name, current
		for (String[] fields : MatrixMQLPattern.executeDump(context, "query connection type $1 select $2 $3 $4 $5",
				"Assigned License", "from.name", "from.revision", "to.name", "to.current")) {
			if (fields[0].equals(productId) && fields[1].equals(tenant)) {
				users.put(fields[2], fields[3]);
			}
		}
		return users;
	}
}
