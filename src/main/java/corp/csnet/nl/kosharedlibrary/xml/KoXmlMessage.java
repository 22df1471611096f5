/*
 * Base type for parsed XML messages: a static factory chooses a concrete subclass from the root
 * element's name, and subclasses receive element values, attributes and element ends through three
 * abstract callbacks.
 */
package corp.csnet.nl.kosharedlibrary.xml;

import corp.csnet.nl.kosharedlibrary.KoStatics;

import java.io.Serializable;

public abstract class KoXmlMessage implements Serializable {

	private static final long serialVersionUID = -6619113561245603492L;

	public int messageType = 0;
	public String messageInstance = "";

	public int key = 0;
	public String strKey = "";
	
	/**
	 * Matching ignores case, so "RSS" and "rss" give the same type; an unlisted root name returns
	 * null, and a null argument throws NullPointerException at the first comparison.
	 */
	public static KoXmlMessage createNewinstance(String RootElement){
		
		// Both names map to one type, the only one given the root name.
		if(RootElement.equalsIgnoreCase("kerkinfo") || RootElement.equalsIgnoreCase("rss"))
			return new KoStatics.KoXmlMessageKi(RootElement);
		else if(RootElement.equalsIgnoreCase("published"))
			return new KoStatics.KoXmlMessageWowza();
		else if(RootElement.equalsIgnoreCase("provincie"))
			return new KoStatics.KoXmlMessageProvinces();
		else if(RootElement.equalsIgnoreCase("modaliteit"))
			return new KoStatics.KoXmlMessageMods();
		else if(RootElement.equalsIgnoreCase("kerk"))
			return new KoStatics.KoXmlMessageKerken();
		else if(RootElement.equalsIgnoreCase("allowed"))
			return new KoStatics.KoXmlMessageAllowed();
		else if(RootElement.equalsIgnoreCase("auth"))
			return new KoStatics.KoXmlMessageAuth();
		else if(RootElement.equalsIgnoreCase("uitzending"))
			return new KoStatics.KoXmlMessageUitzending();
		else
			return null;
	}
	
	public abstract void setElement(String Element, String Value);
	
	public abstract void setAttribute(String Path, String AttName, String AttValue);
	
	public abstract void endElement(String Element);
	
	/**
	 * Empty by default, so a subclass that does not override it leaves both messages unchanged.
	 */
	public void merge(KoXmlMessage old){
	}
}
