/*
 * Holds the SMTP host, port, optional login and sender address that MimeMessageBuilder turns into
 * mail session properties; STARTTLS stays off unless setStartTLS turns it on.
 */
package com.lanbelor.xds.io.offline.mail;

/**
 * The SMTP server and sender account of XDR by e-mail.
 */
public class MailConnectorParameter
{
	private String host = null;
	private int port = 25;
	private String user = null;
	private String password = null;
	private String from = null;
	private boolean startTLS = false;

	/**
	 * A null user makes MimeMessageBuilder open the session without SMTP authentication.
	 */
	public MailConnectorParameter(String host, int port, String user, String password, String from)
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.from = from;
	}

	public String getHost() { return host; }
	public int getPort() { return port; }
	public String getUser() { return user; }
	public String getPassword() { return password; }
	public String getFrom() { return from; }
	public boolean isStartTLS() { return startTLS; }
	public void setStartTLS(boolean startTLS) { this.startTLS = startTLS; }
}
