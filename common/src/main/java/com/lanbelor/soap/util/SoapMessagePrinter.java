package com.lanbelor.soap.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Writes a SOAP message, headed by its type (e.g. "CLIENT REQUEST"), to a stream.
 */
public class SoapMessagePrinter
{
	private static final SoapMessagePrinter instance = new SoapMessagePrinter();

	private SoapMessagePrinter()
	{
	}

	public static SoapMessagePrinter getInstance()
	{
		return instance;
	}

	public void printMessage(SOAPMessage message, String type, OutputStream out) throws SOAPException, IOException
	{
		out.write(("---- " + type + " ----\n").getBytes("UTF-8"));
		message.writeTo(out);
		out.write('\n');
		out.flush();
	}

	/**
	 * Prints to standard output.
	 */
	public void printMessage(SOAPMessage message, String type) throws SOAPException, IOException
	{
		printMessage(message, type, System.out);
	}
}
