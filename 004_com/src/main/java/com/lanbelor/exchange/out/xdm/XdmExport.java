package com.lanbelor.exchange.out.xdm;

import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.organisation.manager.OrganisationManager;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.exception.MetadataParseException;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.source.io.RequestDocumentV3;
import com.lanbelor.xds.util.SubmitObjectRequestDataHandler;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Facilitates the export of data into the XDM file format.<br>
 * Use:<br>
 * 1. Create a new export instance<Br>
 * 2. Call "exportSubmission(...)" to write an XDM directory<br>
 * 3. Optional: Call "zipXdm(...)" to compress the XDM directory<br>
 * A created XDM export can be used as follows:<br>
 * - Stored in a file system<br>
 * - Used to create a CD/DVD
 *
 */
public class XdmExport
{
  /** Holds information about the XDM file creator */
  private XdmExportAuthor authorData = null;


  /** Target location for the XDM directory structure */
  private String xdm_root = null;

  /** Serialization method */
  private XmlSerializer formater = null;

  /** Data extractor */
  private SubmitObjectRequestDataHandler data_extractor = new SubmitObjectRequestDataHandler();

  /** User data read from the audit meta data */
  private String user = null;

  /** Organization data read from the audit meta data */
  private Organization organization = null;

  /**
   * Create a new XDM export tool
   */
  public XdmExport()
  {
    // With no author data, the index and readme take their creator fields from the audit user and
    // organization.
    this(null);
  }

  /**
   * Create a new XDM export tool
   * @param authorData (optional) additional information about the XDM file creator
   */
  public XdmExport(XdmExportAuthor authorData)
  {
    this.authorData = authorData;
    formater = new XmlSerializer("UTF-8");
  }

  /**
   * Exports one or more submissions into an XDM directory
   * @param audit_parameter container holding information about the ongoing audit
   * @param xdm_root target location for the new XDM directory
   * @param subset a list of documents to include into the XDM directory
   * @param dicom (optional) DICOM data to include into the XDM directory
   * @throws XdmStructuralException In case if of errors in "SUBSETS" or "xdm_root"
   * @throws IOException In case if of any file I/O errors
   * @throws ParserConfigurationException In case of XML serialization errors
   * @throws MetadataParseException Parsing metadata file fails
   */
  public void exportSubmission(XdsAuditParameter audit_parameter, String xdm_root,
                               XdmSubset[] subset, DicomSubset dicom)
  throws XdmStructuralException, IOException, ParserConfigurationException, MetadataParseException
  {
    if (subset.length == 0)
      throw new XdmStructuralException("No Subsets");

    if (xdm_root == null)
      throw new XdmStructuralException("No xdm_root");

    String submission_uid;
    try
    {
      // Only the first subset's submission set ID is set here, so failures before the subsets are
      // written still have an audit object. createSubsets sets each subset's own ID before logging
      // it.
      submission_uid = data_extractor.getSubmissionSetUniqueID(subset[0].getSubmitObjectsRequest());
    }
    catch (MetadataParseException e1)
    {
      e1.printStackTrace();
      XdsAudit.logDocumentExport(audit_parameter, "4");
      // Metadata parse errors on the first subset reach the caller as an XdmStructuralException
      // carrying the same message, after the export has been logged.
      throw new XdmStructuralException(e1.getMessage());
    }
    audit_parameter.setParticipantObject(new ParticipantObject(submission_uid, null, null, null, null));


    // Author data given to the constructor wins outright, and the audit user and organization are
    // looked up only without it. The index prefers authorData field by field. README.TXT uses only
    // the looked-up organization.
    if (authorData == null)
    {
      user = null;
      ActiveParticipant u = audit_parameter.getUser();
      if (u != null)
        user = u.getName();
      ActiveParticipant o = audit_parameter.getOrganization();
      // Cleared on every call, so a skipped or failed lookup never leaves an organization from an
      // earlier export on this instance.
      organization = null;
      if (o != null)
      {
        String dn = o.getId();
        String name = o.getName();
        try
        {
          // A non-empty DN is preferred over the name, and empty strings count as absent. Any
          // lookup exception is swallowed and the export continues without organization data.
          if (dn != null && dn.length() != 0)
            organization = new OrganisationManager().getOrganisationForDN(dn);
          else if (name != null && name.length() != 0)
            organization = new OrganisationManager().getOrganisationForName(name);
        }
        catch (Exception any)
        {
          any.printStackTrace();
        }
      }
    }

    // All private writers build their paths from this field, so it must be set before
    // createFileStructure runs.
    this.xdm_root = xdm_root;

    try
    {
      createFileStructure(subset, audit_parameter);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      XdsAudit.logDocumentExport(audit_parameter, "4");
      throw e;
    }
    catch (ParserConfigurationException e)
    {
      e.printStackTrace();
      XdsAudit.logDocumentExport(audit_parameter, "4");
      throw e;
    }
    catch (MetadataParseException e)
    {
      e.printStackTrace();
      XdsAudit.logDocumentExport(audit_parameter, "4");
      throw e;
    }

    try
    {
      // DICOM data is written only after all subsets, and each subset has already been audited by
      // then. A failure here leaves the subset directories on disk and logs the export with the
      // same code as the other failure paths.
      writeDicom(dicom);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      XdsAudit.logDocumentExport(audit_parameter, "4");
      throw e;
    }
  }

