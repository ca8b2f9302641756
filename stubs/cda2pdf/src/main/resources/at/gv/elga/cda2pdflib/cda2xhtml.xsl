<?xml version="1.0" encoding="UTF-8"?>
<!-- CDA R2 to XHTML for printing: title, patient, authors, custodian, the sections with their
     texts, and the note of a non XML body. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:n1="urn:hl7-org:v3"
    xmlns="http://www.w3.org/1999/xhtml" exclude-result-prefixes="n1">
  <xsl:output method="xml" indent="yes"/>
  <xsl:template match="/n1:ClinicalDocument">
    <html>
      <head><title><xsl:value-of select="n1:title"/></title></head>
      <body>
        <h1><xsl:value-of select="n1:title"/></h1>
        <p>Patient: <xsl:value-of select="n1:recordTarget/n1:patientRole/n1:patient/n1:name/n1:given"/>
          <xsl:text> </xsl:text><xsl:value-of select="n1:recordTarget/n1:patientRole/n1:patient/n1:name/n1:family"/>
          (<xsl:value-of select="n1:recordTarget/n1:patientRole/n1:id/@extension"/>)</p>
        <xsl:for-each select="n1:author/n1:assignedAuthor/n1:assignedPerson/n1:name">
          <p>Author: <xsl:value-of select="n1:given"/><xsl:text> </xsl:text><xsl:value-of select="n1:family"/></p>
        </xsl:for-each>
        <p>Custodian: <xsl:value-of select="n1:custodian/n1:assignedCustodian/n1:representedCustodianOrganization/n1:name"/></p>
        <xsl:for-each select="n1:component/n1:structuredBody/n1:component/n1:section">
          <h2><xsl:value-of select="n1:title"/></h2>
          <p><xsl:value-of select="n1:text"/></p>
        </xsl:for-each>
        <xsl:if test="n1:component/n1:nonXMLBody">
          <p>Embedded document (<xsl:value-of select="n1:component/n1:nonXMLBody/n1:text/@mediaType"/>)</p>
        </xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
