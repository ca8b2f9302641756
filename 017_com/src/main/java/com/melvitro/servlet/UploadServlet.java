/*
 * Accepts multipart file uploads and stores them in an upload folder under the web application's
 * root directory. init records that root in home_url and empties the folder, so uploaded files
 * persist only until the next initialization. doPost makes sure the folder exists and lets
 * MultipartRequest write the parts there. It then answers with a single space.
 */
package com.melvitro.servlet;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadServlet 			extends HttpServlet {

	/**
	 * Servlet fuer Upload eines Files
	 */
	private static final long serialVersionUID 		= 8031236344713916035L; 		
	private String home_url							= null;

	/**
	 * Only direct children are deleted. File.delete fails on non-empty subdirectories, and its
	 * result is ignored.
	 */
	private void removeUploadedFiles() {
		String dir 									= home_url + File.separator + "upload";
		File f 										= new File(dir);
		File[] old_files 							= f.listFiles();
	
		if (old_files != null) {			
			for (int i=0; i<old_files.length; i++)	old_files[i].delete();
		}		
	}	
	
	public void init() {
		// home_url must be set before any request, since both the cleanup and doPost build their
		// paths from it.
		home_url								 	= getServletContext().getRealPath(".");
		this.removeUploadedFiles();
	}
 
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		System.out.println("do GET");
		this.doPost(req, res);
	}
 
 
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		System.out.println("do POST");
		
		String dir 									= this.createDirectory(home_url + File.separator + "upload");
		MultipartRequest multi						= null;
		
		try {
			// MultipartRequest saves the files while parsing. A body over 10 * 1024 * 1024 =
			// 10485760 bytes, or malformed input, raises IOException, which is answered with 400.
			multi 									= new MultipartRequest(req, dir, 10 * 1024 * 1024, "ISO-8859-1", null);
		} catch(IOException e) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		if(multi == null)		return;
		
		Enumeration files 								= multi.getFileNames(); 
		
		while (files.hasMoreElements()) {
			String name 							= (String)files.nextElement();
			multi.getFilesystemName(name);
			multi.getOriginalFileName(name);
			multi.getContentType(name);
			multi.getFile(name);
		}
		
		res.getWriter().println(" "); 		
		res.getWriter().flush();		
	}
 
	private String createDirectory(String dir) {
		File f 										= new File(dir);
		
		if(!f.exists())		f.mkdirs();

		return dir;
	}

}
