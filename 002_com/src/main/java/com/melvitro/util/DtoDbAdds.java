/*
 * Reads db/archive.sql from the classpath as UTF-8 and blanks each line that starts with --. It
 * splits the rest at every semicolon and runs each non-blank part as one statement on a single
 * DtoConnect connection, then commits and logs. The connection is removed in finally, even when a
 * statement throws.
 */
package com.melvitro.util;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;

/**
 * Brings the archive's database to the schema the archive needs (db/archive.sql); tables that
 * exist are kept.
 */
public class DtoDbAdds {

	public static void doDbPatch(ArchiveLogMessage log) throws Exception {
		String sql;
		try (InputStream in = DtoDbAdds.class.getResourceAsStream("/db/archive.sql")) {
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		DtoConnect con = new DtoConnect().create();
		try (Statement st = con.getConnection().createStatement()) {
			for (String part : sql.replaceAll("(?m)^--.*$", "").split(";")) {
				if (part.trim().length() > 0)
					st.execute(part);
			}
			con.commit();
			log.addInfo("DtoDbAdds.doDbPatch: archive schema in place");
		} finally {
			con.remove();
		}
	}
}
