/*
 * Holds the data of one message to share: title text, a kind used as a hashtag, a place name and a
 * link.
 */
package com.quanolor.event.tw;

import java.io.Serializable;

public class Message implements  Serializable{
	private String text;
	private String kindText;
	private String placeName;
	private String link;
	
	/**
	 * The parameters come in the order text, kind, link, place, which differs from the field
	 * order, so callers must pass the link third.
	 */
	public Message(String text, String kindText, String link, String placeName) {
		this.text = text;
		this.link = link;
		this.kindText = kindText; 
		this.placeName = placeName;
	}
	
	public String getTitle() {
		return text;
	}
	
	public String getKindText() {
		return kindText;
	}

	public String getPlaceName() {
		return placeName;
	}
	
	public String getLink() {
		return link;
	}
}
