// Stand-in for the ERP host's SessionFile: a file (report, spreadsheet) kept in the user's
// session for download; the start writes it to the repository folder.
package com.meldaria.util;

import java.io.Serializable;

public class SessionFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final String contentType;
	private final byte[] data;
	private boolean canSendViaEmail;

	private SessionFile(String fileName, String contentType, byte[] data) {
		this.fileName = fileName;
		this.contentType = contentType;
		this.data = data;
	}

	public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) {
		return new SessionFile(fileName, contentType, data);
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isCanSendViaEmail() {
		return canSendViaEmail;
	}

	public void setCanSendViaEmail(boolean canSendViaEmail) {
		this.canSendViaEmail = canSendViaEmail;
	}
}
