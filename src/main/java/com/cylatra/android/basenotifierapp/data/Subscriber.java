/*
 * Has no setters, so values come from the four-argument constructor or a parser writing the
 * fields. The empty constructor leaves id 0 and the other fields null.
 */
package com.cylatra.android.basenotifierapp.data;

/**
 * The user who posted a message.
 */
public class Subscriber {
	private long id;
	private String name;
	private String city;
	private Image image;

	public Subscriber() {}

	public Subscriber(long id, String name, String city, Image image) {
		this.id = id;
		this.name = name;
		this.city = city;
		this.image = image;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public Image getImage() {
		return image;
	}
}
