/*
 * Sends a WS-Trust cancel request for a SAML 2.0 assertion and returns the SOAP response.
 * cancelWSTrust decodes and parses the assertion and builds a wst:RequestSecurityToken body whose
 * CancelTarget references the assertion's ID. It wraps that body in a SOAP 1.2 message through an
 * endpoint that also carries the assertion element itself, then posts it with SoapClient.
 * getSecureUrl resolves the target URL: https endpoints go through the application's WSE
 * configuration, and all others become a plain URL. No state is kept between calls.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.ehr.base.interfaces.WSTrustCancel;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.soap.STLSoapSysOut;
import com.lanbelor.xml.reader.XmlReader;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WSTrustCancelService {

  public SOAPMessage cancelWSTrust(WSTrustCancel wsTrustCancel) throws Exception {
    // The base64 assertion is decoded and parsed; exactly one Assertion is expected.
    byte[] bytes = Base64.decode(wsTrustCancel.getBase64Assertion());
    // The decoded bytes must form a complete XML document; a parse failure propagates to the
    // caller.
    Document samlResponse = new XmlReader().read(bytes);
    // The namespace-qualified lookup finds Assertion elements at any depth, so nested assertions
    // also count toward the total.
    NodeList nl = samlResponse.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
    if (nl == null || nl.getLength() == 0) {
      throw new Exception("No Assertion found!");
    }
    int length = nl.getLength();
    // Exactly one assertion is required, because its ID is the single cancel target.
    if (length != 1) {
      throw new Exception("More than one Assertion found!");
    }
    Element assertion = (Element)nl.item(0);
    // The ID is used unchanged as the Reference URI below.
    String assertionID = assertion.getAttribute("ID");

    // Create a new WST Request with body.
    DocumentBuilderFactory documentFactory = DocumentBuilderFactoryImpl.newInstance();
    documentFactory.setNamespaceAware(true);
    // The WS-Trust RequestSecurityToken element becomes the document root, and it is later passed
    // whole to the SOAP creator as the message body.
    Document RequestSecurityToken = documentFactory.newDocumentBuilder().getDOMImplementation()
        .createDocument("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "wst:RequestSecurityToken", null);
    Element root = RequestSecurityToken.getDocumentElement();
    Element TokenType = RequestSecurityToken
        .createElementNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "wst:TokenType");
    // The token type comes from the caller and is not checked here.
    TokenType.setTextContent(wsTrustCancel.getTokenType());
    Element RequestType = RequestSecurityToken
        .createElementNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "wst:RequestType");
    // The request type is fixed to the WS-Trust Cancel binding, whatever the caller passes in.
    RequestType.setTextContent("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Cancel");
    Element CancelTarget = RequestSecurityToken
        .createElementNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "wst:CancelTarget");
    Element SecurityTokenReference = RequestSecurityToken.createElementNS(
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wss:SecurityTokenReference");
    Element Reference = RequestSecurityToken
        .createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wss:Reference");
    Reference.setAttribute("URI", assertionID);
    // The resulting tree is RequestSecurityToken > TokenType, RequestType, CancelTarget >
    // SecurityTokenReference > Reference. Elements must be appended under their parents to appear
    // in the body.
    root.appendChild(TokenType);
    root.appendChild(RequestType);
    root.appendChild(CancelTarget);
    CancelTarget.appendChild(SecurityTokenReference);
    SecurityTokenReference.appendChild(Reference);

    // Create a WSSecurity endpoint with the assertion and create the SOAP message.
    SoapSecurityEndpoint endpoint = new SoapSecurityEndpoint(wsTrustCancel.getCancelServiceURL(), "SOAP 1.2 Protocol",
        new Element[] { assertion });
    // The RST/Cancel URI is the action that goes with this request type.
    SoapParameter soapParameter = new SoapParameter(endpoint,
        "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Cancel");
    SoapMessageCreator soapCreator = new SoapMessageCreator();
    SOAPMessage elgaIssueRequest = soapCreator.createSoap(soapParameter, RequestSecurityToken);

    // Send the cancel request.
    SoapClient soapClient = new SoapClient();
    // The endpoint string is taken back from the security endpoint, so the URL matches the one
    // configured there.
    return soapClient.request(elgaIssueRequest, getSecureUrl(endpoint.getEndpoint()));
  }

  private URL getSecureUrl(String endpoint) throws Exception {
    // A null endpoint is rejected before any URL handling.
    if (endpoint == null) {
      throw new Exception("wsTrustCancel endpoint is null!");
    }
    if (endpoint.startsWith("https")) {
      EhrApplication application = EhrApplication.getInstance();
      // The WSE configuration is looked up by the endpoint string through the application
      // singleton.
      WSE wse = application.wse4UrlOrKey(endpoint, new ArchiveLogMessage(new STLSoapSysOut()));
      return new URLConnectionSetup().setup(wse, new STLSysOut(), null);
    } else {
      // A malformed endpoint throws MalformedURLException here.
      return new URL(endpoint);
    }
  }
}
