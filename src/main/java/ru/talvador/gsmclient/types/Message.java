/*
 * Mutable message record with public fields, plus a static helper that builds a separate copy of
 * one.
 */
package ru.talvador.gsmclient.types;

public class Message {
	
	public int id;
	public String from;
	public String message;
	public String date;
	public String to;
	public String user;
	public String imageUrl;
	public int readed;
	public int hidden;
	public String messageId;
	
	/**
	 * Copies each field one by one, so later changes to either object leave the other alone; the
	 * strings are shared, which is harmless because they are immutable, and a null argument throws
	 * NullPointerException.
	 */
	public static Message copy(Message msg) {
		Message _msg = new Message();
		_msg.id = msg.id;
		_msg.from = msg.from;
		_msg.message = msg.message;
		_msg.date = msg.date;
		_msg.to = msg.to;
		_msg.user = msg.user;
		_msg.imageUrl = msg.imageUrl;
		_msg.readed = msg.readed;
		_msg.hidden = msg.hidden;
		_msg.messageId = msg.messageId;
		return _msg;
	}
}
