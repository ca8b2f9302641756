package com.melvitro.additional;

import java.io.Serializable;

/**
 * Each constructor sets one form only, and the other stays null. The arrays are stored as given,
 * not copied.
 */
public class TableData implements Serializable {
	private static final long serialVersionUID = 1747455410306713113L;

	private String[]   data;
	private String[][] labeledData;

	/**
	 * Creates the table with plain data.
	 */
	public TableData(String[] data){
		this.data = data;
	}

	public TableData(String[][] labeledData){
		this.labeledData = labeledData;
	}

	/**
	 * This method sets the data.
	 * 
	 * @param data The data that has to be set.
	 */
	public void setData(String[] data){
		this.data = data;
	}

	/**
	 * This method returns the data.
	 * 
	 * @return The data-part of the table.
	 */
	public String[] getData(){
		return data;
	}

	public void setLabeledData(String[][] labeledData){
		this.labeledData = labeledData;
	}

	public String[][] getLabeledData(){
		return labeledData;
	}
}
