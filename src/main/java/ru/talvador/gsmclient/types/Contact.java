/*
 * Mutable data holder for one contact, with public fields and no behaviour.
 */
package ru.talvador.gsmclient.types;

public class Contact {
	
	public int order;
	public int use;
	public String phone;
	public String name;
	public String os;
	public String photoUri;
	
}
