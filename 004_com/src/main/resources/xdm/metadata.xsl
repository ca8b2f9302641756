<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows an XDM submission (METADATA.XML, ebRIM 3.0) as a page: each registry object with its
     name, slots, codes and identifiers. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:rim="urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0">
  <xsl:template match="/">
    <html>
      <head><title>XDM metadata</title><link rel="stylesheet" href="../../index.css" type="text/css"/></head>
      <body>
        <xsl:for-each select="//rim:RegistryPackage | //rim:ExtrinsicObject">
          <table class="tableData">
            <tr class="tableTitleColored"><td colspan="2">
              <xsl:value-of select="local-name()"/>: <xsl:value-of select="rim:Name/rim:LocalizedString/@value"/>
            </td></tr>
            <tr><td class="tableDataWidth200">id</td><td><xsl:value-of select="@id"/></td></tr>
            <xsl:if test="@mimeType"><tr><td>mimeType</td><td><xsl:value-of select="@mimeType"/></td></tr></xsl:if>
            <xsl:for-each select="rim:Slot">
              <tr><td><xsl:value-of select="@name"/></td><td><xsl:for-each select="rim:ValueList/rim:Value"><xsl:value-of select="."/><br/></xsl:for-each></td></tr>
            </xsl:for-each>
            <xsl:for-each select="rim:Classification[@nodeRepresentation != '']">
              <tr><td><xsl:value-of select="@nodeRepresentation"/></td><td><xsl:value-of select="rim:Name/rim:LocalizedString/@value"/></td></tr>
            </xsl:for-each>
            <xsl:for-each select="rim:ExternalIdentifier">
              <tr><td><xsl:value-of select="rim:Name/rim:LocalizedString/@value"/></td><td><xsl:value-of select="@value"/></td></tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