  /**
   * Controller method for XDM file structure creation
   * @param subset list of documents to be exported
   * @param auditParameter container holding information about the ongoing audit
   * @throws IOException In case of file IO errors
   * @throws ParserConfigurationException In case of XML serialization errors
   * @throws MetadataParseException In case of parsing metadata file fails
   */
  private void createFileStructure(XdmSubset[] subset, XdsAuditParameter auditParameter)
  throws IOException, ParserConfigurationException, MetadataParseException
  {
    // This runs first so that xdm_root exists before any file in it is read or written.
    createIheXdmDirectory();

    String index = createIndexHtml();
    // An existing but empty INDEX.HTM is treated like a missing one and gets a new header.
    boolean is_new_index_file = index.length() == 0;
    if (is_new_index_file)
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.0//EN\" \"http://www.w3.org/TR/xhtml-basic/xhtml-basic10.dtd\">");
      buffer.append("<html>");
      buffer.append("<head>");
      buffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
      buffer.append("<title>Northwind XDM</title>");
      buffer.append("<link rel=\"stylesheet\" href=\"index.css\" type=\"text/css\" />");
      buffer.append("</head>");
      buffer.append("<body>");
      buffer.append("<table class=\"tableHeader\">");
      buffer.append("<tr><td></td></tr>");
      buffer.append("</table>");
      buffer.append("<p><br/></p>");
      buffer.append("<table class=\"table100\">");
      buffer.append("<tr><th class=\"tableTitle\"><h1>NorthwindEHR - XDM Document</h1></th></tr>");
      buffer.append("<tr><th class=\"tableTitle\"><h3>(Cross-Enterprise Document Media Interchange)</h3></th></tr>");
      buffer.append("</table>");
      buffer.append("<p><br/></p>");
      buffer.append("<table class=\"tableTitleColored\">");
      buffer.append("<tr><td><h3>Data Creator and additional information</h3></td></tr>");
      buffer.append("</table>");
      buffer.append("<p></p>");
      buffer.append("<table class=\"tableData\">");
      buffer.append("<tr>");
      buffer.append("<td class=\"tableDataWidth200\"><strong>Author:</strong></td>");
      buffer.append("<td class=\"tableDataWidth400\">");
      if (authorData != null && authorData.getAuthor() != null)
      {
        buffer.append(escapeHtml(authorData.getAuthor()));
      }
      else if (user != null)
      {
        buffer.append(escapeHtml(user));
      }
      buffer.append("</td>");
      buffer.append("<td class=\"tableDataWidth150\"><strong>Additional information:</strong></td>");
      buffer.append("<td class=\"tableDataWidth100\"><em><a href=\"README.TXT\">readme.txt</a></em></td>");
      buffer.append("</tr>");
      buffer.append("<tr>");
      buffer.append("<td class=\"tableDataWidth200\"><strong>Institution:</strong></td>");
      buffer.append("<td class=\"tableDataWidth400\">");
      if (authorData != null && authorData.getOrganization() != null)
      {
        buffer.append(escapeHtml(authorData.getOrganization()));
      }
      else if (organization != null)
      {
        buffer.append(escapeHtml(organization.getO()[0]));
      }
      buffer.append("</td>");
      buffer.append("<td class=\"tableDataWidth150\"><strong>XDM - Technical Framework:</strong></td>");
      buffer.append("<td class=\"tableDataWidth100\"><em><a href=\"http://www.ihe.net/Technical_Framework/upload/IHE_ITI_TF_6-0_Vol2b_FT_2009-08-10.pdf\">XDM - PDF file</a></em></td>");
      buffer.append("</tr>");
      buffer.append("<tr>");
      buffer.append("<td class=\"tableDataWidth200\"><strong>Address:</strong></td>");
      buffer.append("<td class=\"tableDataWidth400\">");
      if (authorData != null && authorData.getOrganizationAddress() != null)
      {
        buffer.append(escapeHtml(authorData.getOrganizationAddress()));
      }
      else if (organization != null)
      {
        // Combine postal code and "st" value, whichever are present
        if (organization.getPostalCode() == null || organization.getPostalCode().length == 0)
        {
          // No postal code: print the "st" value if possible
          if (organization.getSt() != null && organization.getSt().length != 0)
            buffer.append(escapeHtml(organization.getSt()[0]));
        }
        else
        {
          // Postal code, followed by the "st" value if present
          if (organization.getSt() == null || organization.getSt().length == 0)
            buffer.append(escapeHtml(organization.getPostalCode()[0]));
          else
            buffer.append(escapeHtml(organization.getPostalCode()[0] + " " + organization.getSt()[0]));
        }
      }
      buffer.append("</td>");
      buffer.append("<td></td>");
      buffer.append("<td></td>");
      buffer.append("</tr>");
      buffer.append("<tr>");
      buffer.append("<td class=\"tableDataWidth200\"><strong>State:</strong></td>");
      buffer.append("<td class=\"tableDataWidth400\">");
      if (authorData != null && authorData.getOrganizationState() != null)
      {
        buffer.append(escapeHtml(authorData.getOrganizationState()));
      }
      else if (organization != null && organization.getL() != null && organization.getL().length != 0)
      {
        buffer.append(escapeHtml(organization.getL()[0]));
      }
      buffer.append("</td>");
      buffer.append("<td></td>");
      buffer.append("<td></td>");
      buffer.append("</tr>");
      buffer.append("</table>");
      buffer.append("<p></p>");
      buffer.append("<table class=\"tableTitleColored\">");
      buffer.append("<tr><td><h3>Patient Data</h3></td></tr>");
      buffer.append("</table>");
      buffer.append("<p></p>");
      // The header ends with the "Patient Data" title. The per-subset tables follow, then the
      // closing tags.
      index = buffer.toString();
    }

