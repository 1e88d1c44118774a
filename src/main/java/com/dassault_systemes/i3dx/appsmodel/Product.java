package com.dassault_systemes.i3dx.appsmodel;

import com.dassault_systemes.i3dx.appsmodel.util.MatrixMQLPattern;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A product: business object "Product" ID "-", with its attribute Title.
 */
public class Product {

	private final String title;

	private Product(String title) {
		this.title = title;
	}

	/**
	 * @param ids product ids
	 * @return the products among those ids that exist, by id
	 */
	public static Map<String, Product> fetchMultiple(Context context, Set<String> ids) throws MatrixException {
		Map<String, Product> products = new HashMap<String, Product>();
		// type, id, revision, title
		for (String[] fields : MatrixMQLPattern.executeDump(context, "temp query bus $1 $2 $3 select $4", "Product", "*", "-", "attribute[Title]")) {
			if (ids.contains(fields[1])) {
				products.put(fields[1], new Product(fields[3]));
			}
		}
		return products;
	}

	public String getTitle() {
		return title;
	}
}
