import com.dassault_systemes.i3dx.appsmodel.AppsLicenses;
import com.dassault_systemes.i3dx.appsmodel.AppsMngtUser;
import com.dassault_systemes.i3dx.appsmodel.ComputingEnvironment2;
import com.dassault_systemes.i3dx.appsmodel.Product;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MyAppsStats_mxJPO 
{

	public final String MX_NAME = "name";
	public final String MX_ATT_ENV_TYPE = "attribute[Environment Type]";
	public final String MX_ATT_LINKED_ENV = "attribute[Linked Environment]";
	public final String MX_TYPE_TENANT = "Computing Environment";
	public final String MX_VAULT = "eService Production";

	// trace
	public boolean trace = false;

	// separator between tenant and product id in tenant_products keys
	public final String Separator = "|";     

	// users information
	public Map tenant_nbusers = new HashMap();  // <t1,50>, <t2,120> etc.

	// tenantproducts information
	// key: tenant|productid
	// value: [product title, associated users, in use, enrolled]
	public Map tenant_products = new HashMap();         

	/**
	 * @param args optional "-v" to activate tracing
	 */
	public int mxMain( Context context, String[] args ) throws Exception
	{
		// Only the first argument is checked. Any value other than "-v" leaves tracing off.
		if(args.length>0){ // for tracing mode activation
			trace = args[0].equals("-v");
		}

		// Maps each tenant to its linked environment, or to null. Keys are all platforms plus
		// workunits with no link. Linked workunits are reached through their platform instead.
		Map production = new HashMap();
		context.start(true,true,true);


		for (ComputingEnvironment2 computingEnvironment2 : ComputingEnvironment2.fetchAll(context)) {
			if (computingEnvironment2.isPlatform()) {
				// test on linkedenvironment which might be null or empty or has a content
				if(null == computingEnvironment2.getLinkedEnvironment() || (computingEnvironment2.getLinkedEnvironment().isEmpty())){
					if(trace)System.out.println("WA: adding single <"+computingEnvironment2.getName()+">");
					production.put(computingEnvironment2.getName(),null);
				}else{
					// here it should contain something (in theory!)  
					if(trace)System.out.println("WA: adding couple <"+computingEnvironment2.getName()+"|"+computingEnvironment2.getLinkedEnvironment() +">");
					production.put(computingEnvironment2.getName(),computingEnvironment2.getLinkedEnvironment());
				}
			} else {
				// 1) verify test on linkedenvironment which might be null or empty
				if(null == computingEnvironment2.getLinkedEnvironment() || (computingEnvironment2.getLinkedEnvironment().isEmpty())){
					// linked env is null or empty: here WU is alone!
					if(trace)System.out.println("WU: adding single <"+computingEnvironment2.getName()+">");
					production.put(computingEnvironment2.getName(),null);
				}else{
					// 2) here it should contain something (in theory!) -> it is a WU!
					if(trace)System.out.println("this WU ["+computingEnvironment2.getName()+"] has a matching WA. No need to add it.");
				}
			}
		}

		// Only reads occur since start, so aborting just closes the transaction. The counting and
		// license calls below run outside it.
		context.abort();

		// HashMap order is unspecified, so tenant order in the XML can differ between runs.
		Iterator it = production.keySet().iterator();

		while(it.hasNext()){
			String current_tenant = "";
			int nbu = 0;
			int wuu = 0;
			current_tenant = (String)it.next();

			nbu = getNbUsersOnThisTenant(context, current_tenant);
			if(trace)System.out.println("tenant:"+current_tenant +" has: " + nbu + " users declared");

			// now nb users on the linked is not needed,  but can be displayed as information!
			if(null != production.get(current_tenant) && !((String)production.get(current_tenant)).isEmpty()){
				// wuu is only traced, never stored.
				wuu = getNbUsersOnThisTenant(context, (String)production.get(current_tenant));
				if(trace)System.out.println("    for WA: "+current_tenant+" ,WU tenant["+production.get(current_tenant)+"] has:" + wuu + " users (For information)");
			}else{
				// Printed for every tenant without a linked environment, even though that tenant
				// is still counted and its products collected below.
				System.out.println("tenant not treated since null or empty");
			} 

			tenant_nbusers.put(current_tenant,nbu);

			// Collection tenant - products : from the A tenant 

			// products are enrolled to the linkedtenant of each tenant:        
			// 1 - if no linked tenant -> A=B! search for products on the tenant: A
			getTenantProductsInfos(context,current_tenant,tenant_products, null);

			// 2 - if Linked environment - A !=B -> WA and WU store in tenant_products :
			if(null != production.get(current_tenant) && !((String)production.get(current_tenant)).isEmpty()){
				// Uses the same tenant key, so a product licensed on both sides is overwritten
				// with the linked environment's numbers.
				getTenantProductsInfos(context, current_tenant, tenant_products, (String) production.get(current_tenant));
			}
		}

		generateXML(tenant_nbusers,tenant_products);
		return 0;
	}

	/** 
	 * get Current Date
	 * @return dateTimeInstance String
	 */
	public String getCurrentDate(){

		Date now = new Date();

		return DateFormat.getDateTimeInstance().format(now);
	}

	/** 
	 * get Number of users on This Tenant
	 * @param context
	 * @param tenant tenant name
	 * @return Number of users on this tenant
	 */
	public int getNbUsersOnThisTenant(Context context, String tenant) throws MatrixException{
		Set mytenants = new HashSet();
		mytenants.add(tenant);

		return AppsMngtUser.countUsers(context, mytenants, null);
	}
	/**
	 * get the Tenant Products Infos For a given tenant and store them in result under the key
	 * current_tenant|productid
	 * @param context
	 * @param current_tenant tenant used in the key
	 * @param result map filled with the product infos
	 * @param SelectedTenant tenant queried for licenses, current_tenant if null
	 */
	public void getTenantProductsInfos(Context context, String current_tenant, Map result, String SelectedTenant) throws MatrixException 
	{
		String keyP = "";
		String[] infos;
		int nbusersassociated = 0;
		int inuse = 0;
		int enrolled = 0;

		String workingTenant = null!=SelectedTenant?SelectedTenant:current_tenant;

		Map licinfos = AppsLicenses.getInfos(context, workingTenant);
		Map<String, Product> products = Product.fetchMultiple(context, licinfos.keySet());

		// Expects getInfos to return product id mapped to a count map with "inuse" and "total"
		// entries.
		for (Map.Entry<String, Map<String,Integer>> entry : (Set<Map.Entry<String, Map<String,Integer>>>) licinfos.entrySet()) {
			String productid = entry.getKey();
			Map<String, Integer> nbUsers = entry.getValue(); 
			String pname = ""; // retrieve product title from product id

			Product prod = products.get(productid);
			if (prod != null)
				pname = prod.getTitle();


			// Products with no Product object or an empty title are left out of the result and the
			// XML.
			if (pname.isEmpty()) {
				System.out.println("Product " + productid + " has no title. Skipping " + productid);
				continue;
			}

			nbusersassociated = 0;
			Map<String, String> licusers = AppsLicenses.getInfosForLicense(context, workingTenant, productid);

			for (String userid: licusers.keySet()) {
				if(trace)System.out.println("     tenant: "+workingTenant+" license: "+productid+" user: "+userid);
				nbusersassociated ++;
			}

			// Auto-unboxing throws NullPointerException if "inuse" or "total" is missing.
			inuse = nbUsers.get("inuse");
			enrolled = nbUsers.get("total");

			// build Prod and AssociatedUsers,NbUsers[inuse][enrolled]
			if(trace)System.out.println("tenant:"+workingTenant +"|licname:"+productid+"["+pname+"]"+"|users:"+nbusersassociated+"|inuse:"+inuse+"|total:"+enrolled);

			// For example, tenant "T1" and product "P1" give key "T1|P1". Tenant names must not
			// contain "|", because readers split at its first occurrence.
			keyP = current_tenant + Separator + productid;
			// Order matters to generateXML: title, associated users, in use, enrolled.
			infos = new String[] {pname,String.valueOf(nbusersassociated),String.valueOf(inuse),String.valueOf(enrolled)};
			result.put(keyP,infos);
		}




	}

	/** 
	 * Generate the XML. This method will create an XML file using all the needed tenants and products 
	 * data in order to generate the xml output to get tenants, products of tenants and users of tenants with needed attributes
	 * for each tenant(nb users using it). 
	 * @param Map of: differents tenants from MyApps DB users repartition between tenants
	 * 				  each tenant products with some infos: such as nbOfUsers associated to it
	 *  
	 * The result is written to /tmp/MyAppsStats.xml
	 */
	public void generateXML(Map ten_nbusers, Map ten_products){
		try{  

			Set mytenants = ten_nbusers.keySet();
			// Execution continues anyway and writes a file with tenants total="0".
			if(mytenants.isEmpty()){
				System.out.println("no tenants found in DB ...");
			}

			Iterator it = mytenants.iterator();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

			Element metrics = doc.createElement("metrics");
			metrics.setAttribute("pod", "MyApps");
			doc.appendChild(metrics);

			// tenants List
			Element tenants = doc.createElement("tenants");
			Attr nbtenants = doc.createAttribute("total");
			nbtenants.setValue(String.valueOf(mytenants.size()));
			tenants.setAttributeNode(nbtenants);

			metrics.appendChild(tenants);
			String current_t;

			while(it.hasNext()) {

				current_t = (String) it.next();

				// ge a tenant
				Element tenant = doc.createElement("tenant");
				Attr name = doc.createAttribute("name");
				name.setValue(current_t);
				tenant.setAttributeNode(name);

				// attaching tenant to tenantslist!
				tenants.appendChild(tenant);

				Element users = doc.createElement("users");
				Attr attValue = doc.createAttribute("declared");
				// ten_nbusers holds Integers, so this gives a decimal count. A missing tenant
				// gives "null".
				attValue.setValue(String.valueOf(ten_nbusers.get(current_t)));
				users.setAttributeNode(attValue);

				// append to tenant
				tenant.appendChild(users);

				// Tenants without products get no products element, only the users count.
				if(hasProducts(current_t,ten_products,Separator)){                        
					Element products = doc.createElement("products");
					tenant.appendChild(products);

					// now get all productions related to the tenant 
					HashMap myproducts = getProductsOfTenant(current_t,ten_products,Separator);
					Set myprod = myproducts.keySet();

					Iterator it_p = myprod.iterator();

					String current_per_p;

					Attr nbproducts = doc.createAttribute("total");
					nbproducts.setValue(String.valueOf(myprod.size()));
					products.setAttributeNode(nbproducts);

					while(it_p.hasNext()) {
						current_per_p = (String) it_p.next();
						if(trace)System.out.println("tenant:"+current_t+" product:"+current_per_p);
						String[] productinfos = (String[]) myproducts.get(current_per_p);
						if(trace)System.out.println("tenant: "+current_t+" product: "+current_per_p+" productinfos:");
						if(trace)System.out.println("         productinfos 0 :"+productinfos[0]);
						if(trace)System.out.println("         productinfos 1 :"+productinfos[1]);
						if(trace)System.out.println("         productinfos 2 :"+productinfos[2]);
						if(trace)System.out.println("         productinfos 3 :"+productinfos[3]);  

						Element product = doc.createElement("product");

						Attr description = doc.createAttribute("description");
						description.setValue(productinfos[0]);
						product.setAttributeNode(description);

						Attr enrolled = doc.createAttribute("enrolled");
						enrolled.setValue(productinfos[3]);
						product.setAttributeNode(enrolled);

						Attr inuse = doc.createAttribute("inuse");
						inuse.setValue(productinfos[2]);
						product.setAttributeNode(inuse);

						Attr associated = doc.createAttribute("associated");
						associated.setValue(productinfos[1]);
						product.setAttributeNode(associated);

						Attr myprodname = doc.createAttribute("name");
						myprodname.setValue(current_per_p);
						product.setAttributeNode(myprodname);

						// attaching the product

						products.appendChild(product);

					}// end while products loop

				}// end if

			}// end while tenants loop

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			DOMSource source = new DOMSource(doc);
			// Overwrites the same fixed file on every run.
			StreamResult result = new StreamResult(new File("/tmp/MyAppsStats.xml"));

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);

			System.out.println("Results have been saved in /tmp/MyAppsStats.xml!");

		} catch (ParserConfigurationException e) {
			// Failures are printed and thrown on, so mxMain fails instead of returning 0.
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
			throw new RuntimeException(tfe);
		}

	}


	public boolean hasProducts(String current_tenant,Map ten_products,String mySeparator){
		Set mytenants = ten_products.keySet();
		Iterator it = mytenants.iterator();
		String key;
		boolean result = false;
		String tenant;

		while(it.hasNext()){
			key = (String) it.next();
			// Splits at the first separator. Every key built in getTenantProductsInfos contains
			// one; a key without it would throw StringIndexOutOfBoundsException.
			tenant = key.substring(0, key.indexOf(mySeparator));
			if(current_tenant.equals(tenant)){
				result = true;
				break;
			}
		}
		if(trace)System.out.println("hasProducts() applied on tenant["+current_tenant+"].Result: "+result);
		return result;
	}


	public HashMap getProductsOfTenant(String current_tenant,Map ten_products,String mySep){
		HashMap onetenantprod = new HashMap();

		Set mytenants = ten_products.keySet();

		Iterator it = mytenants.iterator();
		String key;
		String tenant;
		int index;
		String[] infos;
		String prodName;

		while(it.hasNext()){
			key = (String) it.next();

			// For key "T1|P1|X", tenant is "T1" and prodName is "P1|X", because only the first
			// separator splits.
			index = key.indexOf(mySep);
			tenant = key.substring(0, index);
			prodName= key.substring(index+1,key.length());

			// for each product of tenant add infos
			if(current_tenant.equals(tenant)){
				infos = (String[]) ten_products.get(key);

				if(trace)System.out.println("getProductsOfTenant() applied on:"+tenant);
				if(trace)System.out.println("getProductsOfTenant() >:  description:"+infos[0]+" | associated users:"+infos[1]+" | inuse: "+infos[2]+" | enrolled:"+infos[3]);         
				onetenantprod.put(prodName,infos);
			}
		}

		return onetenantprod;
	}

}
