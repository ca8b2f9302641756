package config.data;

import com.lanbelor.cda.base.data.CdaType;

import java.io.Serializable;

/**
 * Serializable value holder for one CDA document set. It holds a CdaType, a title, type, format
 * and confidentiality codes, and a level 2 configuration string.
 */
public class CdaSet implements Serializable {
	/**
	 * Keep this value fixed while the field layout stays compatible, or previously serialized
	 * instances can no longer be read.
	 */
	private static final long serialVersionUID = 4245555121673894589L;
	private CdaType objCdaType;
	private String strTitle;
	private String strTypeCode;
	private String strFormatCode;
	private String strConfidentialityCode;
	private String strLevel2Configuration;
	
	
	/**
	 * Strings start empty rather than null, and only the CdaType starts as null.
	 */
	public CdaSet()
	{
		this.objCdaType = null;
		this.strTitle = "";
		this.strTypeCode = "";
		this.strFormatCode = "";
		this.strConfidentialityCode = "";
		this.strLevel2Configuration = "";
	}
	
	
	/**
	 * Stores each argument as given. Unlike the default constructor, null is not replaced by an
	 * empty string here.
	 */
	public CdaSet(CdaType objCdaType, String strTitle, String strTypeCode,
			String strFormatCode, String strConfidentialityCode, 
			String strLevel2Configuration)
	{
		this.objCdaType = objCdaType;
		this.strTitle = strTitle;
		this.strTypeCode = strTypeCode;
		this.strFormatCode = strFormatCode;
		this.strConfidentialityCode = strConfidentialityCode;
		this.strLevel2Configuration = strLevel2Configuration;
	}
	

	/**
	 * getCdaType(): Returns the value of the CdaType property.
	 * @return CdaType Value
	 */
	public CdaType getCdaType() {
		return this.objCdaType;
	}


	/**
	 * setCdaType():  Sets the value of the CdaType property to the passed CdaType.
	 * @param objCdaType The CdaType value to set.
	 */
	public void setCdaType(CdaType objCdaType) {
		this.objCdaType = objCdaType;
	}


	/**
	 * getTitle(): Returns the value of the Title property.
	 * @return Title Name
	 */
	public String getTitle() {
		return this.strTitle;
	}


	/**
	 * setTitle():  Sets the value of the Title property to the passed Title.
	 * @param strTitle The Title name to set.
	 */
	public void setTitle(String strTitle) {
		this.strTitle = strTitle;
	}


	/**
	 * getTypeCode(): Returns the value of the TypeCode property.
	 * @return TypeCode Value
	 */
	public String getTypeCode() {
		return this.strTypeCode;
	}


	/**
	 * setTypeCode():  Sets the value of the TypeCode property to the 
	 * passed TypeCode.
	 * @param strTypeCode The TypeCode value to set.
	 */
	public void setTypeCode(String strTypeCode) {
		this.strTypeCode = strTypeCode;
	}


	/**
	 * getFormatCode(): Returns the value of the FormatCode property.
	 * @return FormatCode Value
	 */
	public String getFormatCode() {
		return this.strFormatCode;
	}


	/**
	 * setFormatCode():  Sets the value of the FormatCode property to the passed FormatCode.
	 * @param strFormatCode The FormatCode value to set.
	 */
	public void setFormatCode(String strFormatCode) {
		this.strFormatCode = strFormatCode;
	}


	/**
	 * getConfidentialityCode(): Returns the value of the ConfidentialityCode property.
	 * @return ConfidentialityCode Value
	 */
	public String getConfidentialityCode() {
		return this.strConfidentialityCode;
	}


	/**
	 * setConfidentialityCode():  Sets the value of the ConfidentialityCode property to 
	 * the passed ConfidentialityCode.
	 * @param strConfidentialityCode The ConfidentialityCode value to set.
	 */
	public void setConfidentialityCode(String strConfidentialityCode) {
		this.strConfidentialityCode = strConfidentialityCode;
	}


	/**
	 * getLevel2Configuration(): Returns the value of the Level2Configuration property.
	 * @return Level2Configuration Value
	 */
	public String getLevel2Configuration() {
		return this.strLevel2Configuration;
	}


	/**
	 * setLevel2Configuration():  Sets the value of the Level2Configuration property to 
	 * the passed Level2Configuration.
	 * @param strLevel2Configuration The Level2Configuration value to set.
	 */
	public void setLevel2Configuration(String strLevel2Configuration) {
		this.strLevel2Configuration = strLevel2Configuration;
	}


	@Override
	public String toString() {
		// String concatenation prints null fields as "null", so a set built with null arguments
		// shows that text rather than failing.
		return "CdaSet [CdaType=" + this.objCdaType + 
			   ", Title=" + this.strTitle + 
			   ", TypeCode=" + this.strTypeCode + 
			   ", FormatCode=" + this.strFormatCode +
			   ", ConfidentialityCode=" + this.strConfidentialityCode + 
			   ", Level2Configuration=" + this.strLevel2Configuration + "]";
	}
}
