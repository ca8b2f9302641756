/*
 * Holds three public tag lists, for plain attributes, sequences and UIDs, and hands out pseudonym
 * data for a dataset through the one shared DataMapper.
 */
package com.lanbelor.exchange.anonymization;

import java.util.Hashtable;

import org.dcm4che.data.Dataset;

public class AnonymizationBase
{

	// Tags to encrypt
	public static int[] ENC_TAGS = {524368, 524416, 524417, 524432, 524434, 524436, 528400, 528432, 528446, 528448,
								528456, 528464, 528480, 528496, 528512, 532753, 1048592, 1048608, 1048624, 1048626, 1048640, 1052672,
								1052673, 1052688, 1052704, 1052720, 1052816, 1057120, 1057152, 1057200, 1064960, 1576960, 1577008, 2097168,
								2113536};

	// Tags to encrypt (sequencies)
	public static int[] ENC_SEQ = {4194933, 4237104};

	// Tags to encrypt (UIDs)
	public static int[] ENC_UID = {524308, 2097165, 2097166, 524312, 528725, 2097234, 2097664, 4235556, 8913216,
									805699620, 805699778};
	
	/**
	 * Every instance gets the same singleton, so one original value yields the same pseudonym
	 * across all instances and subclasses.
	 */
	private DataMapper mapper = DataMapper.getInstance();
	
	/* Methods */
	
	public DataMapper getDataMapper()
	{
		return mapper;
	}
	
	protected Hashtable<String, String> getPseudoData(Dataset ds)
	{
		return mapper.map(ds);
	}

}
