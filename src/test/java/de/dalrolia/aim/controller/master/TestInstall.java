package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.JMasterUtil;
import de.dalrolia.common.api.IDBIPool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;

/**
 * Test data: copies of the sample installation root under target/ and fresh Derby schemas.
 */
public final class TestInstall {
	private TestInstall() {
	}

	/**
	 * Copies actisedi/ to target/test-actisedi/&lt;name&gt;, points its DB_URL at the in-memory
	 * Derby database &lt;name&gt; and sets the ACTISEDI system property to the copy.
	 */
	public static File copy(String name) throws IOException {
		File dir = new File("target/test-actisedi/" + name).getAbsoluteFile();
		// Removes leftovers of an earlier run, so the copy matches the sample exactly.
		FileUtils.deleteDirectory(dir);
		// Relative paths: the tests must run with the project root as working directory.
		FileUtils.copyDirectory(new File("actisedi"), dir, TestInstall::isSample);
		File par = new File(dir, "param/ediboss.par");
		String text = FileUtils.readFileToString(par, StandardCharsets.ISO_8859_1);
		// (?m) makes ^ and $ match per line, so only the DB_URL line is replaced; without such a
		// line nothing changes.
		text = text.replaceAll("(?m)^DB_URL=.*$", "DB_URL=" + url(name));
		FileUtils.writeStringToFile(par, text, StandardCharsets.ISO_8859_1);
		// A process-wide property: the last copy made is the installation every later reader sees.
		System.setProperty("ACTISEDI", dir.getPath());
		return dir;
	}

	/** false for what the programs wrote below actisedi/ (the ignored run-time output, see .gitignore) */
	private static boolean isSample(File f) {
		// Separators are normalised so the '/' patterns also match on Windows.
		String p = f.getPath().replace(File.separatorChar, '/');
		// actisedi/spool/account/x.acc and actisedi/tmp/a are left out, while
		// actisedi/spool/account/.gitkeep and the directory actisedi/spool/account are kept.
		return !p.equals("actisedi/db") && !p.endsWith(".lock")
				&& (!p.matches("actisedi/(spool/[^/]+|tmp)/.+") || p.endsWith("/.gitkeep"));
	}

	/** The JDBC URL of the in-memory Derby database name. */
	public static String url(String name) {
		// create=true makes the database on first connect. It lives in the JVM's memory, so a
		// reused name reuses its contents.
		return "jdbc:derby:memory:" + name + ";create=true";
	}

	/** A pool on a fresh in-memory Derby database holding the schema of controllerInstall.sql. */
	public static IDBIPool schema(String name) throws Exception {
		IDBIPool pool = JMasterUtil.createDbiPool("org.apache.derby.jdbc.EmbeddedDriver", url(name), "ediman", "ediman", 10);
		String script = FileUtils.readFileToString(new File("actisedi/install/sql/derby/controllerInstall.sql"), StandardCharsets.UTF_8);
		try (Connection con = pool.getDataSource().getConnection(); Statement stmt = con.createStatement()) {
			// Splits only at a ';' followed by blanks up to a newline or the end. "a; b" stays one
			// statement.
			for (String sql : script.split(";\\s*(\\n|$)")) {
				// Drops the empty piece after the last ';' and blank stretches.
				if (sql.trim().length() > 0) {
					stmt.execute(sql);
				}
			}
			con.commit();
		}
		return pool;
	}
}
