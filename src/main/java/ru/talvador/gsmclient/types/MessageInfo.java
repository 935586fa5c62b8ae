/*
 * Mutable holder of a user id, message text and send value as strings, alongside four string key
 * constants.
 */
package ru.talvador.gsmclient.types;

public class MessageInfo
{
	public static final String USERID = "from";
	public static final String SENDT = "sendt";
	public static final String MESSAGETEXT = "text";
	public static final String MESSAGE_LIST = "messageList";
	
	public String userid;
	public String messagetext;
	public String sendt;
	
}