    index = createSubsets(is_new_index_file, index, subset, auditParameter);

    // The closing tags go in with no whitespace between them. A later export into the same
    // xdm_root searches for exactly "</body></html>" to splice its new tables in before them.
    index += "</body>";
    index += "</html>";

    writeIndexHtml(index);
    writeStylesheet();
    writeImages();
    writeReadme();
  }

  /**
   * Tries to read th existing "INDEX.HTM" if any.
   * @return index file content or a empty string, if there is no index file
   * @throws IOException In case of file IO errors
   */
  private String createIndexHtml() throws IOException
  {
    // A missing file yields an empty string, which createFileStructure takes as a new index.
    File index = new File(xdm_root + File.separator + "INDEX.HTM");
    if (!index.exists())
      return new String();

    FileInputStream fin = new FileInputStream(index);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[65536];
    int bytes = 0;
    try
    {
      while ((bytes = fin.read(buffer)) != -1)
      {
        baos.write(buffer, 0, bytes);
      }
    }
    finally
    {
      fin.close();
    }
    // Decoded as UTF-8, the charset writeIndexHtml encodes with and the header declares, so the
    // bytes round-trip.
    return new String(baos.toByteArray(), "UTF-8");
  }

  /**
   * Writes the index HTML file to the XDM file structure
   * @param index content of the "INDEX.HTM" file
   * @throws IOException In case of file IO errors
   */
  private void writeIndexHtml(String index) throws IOException
  {
    FileOutputStream fos = new FileOutputStream(xdm_root + File.separator + "INDEX.HTM");
    fos.write(index.getBytes("UTF-8"));
    fos.close();
  }

  /**
   * Writes the XML metadata stylesheet file and the CSS file from the classpath
   * resources "xdm/*" to the XDM file structure.
   * @throws IOException In case of file IO errors
   */
  private void writeStylesheet() throws IOException
  {
    // metadata.xsl must sit at the xdm_root because every METADATA.XML points to it as
    // ../../metadata.xsl. index.css is the stylesheet named in the INDEX.HTM header.
    copyTo(getInputStream("xdm/metadata.xsl"), xdm_root + File.separator + "metadata.xsl");

    copyTo(getInputStream("xdm/index.css"), xdm_root + File.separator + "index.css");
  }

  /**
   * Writes the images from the classpath resources "xdm/*" to the XDM file structure
   * @throws IOException In case of file IO errors
   */
  private void writeImages() throws IOException
  {
    copyTo(getInputStream("xdm/header.jpg"), xdm_root + File.separator + "header.jpg");

    copyTo(getInputStream("xdm/seperator.png"), xdm_root + File.separator + "seperator.png");
  }

  /**
   * Creates and writes the "README.TXT" file to the XDM file structure
   * @throws IOException In case of file IO errors
   */
  private void writeReadme() throws IOException
  {
    // README.TXT is rewritten on every export and describes only the organization of the latest
    // one.
    StringBuffer buffer = new StringBuffer();
    buffer.append("Data on this drive is arranged in standard XDM format.\n");
    buffer.append("The IHE_XDM directory contains subdirectories for each exported Document.\n");
    buffer.append("Each subdirectory will contain a metadata file, as well as the exported Document.\n");
    buffer.append("\n");
    buffer.append("Application:\n");
    buffer.append("Northwind XDM Creator\n");
    buffer.append("\n");
    buffer.append("Contact:\n");
    buffer.append("Northwind\n");
    buffer.append("Example Street 1\n");
    buffer.append("Building 1 / 3rd floor\n");
    buffer.append("0000 Sampletown / Exampleland\n");
    // The creator block appears only when an organization was looked up, which never happens when
    // author data was given.
    if (organization != null)
    {
      buffer.append("\n");
      buffer.append("Creator:\n");
      if (organization.getO() != null && organization.getO().length != 0)
        buffer.append(organization.getO()[0] + "\n"); 
      if (organization.getStreet() != null && organization.getStreet().length != 0)
        buffer.append(organization.getStreet()[0] + "\n");

      // Combine postal code and "st" value, whichever are present
      if (organization.getPostalCode() == null || organization.getPostalCode().length == 0)
      {
        // No postal code: print the "st" value if possible
        if (organization.getSt() != null && organization.getSt().length != 0)
          buffer.append(organization.getSt()[0] + "\n");
      }
      else
      {
        // Postal code, followed by the "st" value if present
        if (organization.getSt() == null || organization.getSt().length == 0)
          buffer.append(organization.getPostalCode()[0] + "\n");
        else
          buffer.append(organization.getPostalCode()[0] + " " + organization.getSt()[0] + "\n");
      }

      if (organization.getL() != null && organization.getL().length != 0)
        buffer.append(organization.getL()[0] + "\n"); 
    }
    FileOutputStream fos = new FileOutputStream(xdm_root + File.separator + "README.TXT");
    fos.write(buffer.toString().getBytes());
    fos.close();
  }

  /**
   * Writes a DICOM subset (DICOMDIR and its file directory) into the XDM directory,
   * if one is given.
   * @param dicom DICOM subset to write, may be null
   * @throws IOException In case of file IO errors
   */
  private void writeDicom(DicomSubset dicom) throws IOException
  {
    if (dicom == null)
      return;

    // Both the DICOMDIR file and the file directory are required; if either is missing, nothing
    // DICOM is written.
    if (dicom.getDicomDir() != null && dicom.getDicomFileDirectory() != null)
    {
      copyTo(new FileInputStream(dicom.getDicomDir()), xdm_root + File.separator + "DICOMDIR");

      // The files are copied into a directory named like the source directory, directly under the
      // xdm_root next to DICOMDIR.
      String dir = dicom.getDicomFileDirectory().getName();
      new File(xdm_root + File.separator + dir).mkdirs();
      File files[] = dicom.getDicomFileDirectory().listFiles();
      for (int i = 0; i < files.length; i++)
      {
        String dicomfile = files[i].getName();
        copyTo(new FileInputStream(files[i]), xdm_root + File.separator + dir + File.separator + dicomfile);
      }
    }
  }

  /**
   * Creates the base dir {@code XDM_ROOT/IHE_XDM/}
   * @throws IOException In case of file IO errors
   */
  private void createIheXdmDirectory() throws IOException
  {
    // Create the xdm_root if necessary
    if (!new File(xdm_root).exists())
      new File(xdm_root).mkdirs();

    // Create Directory /xdm_root/IHE_XDM/
    new File(xdm_root + File.separator + "IHE_XDM").mkdirs(); 
  }

  /**
   * Creates the subset directories and calls the remaining methods that actually<br>
   * create the rest of the xdm structure.
   * @param is_new_index_file indicates if no existing "INDEX.HTM" file was found
   * @param index content of an existing "INDEX.HTM" file
   * @param subset list of subsets included in this export
   * @param auditParameter container holding information about the ongoing audit
   * @return content of the "INDEX.HTM" file
   * @throws ParserConfigurationException In case of XML serialization errors
   * @throws IOException In case of file IO errors
   * @throws MetadataParseException In case of parsing metadata file fails
   */
  private String createSubsets(boolean is_new_index_file, String index, XdmSubset[] subset,
                               XdsAuditParameter auditParameter)
  throws ParserConfigurationException, IOException, MetadataParseException
  {
    // Subsets from earlier exports may already exist; new ones are numbered after them

    if (!new File(xdm_root + File.separator + "IHE_XDM").exists())
      new File(xdm_root + File.separator + "IHE_XDM").mkdirs();
    // Every entry already in IHE_XDM counts, not only SUBSET directories, and new subsets are
    // numbered after them. Example: with 3 existing entries and 2 new subsets, the new directories
    // are SUBSET04 and SUBSET05.
    int existing_subsets = new File(xdm_root + File.separator + "IHE_XDM").list().length;

    for (int i = 0; i < subset.length; i++)
    {
      // Numbers below 10 get one leading zero and larger numbers none, so 7 gives "07", 12 gives
      // "12" and 105 gives "105".
      int subset_number = i + 1 + existing_subsets;
      String subset_counter = null;
      if (subset_number < 10)
        subset_counter = "0" + (subset_number);
      else
        subset_counter = "" + (subset_number);

      // Create Directories /xdm_root/IHE_XDM/SUBSET01
      new File(xdm_root + File.separator + "IHE_XDM" + File.separator + "SUBSET"+subset_counter).mkdirs();

      if (is_new_index_file)
      {
        index += "<table class=\"tableData\">";
      }
      else
      {
        if (index.indexOf("</body></html>") != -1)
        {
          // Only the first subset of an export into an existing index finds the closing tags.
          // Replacing them with the opening table tag strips them, so every later subset in the
          // loop takes the append branch. createFileStructure adds the closing tags again at the
          // end.
          index = index.replaceAll("</body></html>", "<table class=\"tableData\">");
        }
        else
        {
          // no closing tags found, just append
          index += "<table class=\"tableData\">";
        }
      }

      // Writing the Patient Information to the INDEX.HTML
      index = writePatientInformation(index, subset[i], subset_counter);
      // Each subset is audited separately, and only after its directory, documents and metadata
      // have been written.
      String submission_uid = data_extractor.getSubmissionSetUniqueID(subset[i].getSubmitObjectsRequest());
      auditParameter.setParticipantObject(new ParticipantObject(submission_uid, null, null, null, null));
      XdsAudit.logDocumentExport(auditParameter, "0");
    }
    return index;
  }

  /**
   * Writes the patient (or folder) information of a subset to the index and
   * exports the subset's documents and metadata.
   * @param index current content of the "INDEX.HTM" file
   * @param subset subset to export
   * @param subset_counter number of the subset directory
   * @return content of the "INDEX.HTM" file
   * @throws ParserConfigurationException In case of XML serialization errors
   * @throws IOException In case of file IO errors
   */
  private String writePatientInformation(String index, XdmSubset subset, String subset_counter)
  throws ParserConfigurationException, IOException
  {
    // A subset without documents gets a "Folder" row and no patient rows.
    if (subset.getSourceDocumentItems() == null || subset.getSourceDocumentItems().length == 0)
    {
      index = writeFolder(index, subset, subset_counter);
    }
    else
    {
      // Patient data is taken only from the first document's metadata. Entries look like
      // "PID-n|value"; without a '|' the whole entry becomes the value, because indexOf returns -1
      // and -1 + 1 is 0.
      SourceDocumentItem item = subset.getSourceDocumentItems()[0];
      // Search the metadata information for the patient information
      List<String> sourcePatientInfo = item.getMetadata().getSourceRecordTargetInfo();
      if (sourcePatientInfo == null || sourcePatientInfo.size() == 0)
      {
        index = writeEmptyPatientName(index, subset, subset_counter);
      }
      else
      {
        String patientNamePid=null;
        for (String patientInfo : sourcePatientInfo)
        {
          // If several PID-5 entries exist, the last one wins.
          if (patientInfo.startsWith("PID-5"))
            patientNamePid = patientInfo;
        }
        if (patientNamePid != null)
          index = writePatientName(index, patientNamePid, subset, subset_counter);
        else
          index = writeEmptyPatientName(index, subset, subset_counter);

        // Gender, birth date and address rows appear in the order their entries occur in the
        // metadata, and once per matching entry.
        for (String patientInfo : sourcePatientInfo)
        {
          if (patientInfo.startsWith("PID-8"))
          {
            // Write the Gender to the HTML File
            String sex = patientInfo.substring(patientInfo.indexOf("|") + 1);
            String gender = null;
            // The comparison is exact and case-sensitive, so "m" or an empty value gives "Other".
            // The three fixed words need no escaping.
            if (sex.equals("M"))
              gender = "Male";
            else if (sex.equals("F"))
              gender = "Female";
            else
              gender = "Other";
            index += "<tr>";
            index += "<td class=\"tableDataWidth200\"><strong>Gender:</strong></td>";
            index += "<td>" + gender +"</td>";
            index += "<td></td>";
            index += "<td></td>";
            index += "</tr>"; 
          }
          else if (patientInfo.startsWith("PID-7"))
          {
            // Get and Write the Birthday to the HTML File
            String birthday = patientInfo.substring(patientInfo.indexOf("|") + 1);
            index += "<tr>";
            index += "<td class=\"tableDataWidth200\"><strong>Birth Date:</strong></td>";
            index += "<td>" + escapeHtml(birthday) +"</td>";
            index += "<td></td>";
            index += "<td></td>";
            index += "</tr>"; 
          }
          else if (patientInfo.startsWith("PID-11"))
          {
            // Get and Write the Address to the HTML File
            String addressField = patientInfo.substring(patientInfo.indexOf("|") + 1);
            // Components are split on '^' and the second one is never shown. Example: "Main St
            // 1^^Springfield^IL^62701" gives the address "Main St 1" and the city/state
            // "Springfield, IL 62701".
            String[] addressParts = addressField.split("\\^");
            index += "<tr>";
            index += "<td class=\"tableDataWidth200\"><strong>Address:</strong></td>";
            index += "<td>";
            if (addressParts.length >= 1)
              index += escapeHtml(addressParts[0]);
            index += "</td>";
            index += "<td></td>";
            index += "<td></td>";
            index += "</tr>";
            index += "<tr>";
            index += "<td class=\"tableDataWidth200\"><strong>City/State:</strong></td>";
            index += "<td>";
            if (addressParts.length >= 3)
              index += escapeHtml(addressParts[2]) + ", ";
            if (addressParts.length >= 4)
              index += escapeHtml(addressParts[3]) + " ";
            if (addressParts.length >= 5)
              index += escapeHtml(addressParts[4]);
            index += "</td>";
            index += "<td></td>";
            index += "<td></td>";
            index += "</tr>"; 
          }
        }
      }

      // Write Patient ID to Html File
      String patientID = item.getMetadata().getPatientID();
      patientID = escapeHtml(patientID);
      index += "<tr>";
      index += "<td class=\"tableDataWidth200\"><strong>Patient ID:</strong></td>";
      index += "<td>" + patientID +"</td>";
      index += "<td></td>";
      index += "<td></td>";
      index += "</tr>";
    }
    // Every subset's table is closed here and followed by a separator table, whichever row writer
    // ran.
    index += "</table>";
    index += "<p></p>";
    index += "<table class=\"tableSeperator\">";
    index += "<tr><td></td></tr>";
    index += "</table>";
    index += "<p></p>";

    return index;
  }

  /**
   * Writes the patient name row, taken from a "PID-5" entry, and the metadata link.
   * @param index current content of the "INDEX.HTM" file
   * @param patientInfo the "PID-5" entry
   * @param subset subset to export
   * @param subset_counter number of the subset directory
   * @return content of the "INDEX.HTM" file
   * @throws ParserConfigurationException In case of XML serialization errors
   * @throws IOException In case of file IO errors
   */
  private String writePatientName(String index, String patientInfo, XdmSubset subset, String subset_counter)
  throws ParserConfigurationException, IOException
  {
    // Get and Write the Patient Name to the HTML File
    String nameString = patientInfo.substring(patientInfo.indexOf("|") + 1);
    String lastName = null,
           firstName = null;
    // The name is family^given^..., and components after the given name are dropped. Example:
    // "Doe^John^Q" shows as "John Doe", "Doe" alone as "Doe", and "Doe^" as " Doe" with an empty
    // first name.
    if (!nameString.contains("^"))
    {
      lastName = nameString;
    }
    else
    {
      lastName = nameString.substring(0, nameString.indexOf("^"));
      String lastNameRest = nameString.substring(nameString.indexOf("^") + 1);
      if (lastNameRest.indexOf("^") == -1)
        firstName = lastNameRest;
      else
        firstName = lastNameRest.substring(0, lastNameRest.indexOf("^"));
    }
    index += "<tr>";
    index += "<td class=\"tableDataWidth200\"><strong>Patient Name:</strong></td>";
    index += "<td class=\"tableDataWidth400\">";
    if (firstName == null)
      index += escapeHtml(lastName) + "</td>";
    else
      index += escapeHtml(firstName) + " " + escapeHtml(lastName) + "</td>";
    index += "<td class=\"tableDataWidth150\"><strong>Metadata:</strong></td>";
    // The href attribute is left open here on purpose; writeSubmissionSet appends the metadata URL
    // and closes the link, the cell and the row. writeEmptyPatientName and writeFolder end the
    // same way.
    index += "<td class=\"tableDataWidth100\"><em><a href=\"";

    return writeSubmissionSet(index, subset, subset_counter);
  }

  /**
   * Writes an empty patient name row and the metadata link.
   * @param index current content of the "INDEX.HTM" file
   * @param subset subset to export
   * @param subset_counter number of the subset directory
   * @return content of the "INDEX.HTM" file
   * @throws ParserConfigurationException In case of XML serialization errors
   * @throws IOException In case of file IO errors
   */
  private String writeEmptyPatientName(String index, XdmSubset subset, String subset_counter)
  throws ParserConfigurationException, IOException
  {
    index += "<tr>";
    index += "<td class=\"tableDataWidth200\"><strong>Patient Name:</strong></td>";
    index += "<td class=\"tableDataWidth400\"></td>";
    index += "<td class=\"tableDataWidth150\"><strong>Metadata:</strong></td>";
    index += "<td class=\"tableDataWidth100\"><em><a href=\"";

    return writeSubmissionSet(index, subset, subset_counter);
  }

  /**
   * Writes a folder row (subset without documents) and the metadata link.
   * @param index current content of the "INDEX.HTM" file
   * @param subset subset to export
   * @param subset_counter number of the subset directory
   * @return content of the "INDEX.HTM" file
   * @throws ParserConfigurationException In case of XML serialization errors
   * @throws IOException In case of file IO errors
   */
  private String writeFolder(String index, XdmSubset subset, String subset_counter)
  throws ParserConfigurationException, IOException
  {
    index += "<tr>";
    index += "<td class=\"tableDataWidth200\"><strong>Folder</strong></td>";
    index += "<td class=\"tableDataWidth400\"></td>";
    index += "<td class=\"tableDataWidth150\"><strong>Metadata:</strong></td>";
    index += "<td class=\"tableDataWidth100\"><em><a href=\"";

    return writeSubmissionSet(index, subset, subset_counter);
  }

  /**
   * Writes the documents and the metadata of a subset to its directory,
   * renaming the documents, and completes the metadata link in the index.
   * @param index current content of the "INDEX.HTM" file
   * @param subset subset to export
   * @param subset_counter number of the subset directory
   * @return content of the "INDEX.HTM" file
   * @throws ParserConfigurationException In case of XML serialization errors
   * @throws IOException In case of file IO errors
   */
  private String writeSubmissionSet(String index, XdmSubset subset, String subset_counter)
  throws ParserConfigurationException, IOException
  {
    // The stylesheet instruction goes right after the first "?>", the end of the XML declaration,
    // or at the very start if there is none. The relative href climbs from IHE_XDM/SUBSETnn/ up to
    // the xdm_root, where writeStylesheet places metadata.xsl.
    String metadata = serializeMetadataToString(subset);
    // Add the XSL Stylesheet information to the metadata
    if (metadata.indexOf("?>") != -1)
    {
      String xml_declaration = metadata.substring(0, metadata.indexOf("?>") + 2);
      metadata = metadata.replace(xml_declaration,
                                  xml_declaration + "<?xml-stylesheet type=\"text/xsl\" href=\"../../metadata.xsl\"?>");
    }
    else
    {
      metadata = "<?xml-stylesheet type=\"text/xsl\" href=\"../../metadata.xsl\"?>" + metadata;
    }

    // Export the Patient Documents to the Subset directory
    SourceDocumentItem[] items = subset.getSourceDocumentItems();
    if (items != null)
    {
      for (int x = 0; x < items.length; x++)
      {
        int counter = x + 1;
        String document_counter = "";
        // Document numbers are padded to five digits: 1 gives DOC00001, 42 gives DOC00042 and
        // 12345 gives DOC12345.
        if (counter < 10)
          document_counter = "0000" + counter;
        else if (counter < 100)
          document_counter = "000" + counter;
        else if (counter < 1000)
          document_counter = "00" + counter;
        else if (counter < 10000)
          document_counter = "0" + counter;
        else
          document_counter = "" + counter;
        String filename = items[x].getDocument().getName();
        String file_extension = "";
        // The extension keeps its dot and is upper-cased, so "report.pdf" becomes "DOC00001.PDF".
        // A name without a dot gets no extension.
        if (filename.lastIndexOf(".") != -1)
          file_extension = filename.substring(filename.lastIndexOf(".") , filename.length()).toUpperCase();

        // Write the actual Document
        writeDocument(subset_counter, items[x].getDocument(), "DOC" + document_counter + file_extension);

        // Replace the original filename with the new filename of the document
        metadata = metadata.replace(filename, "DOC" + document_counter + file_extension);
      }
    }
    // The returned path always uses forward slashes because it becomes an href in INDEX.HTM,
    // whatever File.separator is.
    String url = writeMetadata(index, subset, metadata, subset_counter);
    index += url + "\">METADATA.XML</a></em></td>";
    index += "</tr>";

    return index;
  }

  /**
   * Converts the subset's submit objects request to V3 and serializes it into a string.
   * @param subset subset to serialize
   * @return the serialized metadata
   * @throws ParserConfigurationException In case of XML serialization errors
   * @throws IOException In case of serialization IO errors
   */
  private String serializeMetadataToString(XdmSubset subset)
  throws ParserConfigurationException, IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The request is converted to V3 before serialization. The serializer is set up for UTF-8, and
    // the text is decoded and later written back as UTF-8.
    Document v3 = new RequestDocumentV3().convertToV3(subset.getSubmitObjectsRequest());
    formater.serialize(v3, baos);
    return new String(baos.toByteArray(), "UTF-8");
  }

  /**
   * Writes the "METADATA.XML" file of a subset.
   * @param index current content of the "INDEX.HTM" file
   * @param subset subset the metadata belongs to
   * @param metadata metadata to write
   * @param subset_counter number of the subset directory
   * @return relative link to the written metadata file
   * @throws IOException In case of file IO errors
   */
  private String writeMetadata(String index, XdmSubset subset, String metadata, String subset_counter)
  throws IOException
  {
    // An existing METADATA.XML in the same subset directory is overwritten.
    FileOutputStream fos = new FileOutputStream(xdm_root + File.separator + "IHE_XDM" + File.separator + "SUBSET" + subset_counter + File.separator + "METADATA.XML");
    // Written as UTF-8, like INDEX.HTM; README.TXT uses the platform default.
    fos.write(metadata.getBytes("UTF-8"));
    fos.close();
    return "IHE_XDM/SUBSET" + subset_counter + "/METADATA.XML"; 
  }

  /**
   * Copies a document into a subset directory.
   * @param subset_counter number of the subset directory
   * @param document document to copy
   * @param xdm_filename target filename inside the subset directory
   * @throws IOException In case of file IO errors
   */
  private void writeDocument(String subset_counter, File document, String xdm_filename)
  throws IOException
  {
    copyTo(new FileInputStream(document), xdm_root + File.separator + "IHE_XDM" + File.separator + "SUBSET" + subset_counter + File.separator + xdm_filename);
  }

  /**
   * Encodes plain text for use inside HTML content.
   * @param text text to encode, may be null
   * @return the encoded text, or null if text is null
   */
  private static String escapeHtml(String text)
  {
    if (text == null)
      return null;
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // These five characters cover both element text and quoted attribute values.
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Copies a stream into a new file and closes both.
   * @param in source stream
   * @param target path of the file to write
   * @throws IOException In case of IO errors
   */
  private void copyTo(InputStream in, String target)
  throws IOException
  {
    try
    {
      FileOutputStream fos = new FileOutputStream(target);
      try
      {
        streamBytes(in, fos);
      }
      finally
      {
        fos.close();
      }
    }
    finally
    {
      if (in != null)
        in.close();
    }
  }

  /**
   * Stream between streams
   * @param in source stream
   * @param out target stream
   * @throws IOException In case of IO errors
   */
  private void streamBytes(InputStream in, OutputStream out)
  throws IOException
  {
    // Neither stream is closed here; copyTo closes both.
    byte[] buffer = new byte[65536];
    int bytes = 0;
    while ((bytes = in.read(buffer)) != -1)
    {
      out.write(buffer, 0, bytes);
    }
  }

  /**
   * Loads a classpath resource, falling back to the system class loader.
   *  
   * @param path - path of the resource inside the classpath
   */
  private InputStream getInputStream(String path)
  {
    InputStream in = null;
    // A null class loader means the bootstrap loader. Otherwise the system loader is the fallback,
    // and the result can still be null when no loader finds the resource.
    if (XdmExport.class.getClassLoader() == null)
    {
      in = XdmExport.class.getResourceAsStream(path);
    }
    else
    {
      in = XdmExport.class.getClassLoader().getResourceAsStream(path);
      if (in == null)
      {
        in =  ClassLoader.getSystemResourceAsStream(path);
      }
    }
    return in;
  }

  /**
   * Compresses a directory into a zip file.
   * @param dir2zip directory to compress
   * @param zipfile target zip file
   * @return the target zip file
   * @throws ZipException In case of errors while zipping
   */
  public String zipXdm(String dir2zip, String zipfile)
  throws ZipException
  {
    ZipOutputStream zos = null;
    try
    {
      // Any IOException while creating or filling the zip reaches the caller as a ZipException
      // with the same message. The stream is closed in any case; errors on close are reported
      // unless an earlier error is already being reported.
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipfile)));
      zipDir(dir2zip, dir2zip, zos);
      zos.close();
      zos = null;
    }
    catch (IOException e)
    {
      // there is some problem with the zip ouput stream or the zip file
      // delegate the Exception
      e.printStackTrace();
      throw new ZipException(e.getMessage());
    }
    finally
    {
      if (zos != null)
      {
        try
        {
          zos.close();
        }
        catch (IOException ignore)
        {}
      }
    }
    return zipfile;
  }

  /**
   * Adds the content of a directory recursively to a zip stream.
   * @param root_dir root directory; entry names are relative to it
   * @param dir2zip directory to add
   * @param zos target zip stream
   * @throws IOException In case of IO errors
   */
  private void zipDir(String root_dir, String dir2zip, ZipOutputStream zos)
  throws IOException
  {
    // create a new File object based on the directory
    File zipDir = new File(dir2zip);
    String[] dirList = zipDir.list();
    byte[] readBuffer = new byte[2156];
    int bytesIn = 0;

    // loop through the files and directories contained in the directory
    for (int i = 0; i < dirList.length; i++)
    {
      File f = new File(zipDir, dirList[i]);
      if (f.isDirectory())
      {
        // if the File object is a directory, call this
        // function again to add its content recursively
        String filePath = f.getPath();
        // Entry names are the path with the root directory and one separator removed, so root_dir
        // must be given without a trailing separator. Example: root "/tmp/xdm" and
        // "/tmp/xdm/IHE_XDM/SUBSET01/DOC00001.PDF" give "IHE_XDM/SUBSET01/DOC00001.PDF".
        String dirPath = filePath.substring(root_dir.length() + 1, filePath.length());
        if (dirPath != null && dirPath.length() != 0)
        {
          // Zip entry names use '/', so Windows backslashes are converted. The trailing '/' marks
          // the entry as a directory.
          dirPath = dirPath.replaceAll("\\\\", "/");
          if (!dirPath.endsWith("/"))
            dirPath += "/";
          ZipEntry anEntry = new ZipEntry(dirPath);
          // place the zip entry in the ZipOutputStream object
          zos.putNextEntry(anEntry);
        }
        // The directory entry is written before recursing, so it precedes its contents in the
        // archive.
        zipDir(root_dir, filePath, zos);
        // loop again
        continue;
      }
      // if we reached here, the File object f was not a directory
      // create a FileInputStream on top of f
      FileInputStream fis = null;
      try
      {
        fis = new FileInputStream(f);
        // create a new zip entry
        String path = f.getPath();
        path = path.substring(root_dir.length() + 1, path.length());
        path = path.replaceAll("\\\\", "/");
        // putNextEntry closes any previous open entry, so no explicit closeEntry is needed between
        // files.
        ZipEntry anEntry = new ZipEntry(path);
        // place the zip entry in the ZipOutputStream object
        zos.putNextEntry(anEntry);
        // now write the content of the file to the ZipOutputStream
        while ((bytesIn = fis.read(readBuffer)) != -1)
        {
          zos.write(readBuffer, 0, bytesIn);
        }
      }
      finally
      {
        // close the Stream
        if (fis != null)
        {
          try
          {
            fis.close();
          }
          catch (IOException e)
          {
            // Just print Error
            e.printStackTrace();
          }
        }
      }
    }
  }
}
