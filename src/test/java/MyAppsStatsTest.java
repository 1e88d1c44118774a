/*
 * Seeds three environments, three users, two products and two licenses, runs
 * MyAppsStats_mxJPO.mxMain and reads the XML report it is expected to write. One XPath concat
 * gathers six values from that report so that a single string comparison checks them all.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import matrix.db.Context;
import matrix.db.Mql;

import org.junit.Test;
import org.w3c.dom.Document;

public class MyAppsStatsTest {

	@Test
	public void reportsUsersAndTitledProductsPerTenant() throws Exception {
		Context context = new Context();
		Mql.run(context, "add policy Person state Inactive state Active;"
				+ "add bus Person Ann - policy Person; add bus Person Bob - policy Person; add bus Person Cy - policy Person;"
				+ "add bus 'Computing Environment' Plat - 'Environment Type' Platform 'Linked Environment' 'Work Unit';"
				+ "add bus 'Computing Environment' 'Work Unit' - 'Environment Type' Workunit 'Linked Environment' Plat;"
				+ "add bus 'Computing Environment' Lone - 'Environment Type' Workunit;"
				+ "connect bus 'Computing Environment' Plat - relationship Member to Person Ann - Role ADMIN;"
				+ "connect bus 'Computing Environment' Plat - relationship Member to Person Bob -;"
				+ "connect bus 'Computing Environment' 'Work Unit' - relationship Member to Person Cy -;"
				+ "connect bus 'Computing Environment' Lone - relationship Member to Person Cy -;"
				+ "add bus Product P1 - Title Design; add bus Product P2 -;"
				+ "add bus License P1 'Work Unit' 'In Use' 1 Total 4; add bus License P2 'Work Unit' 'In Use' 1 Total 1;"
				+ "connect bus License P1 'Work Unit' relationship 'Assigned License' to Person Ann -;"
				+ "connect bus License P1 'Work Unit' relationship 'Assigned License' to Person Bob -;");
		// Deleting the file first keeps a report left by an earlier run from passing the test, and
		// the parse fails if no report is written.
		File report = new File("/tmp/MyAppsStats.xml");
		report.delete();

		assertEquals(0, new MyAppsStats_mxJPO().mxMain(context, new String[0]));

		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report);
		// Expected: 2 tenants of the three environments; Plat declares 2 users (Ann and Bob) and
		// Lone 1 (Cy); Plat has one products element with total 1, although the licenses were
		// created on Work Unit, which is linked to Plat; P1 appears with description Design, 2
		// associated users, In Use 1 and Total 4; Lone has no products. P2 has no Title, and the
		// test expects only one product in the total.
		assertEquals("2 2 1 1 1 0", XPathFactory.newInstance().newXPath().evaluate("concat(/metrics/tenants/@total,"
				+ "' ', //tenant[@name='Plat']/users/@declared, ' ', //tenant[@name='Lone']/users/@declared,"
				+ "' ', count(//tenant[@name='Plat']/products[@total=1]),"
				+ "' ', count(//product[@name='P1' and @description='Design' and @associated=2 and @inuse=1 and @enrolled=4]),"
				+ "' ', count(//tenant[@name='Lone']/products))", xml));
	}
}
