/*
 * Serves a language text file for a requested application and language as plain text. doPost first
 * asks getInputStream for the classpath name language/<language>/<application>.<language>. If that
 * finds nothing, getFileSystem looks under the configuration directory's thirdparty/language
 * folder. Whichever stream is found is read whole by getBytes, written to the response and closed.
 * Both lookups refuse names that resolve outside their language root.
 */
package com.melvitro.servlet;

import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LanguageServlet extends				HttpServlet {

	/**
	 * Servlet for loading language specific files, first from the classpath
	 * and then from the 'thirdparty/language' folder of the configuration directory
	 * 
	 * template: language/<<language>>/<<application>>.<<language>>
	 */
	private static final long serialVersionUID = -1927129856859721548L;
	
	/**
	 * GET requests are handled exactly like POST.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		this.doPost(req, res);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String application							= (String)req.getParameter("application");
		String language								= (String)req.getParameter("language");

		// Missing parameters are concatenated as the text "null". For language=de and
		// application=portal the name is language/de/portal.de.
		InputStream in								= this.getInputStream("language/" + language + "/" + application + "." + language);
		
		if (in == null)
			in										= this.getFileSystem(language, application);
		
		// When neither source yields a stream, nothing is written and the response body stays
		// empty.
		if (in != null)	{
			try {
				res.setContentType("text/plain");
				res.getOutputStream().write(this.getBytes(in));
			} finally {
				in.close();
			}
		}
	}
	
	private InputStream getInputStream(String path) {
		InputStream in								= null;

		if (!this.isInLanguageFolder(path))
			return null;

		// A null class loader means the bootstrap loader. Class.getResourceAsStream then resolves
		// this relative name against the package of this class.
		if (LanguageServlet.class.getClassLoader() == null)
			in = LanguageServlet.class.getResourceAsStream(path);
		else {
			in = LanguageServlet.class.getClassLoader().getResourceAsStream(path);
			
			// Falls back to the system class loader when the servlet's own loader lacks the
			// resource.
			if (in == null)
				in = ClassLoader.getSystemResourceAsStream(path);
		}
		
		return in;
	}
	
	private boolean isInLanguageFolder(String path) {
		try {
			// Normalizing removes "." and ".." segments, so language/../x becomes x and fails the
			// prefix check. An unparsable path is rejected through the catch.
			String normalized						= new URI(null, null, path, null).normalize().getPath();
			
			return normalized != null && normalized.startsWith("language/");
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	private byte[] getBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out					= new ByteArrayOutputStream();
		// Reads in 64 KiB chunks until end of stream, so the whole file is held in memory before
		// writing.
		byte[] buffer								= new byte[65536];
		int bytes									= 0;

		while((bytes = in.read(buffer)) != -1)
			out.write(buffer, 0, bytes);
	
		return out.toByteArray();
	}

	private InputStream getFileSystem(String language, String application) {
		File cfgDir									= GlobalCodeMapper.instance().getCfgDir();
		File languageDir							= new File(cfgDir.getAbsolutePath() + File.separator + "thirdparty" + File.separator + "language");
		
		if (languageDir.exists()) {
			try {
				// application must contain a slash: "app/main" with language en maps to
				// thirdparty/language/en/app/main.en. Without a second part, the index error is
				// caught and null is returned. Parts after the second are ignored.
				String[] parts						= application.split("/");
				File template						= new File(languageDir.getAbsolutePath() + File.separator + language + File.separator + parts[0] + File.separator + parts[1] + "." + language);
				String basePath						= languageDir.getCanonicalPath() + File.separator;
				
				// Canonical paths resolve ".." and links, so a template that lands outside the
				// language folder is refused.
				if (!template.getCanonicalPath().startsWith(basePath))
					return null;
				
				return new FileInputStream(template); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
}
