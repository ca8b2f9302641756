package com.melvitro.ldap;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles file transfer.
 * Files are uploaded to the directory "WEB-INF/ldap/<ip>", which is not served, and renamed to "cacerts".
 * 
 */
public class CacertUploadServlet extends HttpServlet {
	
	private static final long serialVersionUID = -1278655976944759383L;
	
	private String home_url = null;
	
	/**
	 * Resolves the web application's WEB-INF folder once the servlet context is available.
	 */
	public void init() throws ServletException {
		home_url = getServletContext().getRealPath("/WEB-INF");
	}
	
	/**
	 * This method deletes 'cacerts' file from uploads directory.
	 * @param ip
	 */
	private void removeUploadedFiles(String ip) {
		File f = new File(home_url + File.separator + "ldap" + File.separator + ip + 
				File.separator + "cacerts");
		if(f.exists()){
			f.delete();
		}
	}

	/**
	 * This method simply delegates its call to doPost
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		String ip = req.getRemoteAddr();
		String dir = home_url + File.separator + "ldap" + File.separator + ip;
		
		File f = new File(dir);
		if(!f.exists()){
			f.mkdirs();
		}
		
		MultipartRequest multi = null;
		try {
			multi = new MultipartRequest(req, dir, 10 * 1024 * 1024,"ISO-8859-1", null);
		}catch(IOException e){
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
		
		if(multi==null) { return; }
		
		Enumeration files = multi.getFileNames();
		while (files.hasMoreElements()) {
			// Get the name of the file
			String name = (String) files.nextElement();	
			// Get the filename that the user uploaded
			String filename = multi.getFilesystemName(name);
			if (filename == null) { continue; }
			
			multi.getOriginalFileName(name);
			multi.getContentType(name);
			
			// Get the real file
			f = multi.getFile(name);

			if (!filename.equals("cacerts")) {
				// Store every uploaded file under the name "cacerts"
				removeUploadedFiles(ip);
				f.renameTo(new File(home_url + File.separator + "ldap" + File.separator + ip + 
						File.separator + "cacerts"));
			}
		}
	}
}
