/*
 * Maps each row of a joined ResultSet to a two-element array. Columns 1 to splitIndex fill a new
 * left-type instance, and the remaining columns fill a new right-type instance, each value set
 * into the declared field named by its lowercased column.
 */
package dao;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

public class PairRowMapper implements RowMapper{
	private Class<?> leftType;
	private Class<?> rightType;
	private int splitIndex;

	public PairRowMapper(Class<?> leftType,int splitIndex,Class<?> rightType ) {
		this.leftType = leftType;
		this.rightType = rightType;
		this.splitIndex = splitIndex;
	}

	@Override
	public Object mapRow(ResultSet rs) {
		try {
			List<Object[]> ret = new ArrayList<Object[]>();
			while(rs.next()){
				Object obj0 = leftType.newInstance();
				Object obj1 = rightType.newInstance();
				ResultSetMetaData mdata = rs.getMetaData();
				int col = mdata.getColumnCount();
				//每行左右结构

				for (int i = 0; i < splitIndex; i++) {
					String columnName = mdata.getColumnName( i+1).toLowerCase();
					Object value = rs.getObject(columnName);
					Field field = obj0.getClass().getDeclaredField( columnName );
					field.setAccessible(true);
					field.set(obj0, value);
				}

				// With splitIndex 7 and nine columns, columns 8 and 9 go to the right object.
				for (int i = splitIndex; i < col; i++) {
					String columnName = mdata.getColumnName( i+1 ).toLowerCase();
					Object value = rs.getObject(columnName );
					Field field = obj1.getClass().getDeclaredField( columnName);
					field.setAccessible(true);
					field.set(obj1, value);
				}
				ret.add(new Object[]{obj0,obj1});
			}
			// No rows gives null, not an empty list.
			return ret.size() > 0 ? ret : null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
