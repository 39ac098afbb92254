/*
 * Base of every message here, serialized with Java serialization; request subclasses set CMD in
 * their constructors, and IMEI is shared by all.
 */
package com.dranodor.core.network.commands;

import java.io.Serializable;

public class CtMessage implements Serializable {
	private static final long serialVersionUID = 2899910764497449970L;
	public int CMD;
	public String IMEI;
	
}
