<?xml version="1.0" encoding="UTF-8"?>
<!-- CDA R2 to XHTML. The root's attributes set by the renderer: baseStyleUrl (style files),
     dateFormat (dd.MM.yyyy or yyyy-MM-dd), timeFormat, logo, printView; labels are {{KEY}} for the
     translation. A non XML body is a link to its copy (text/@mediaUrl), embedded (mediaEmbedding
     embedEncodedMedia) or named only. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:n1="urn:hl7-org:v3"
    xmlns="http://www.w3.org/1999/xhtml" exclude-result-prefixes="n1">
  <xsl:output method="xml" indent="yes" encoding="UTF-8"/>
  <xsl:variable name="root" select="/n1:ClinicalDocument"/>

  <xsl:template match="/n1:ClinicalDocument">
    <html>
      <head>
        <title><xsl:value-of select="n1:title"/></title>
        <xsl:if test="not(@printView = 'true')">
          <link rel="stylesheet" type="text/css" href="{@baseStyleUrl}cda.css"/>
        </xsl:if>
      </head>
      <body>
        <xsl:if test="string(@logo) != ''"><img class="logo" src="{@logo}" alt="logo"/></xsl:if>
        <h1><xsl:value-of select="n1:title"/></h1>
        <table class="header">
          <tr><th>{{patient}}</th><td>
            <xsl:value-of select="n1:recordTarget/n1:patientRole/n1:patient/n1:name/n1:given"/><xsl:text> </xsl:text>
            <xsl:value-of select="n1:recordTarget/n1:patientRole/n1:patient/n1:name/n1:family"/>
            (<xsl:value-of select="n1:recordTarget/n1:patientRole/n1:id/@extension"/>)</td></tr>
          <tr><th>{{birthDate}}</th><td><xsl:call-template name="date">
            <xsl:with-param name="ts" select="n1:recordTarget/n1:patientRole/n1:patient/n1:birthTime/@value"/></xsl:call-template></td></tr>
          <tr><th>{{documentDate}}</th><td><xsl:call-template name="date">
            <xsl:with-param name="ts" select="n1:effectiveTime/@value"/></xsl:call-template></td></tr>
          <xsl:for-each select="n1:author/n1:assignedAuthor/n1:assignedPerson/n1:name">
            <tr><th>{{author}}</th><td><xsl:value-of select="n1:prefix"/><xsl:text> </xsl:text><xsl:value-of select="n1:given"/>
              <xsl:text> </xsl:text><xsl:value-of select="n1:family"/></td></tr>
          </xsl:for-each>
          <tr><th>{{custodian}}</th><td>
            <xsl:value-of select="n1:custodian/n1:assignedCustodian/n1:representedCustodianOrganization/n1:name"/></td></tr>
        </table>
        <xsl:for-each select="n1:component/n1:structuredBody/n1:component/n1:section">
          <div class="section">
            <h2><xsl:value-of select="n1:title"/></h2>
            <div class="text"><xsl:apply-templates select="n1:text/node()"/></div>
          </div>
        </xsl:for-each>
        <xsl:for-each select="n1:component/n1:nonXMLBody/n1:text">
          <div class="nonXMLBody">
            <xsl:choose>
              <xsl:when test="@mediaUrl"><a href="{@mediaUrl}">{{embeddedDocument}} (<xsl:value-of select="@mediaType"/>)</a></xsl:when>
              <xsl:when test="@mediaEmbedding = 'embedEncodedMedia'">
                <object type="{@mediaType}" data="data:{@mediaType};base64,{normalize-space(.)}">{{embeddedDocument}}</object>
              </xsl:when>
              <xsl:otherwise>{{embeddedDocument}} (<xsl:value-of select="@mediaType"/>)</xsl:otherwise>
            </xsl:choose>
          </div>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

  <!-- HL7 v3 time stamp as the root's dateFormat -->
  <xsl:template name="date">
    <xsl:param name="ts"/>
    <xsl:if test="string-length($ts) &gt;= 8">
      <xsl:choose>
        <xsl:when test="$root/@dateFormat = 'yyyy-MM-dd'">
          <xsl:value-of select="concat(substring($ts, 1, 4), '-', substring($ts, 5, 2), '-', substring($ts, 7, 2))"/>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="concat(substring($ts, 7, 2), '.', substring($ts, 5, 2), '.', substring($ts, 1, 4))"/></xsl:otherwise>
      </xsl:choose>
    </xsl:if>
  </xsl:template>

  <!-- narrative block: paragraph, content, list, item, table parts; a translated code is the cell's title -->
  <xsl:template match="n1:paragraph"><p><xsl:apply-templates/></p></xsl:template>
  <xsl:template match="n1:content"><span><xsl:apply-templates/></span></xsl:template>
  <xsl:template match="n1:list"><ul><xsl:apply-templates/></ul></xsl:template>
  <xsl:template match="n1:item"><li><xsl:apply-templates/></li></xsl:template>
  <xsl:template match="n1:br"><br/></xsl:template>
  <xsl:template match="n1:table|n1:thead|n1:tbody|n1:tr|n1:th">
    <xsl:element name="{local-name()}"><xsl:apply-templates/></xsl:element>
  </xsl:template>
  <xsl:template match="n1:td">
    <td><xsl:if test="@translation"><xsl:attribute name="title"><xsl:value-of select="@translation"/></xsl:attribute></xsl:if>
      <xsl:apply-templates/></td>
  </xsl:template>
</xsl:stylesheet>
