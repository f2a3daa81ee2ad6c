/*
 * Maps each row of a ResultSet to a new instance of the given class, setting the declared field
 * named after each lowercased column, and returns the instances as a list.
 */
package dao;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BeanListRowMapper implements RowMapper {
	Logger logger = Logger.getLogger(this.getClass());

	private Class<?> beanType;

	/**
	 * Create a new BeanListRowMapper for bean-style configuration.
	 *
	 * @param mappedClass
	 *            the class that each row should be mapped to
	 */
	public BeanListRowMapper(Class<?> mappedClass) {
		this.beanType = mappedClass;
	}

	@Override
	public Object mapRow(ResultSet rs) {
		try {
			List<Object> ret = new ArrayList<Object>();
			while(rs.next()){
				Object obj0 = this.beanType.newInstance();
				ResultSetMetaData mdata = rs.getMetaData();
				int col = mdata.getColumnCount();
				for (int i = 0; i < col; i++) {
					String columnName = mdata.getColumnName( i+1).toLowerCase();
					Object value = rs.getObject(columnName);
					// A column with no field of that name declared on the class itself aborts the
					// whole mapping with a RuntimeException.
					Field field = obj0.getClass().getDeclaredField( columnName );
					field.setAccessible(true);
					field.set(obj0, value);
				}
				ret.add(obj0);
			}
			// No rows gives null, not an empty list, so callers must test for null.
			return ret.size() > 0 ? ret : null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


}
