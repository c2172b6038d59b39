package com.solritec.dropnsign.agent.io;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The fields of a multipart/form-data request, by name.
 */
public class MultipartRequest {

	protected Map<String, FileItem> items = new HashMap<String, FileItem>();

	public MultipartRequest(HttpServletRequest request) throws FileUploadException {
		for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
			items.put(item.getFieldName(), item);
		}
	}

	/**
	 * @return The field of that name, or null
	 */
	public FileItem getFileItem(String name) {
		return items.get(name);
	}

	/**
	 * @return The text of the form field of that name, read as UTF-8, or null
	 */
	public String getParameter(String name) throws UnsupportedEncodingException {
		FileItem item = items.get(name);
		return item != null ? item.getString("UTF-8") : null;
	}

}
