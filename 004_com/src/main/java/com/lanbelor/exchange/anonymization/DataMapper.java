/*
 * Builds pseudonym values for a dataset and keeps one process-wide table from each original value
 * to its pseudonym, so a value seen again gets the same replacement. map returns a table keyed by
 * decimal tag strings, filled from the name, ID, age and three UID lookups. Names and IDs get a
 * prefix plus a strictly increasing time stamp, and UIDs get a freshly generated UID. A value
 * missing from the dataset gets a new pseudonym on each call, and that pseudonym is not stored.
 */
package com.lanbelor.exchange.anonymization;

import java.util.Hashtable;

import org.dcm4che.data.Dataset;
import org.dcm4che.util.UIDGenerator;

public class DataMapper
{

	/* Fields - Initialization */
	
	private static DataMapper instance = null;
	
	// maps original values to their pseudonyms
	private Hashtable<String, String> intern_map = new Hashtable<String, String>();

	/* Methods - Singleton */
	
	/**
	 * Get instance of this singleton
	 * @return data mapping class
	 */
	public static DataMapper getInstance()
	{ // double check
		if (instance == null)
		{
			synchronized (DataMapper.class) 
			{
				if (instance == null)
				{	
					try
					{
						instance = new DataMapper();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
		}
		return instance;
	}
	
	private DataMapper()
	{
		
	}

	// last time stamp handed out; each pseudonym gets a later one, so two never share it
	private long last_stamp = 0;

	private synchronized long nextStamp()
	{
		// Taking the larger of last plus one and the clock keeps stamps strictly rising even
		// within one millisecond: with last at 1000 and the clock at 1000, the result is 1001.
		last_stamp = Math.max(last_stamp + 1, System.currentTimeMillis());
		return last_stamp;
	}
	
	public Hashtable<String, String> map(Dataset ds)
	{
		Hashtable<String, String> pseudo_data = new Hashtable<String, String>();
		pseudo_data.put("1048592", getPseudoPatientName(ds));
		pseudo_data.put("1048608", getPseudoPatientID(ds));
		
		// 1052688 = (0010,1010) patient age, 1048624 = (0010,0030) birth date, 524320 = (0008,0020) study date
		if (ds.getString(1052688) != null)
		{ // patient age is set
			pseudo_data.put("1052688", ds.getString(1052688));
		}
		else if (ds.getString(1048624) != null && ds.getString(524320) != null)
		{ // calculate patient age
			// Both dates must start with eight digits (yyyyMMdd), or substring or the Integer
			// parsing throws. Example: birth 19720615 and study 20050607 give 33, and since the
			// month is the same and day 7 comes before 15, the age drops to 32.
			int birth_year = new Integer(ds.getString(1048624).substring(0, 4));
			int study_year = new Integer(ds.getString(524320).substring(0, 4));
			int age = study_year - birth_year;
			
			int birth_month = new Integer(ds.getString(1048624).substring(4, 6));
			int study_month = new Integer(ds.getString(524320).substring(4, 6));

			int birth_day = new Integer(ds.getString(1048624).substring(6, 8));
			int study_day = new Integer(ds.getString(524320).substring(6, 8));

			if (study_month < birth_month)
			{
				age--;
			}
			else
				if (study_month == birth_month && study_day < birth_day)
				{
					age--;
				}
			// An age of zero or below adds no age entry; otherwise the age is padded to three
			// digits with a Y suffix, so 32 becomes "032Y" and 5 becomes "005Y".
			if (age > 0)
			{
				String sage = "";
				if (age < 10)
				{
					sage = "00" + age + "Y";
				}
				else
					if (age < 100)
					{
						sage = "0" + age + "Y";
					}
					else
					{
						sage = age + "Y";
					}

				pseudo_data.put("1052688", sage);

			}
		}
		
		// study instance UID, series instance UID, SOP instance UID
		pseudo_data.put("2097165", getPseudoUID(ds, 2097165));
		pseudo_data.put("2097166", getPseudoUID(ds, 2097166));
		pseudo_data.put("524312", getPseudoUID(ds, 524312));
		
		return pseudo_data;
	}

	public String getPseudoPatientName(Dataset ds)
	{
		if (ds.getString(1048592) == null)
		{
			return "Anonym " + nextStamp();
		}

		String patient_name = intern_map.get(ds.getString(1048592));
		if (patient_name == null)
		{
			patient_name = "Anonym " + nextStamp();
			intern_map.put(ds.getString(1048592), patient_name);
		}

		return patient_name;
	}

	public String getPseudoPatientID(Dataset ds)
	{
		if (ds.getString(1048608) == null)
		{
			return "ID " + nextStamp();
		}
		String patient_id = intern_map.get(ds.getString(1048608));
		if (patient_id == null)
		{
			patient_id = "ID " + nextStamp();
			intern_map.put(ds.getString(1048608), patient_id);
		}
		return patient_id;
	}

	public String getPseudoUID(Dataset ds, int tag)
	{
		if (ds.getString(tag) == null)
		{
			return UIDGenerator.getInstance().createUID();
		}
		String uid = intern_map.get(ds.getString(tag));
		if (uid == null)
		{
			uid = UIDGenerator.getInstance().createUID();
			intern_map.put(ds.getString(tag), uid);
		}
		return uid;
	}
	
	
}
