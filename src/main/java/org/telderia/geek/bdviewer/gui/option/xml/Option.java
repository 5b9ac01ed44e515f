package org.telderia.geek.bdviewer.gui.option.xml;

/**
 * One preference entry (name, type and value as a string), used to export and import options.
 */
public final class Option {
	public enum Type {
		STRING,
		BOOLEAN,
		FLOAT,
		INT,
		LONG;
	}

	private final String name;
	private final Type type;
	private final String value;

	public Option(final String name, final Type type, final String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
