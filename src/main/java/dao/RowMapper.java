/*
 * Contract for turning a whole ResultSet into one result object.
 */
package dao;

import java.sql.ResultSet;

public interface RowMapper {
	
	public Object mapRow(ResultSet rs);
}
