package com.belnonex.iflow.common.server.privatedata;

import java.io.Serializable;

/** One entry of a FileListPD: a form's name and path. */
public class FileListElement implements Serializable {

	/**
	 * Public so FileListPD can read them directly. The name must not be null once the element is
	 * in a list, because lookup calls name.equals.
	 */
	public String name;
	public String path;

	public FileListElement(String name, String path) {
		this.name = name;
		this.path = path;
	}
}
