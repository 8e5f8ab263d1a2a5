/*
 * Turns an image code into a relative GIF path under a folder for its system and, for
 * database-backed systems, copies the image bytes from the database into that file below the
 * configured directory when the file is missing. Both full constructors go through create, which
 * sets code, sysCode and mainImage before writeFile reads them. The hashCode field is zero unless
 * the file exists after create.
 */
package wfr.com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class WFRImage implements Serializable {
	private static final long serialVersionUID = 1565941894096126233L;
	private static final String IMAGE_PATH = "images/images_{0}/IMG_{1}.gif";
	private static final String IMAGE_FOLDER = "images/images_{0}";
	private String mainImage = "";
	private int code;
	private String sysCode = "";
	private int hashCode;
	
	private void create(WFRSystem sis, DBConnection db, int code)
			throws Exception {
		this.code = code;
		this.sysCode = sis.getCode();
		// Fills the two placeholders of IMAGE_PATH with the system code and the numeric code;
		// writeFile depends on this path already being set.
		this.mainImage = Functions.formatMessage(IMAGE_PATH, sysCode, code);
		if (sis instanceof WFRDBSystem)
			writeFile(db);
		File f = new File(WFRConfig.dir()+ a.a("") + this.mainImage);
		if (f.exists())
			hashCode = f.hashCode();
	}

	public WFRImage(WFRSystem sis, DBConnection db, String code)
			throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), code);
			if (rs.next()) {
				// Only the first row is used; with no row, create never runs and the image keeps
				// code 0 and an empty path.
				create(sis, db, rs.getInt(a.a("")));
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	public static String getImageFolder(String sis) {
		return Functions.formatMessage(IMAGE_FOLDER, sis);
	}
	
	public WFRImage(int code) {
		this.code = code;
	}

	public String getMainImage() {
		return this.mainImage;
	}

	public String getSystem() {
		return this.sysCode;
	}

	public int getCode() {
		return this.code;
	}

	public WFRImage(WFRSystem sis, DBConnection db, int code) throws Exception {
		create(sis, db, code);
	}

	private void writeFile(DBConnection db) throws Exception {
		File f = new File(WFRConfig.dir()+ a.a("") + this.mainImage);

		// An existing file is reused as is, and code 0 never triggers a query.
		if (f.exists() || this.code == 0)
			return;
		f.getParentFile().mkdirs();

		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), this.code);

			if (rs.next()) {
				OutputStream out = new FileOutputStream(f);
				try {
					byte buf[] = rs.getBytes(a.a(""));
					out.write(buf, 0, buf.length);
				} finally {
					if (out != null) {
						out.close();
					}
				}
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	@Override
	public String toString() {
		return this.mainImage;
	}

	/**
	 * Tratativa de valor negativo
	 * 
	 * @param toAbsolute
	 *            converter para positivo?
	 * @return integer
	 */
	public int getImageHashCode(boolean toAbsolute) {
		// Math.abs of Integer.MIN_VALUE is still negative.
		if (toAbsolute) {
			return Math.abs(hashCode);
		} else {
			return hashCode;
		}
	}

	public int getImageHashCode() {
		return getImageHashCode(false);
	}

	public static String getImagePath(String sys, String code) {
		return Functions.formatMessage(IMAGE_PATH, sys, code);
	}
}
