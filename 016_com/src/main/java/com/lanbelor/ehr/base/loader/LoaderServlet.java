/*
 * Serves loader requests for GET and POST alike. It finds the EHR session by the HTTP session id,
 * asks it for the executer of the Act parameter, and lets that executer write the response through
 * a LoaderData adapter. Each request runs in its own transaction, which is stopped at the end
 * whatever the outcome.
 */
package com.lanbelor.ehr.base.loader;

import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands a request ?Act=ACTION of a session (the EHR session of the request's HTTP session) to the
 * servlet executer registered for the action, in the session or the application.
 */
public class LoaderServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String act = req.getParameter("Act");
		Transaction t = new Transaction(new Action("EHR_LOADER"), "LoaderServlet Act=" + act, EhrApplication.getApplicationName());
		try {
			// getSession() creates an HTTP session when the request has none, so a new client gets
			// a fresh id that matches no EHR session and is refused with 403.
			EhrSessionBase session = EhrApplication.getInstance().getEhrSession(req.getSession().getId());
			if (session == null) {
				t.addWarn("LoaderServlet: no EHR session " + req.getSession().getId());
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "no EHR session");
				return;
			}
			session.getServletExecuter(act).executeServletRequest(new Data(req, resp), session, t);
		} catch (Exception e) {
			t.addError("LoaderServlet: Act=" + act + " failed", e);
			// sendError on a response that is already committed would itself throw, so once the
			// executer has started writing, the failure is only logged.
			if (!resp.isCommitted())
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
		} finally {
			t.stop();
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doGet(req, resp);
	}

	private static class Data implements LoaderData {

		private final HttpServletRequest req;
		private final HttpServletResponse resp;

		Data(HttpServletRequest req, HttpServletResponse resp) {
			this.req = req;
			this.resp = resp;
		}

		public String getParameter(String name) {
			return req.getParameter(name);
		}

		public OutputStream getOutStream() throws IOException {
			return resp.getOutputStream();
		}

		public void onSetContentType(String contentType) {
			resp.setContentType(contentType);
		}

		/**
		 * Call this before writing to getOutStream, because headers set after the response is
		 * committed have no effect.
		 */
		public void onSetFileName(String fileName) {
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		}
	}
}
