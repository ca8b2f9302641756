package com.melvitro.archive.util;

import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.study.StudyDto;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Marks studies and file locations as touched now (read for a move, for instance), so that the
 * space keeper removes the least recently used first.
 */
public class StyFLocTouchedUpdater {

	/**
	 * @param studies StudyDtos
	 * @param fileLocations FileLocationDtos
	 * @param now whether to update at once (the only way this archive does it)
	 */
	public StyFLocTouchedUpdater(ArrayList studies, ArrayList fileLocations, boolean now) throws Exception {
		if (studies.isEmpty() && fileLocations.isEmpty())
			return;
		DtoConnect con = new DtoConnect().create();
		try {
			try (PreparedStatement st = con.getConnection().prepareStatement("UPDATE study SET touched = now() WHERE pk = ?")) {
				for (Object o : studies) {
					st.setLong(1, ((StudyDto) o).getPk());
					st.executeUpdate();
				}
			}
			try (PreparedStatement st = con.getConnection().prepareStatement("UPDATE file_location SET touched = now() WHERE pk = ?")) {
				for (Object o : fileLocations) {
					st.setLong(1, ((FileLocationDto) o).getPk());
					st.executeUpdate();
				}
			}
			con.commit();
		} finally {
			con.remove();
		}
	}
}
