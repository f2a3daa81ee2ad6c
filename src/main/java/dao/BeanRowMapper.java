package dao;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Maps only the first row to one bean. Each column name, lowercased, must equal a declared field
 * name of the bean class.
 */
public class BeanRowMapper implements RowMapper{

	private Class<?> beanType;

	/**
	 * Create a new BeanRowMapper for bean-style configuration.
	 * @param mappedClass the class that each row should be mapped to
	 */
	public BeanRowMapper(Class<?> mappedClass) {
		this.beanType = mappedClass;
	}

	@Override
	public Object mapRow(ResultSet rs) {
		try {
			// A result with no rows yields null, not an empty bean.
			if( ! rs.next())
				return null;
			Object obj = this.beanType.newInstance();

			ResultSetMetaData mdata = rs.getMetaData();
			int col = mdata.getColumnCount();
			for (int i = 0; i < col; i++) {
				String columnName = mdata.getColumnName(i+1);					
				Object value = rs.getObject(i+1);
				Field field = this.beanType.getDeclaredField( columnName.toLowerCase());
				field.setAccessible(true);
				field.set(obj, value);
			}

			return obj;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
