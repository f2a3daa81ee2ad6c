/*
 * Reads and writes key/value settings in H4SYS through DatabaseUtil, mapping rows to H4Sys with
 * the bean mappers; getInstance lazily creates one shared instance.
 */
package dao;

import com.renlato.pojo.H4Sys;
import com.renlato.util.DatabaseUtil;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class SettingDao {

	Logger logger = Logger.getLogger(this.getClass());

	private static SettingDao instance;

	public static SettingDao getInstance() {
		if (instance == null) {
			instance = new SettingDao();
		}
		return instance;
	}

	/**
	 * Returns the generated id; no existing row for the key is checked first.
	 */
	public int insert(String key, String value) throws SQLException {
		return DatabaseUtil.insertAndGetKey(
				"insert into H4SYS(H4KEY,H4VALUE) values(?,?)", new Object[] {
						key, value });

	}

	/**
	 * Matches rows by key, so a key never inserted stays absent.
	 */
	public void update(String key, String value) throws SQLException {
		DatabaseUtil.executeUpdate("update H4SYS set H4VALUE=? where H4KEY=?",
				new Object[] { value, key });
	}

	public H4Sys findByKey(String key) {

		String sql = "select  ID, H4KEY ,H4VALUE from H4SYS where H4KEY = ?";
		Object[] params = { key };

		Object h4Sys = null;
		try {
			h4Sys = DatabaseUtil.executeQuery(sql, params,
					new BeanRowMapper(H4Sys.class));

		} catch (SQLException e) {
			// A query failure is only logged at info level and reads as a missing key, giving
			// null; with several rows for one key the first is returned.
			logger.info("H4Sys find()" + e.getMessage());
		}
		if (h4Sys == null) {
			return null;
		}
		return (H4Sys) h4Sys;
	}

	@SuppressWarnings("unchecked")
	public List<H4Sys> findAll() throws SQLException {

		String sql = "select  ID, H4KEY ,H4VALUE from H4SYS ";
		return (List<H4Sys>) DatabaseUtil.executeQuery(sql, null,
				new BeanListRowMapper(H4Sys.class));

	}
}
