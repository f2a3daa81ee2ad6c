/*
 * Holds one static H2 connection pool to a TCP server database under the application's base
 * directory, plus static JDBC helpers. Each helper borrows a connection, binds positional
 * parameters from an Object array, runs one statement or batch, and hands the connection back
 * through closeAll. Loading the class configures the pool and, when the SFILE table is missing,
 * runs initDatabase. That method recreates the schema, inserts default rows, seeds sample
 * directories through DirDao and then builds the Lucene index. When the pool cannot supply a
 * connection, getConnection stops the mobile server, the executor and the JavaFX platform, and
 * then returns null.
 */
package com.renlato.util;

import com.renlato.AppConfig;
import com.renlato.MainController;
import com.renlato.pojo.Dir;
import com.renlato.pojo.DirExt;
import com.renlato.util.lucene.LuceneWork;
import dao.DirDao;
import dao.RowMapper;
import app.core.MobileServer;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

/**
 * This class is for connecting to the database pool
 */
public class DatabaseUtil {
    private static Logger log = Logger.getLogger(DatabaseUtil.class);
    /**
     * Created during class initialisation, before the static block runs. The URL names an H2
     * server on localhost rather than an embedded file, so a server must be running for any borrow
     * to succeed.
     */
    private static JdbcConnectionPool pool = JdbcConnectionPool.create(
        "jdbc:h2:tcp://localhost/" + AppConfig.baseDir + File.separator + "res" + File.separator + "db" + File.separator + "benefits" , "sa", 
        "<db-password>");

    
    
   static{
    // These limits are applied before tableExists borrows the first connection, so the startup
    // check already runs under them.
    pool.setLoginTimeout(5);
    // With at most three pooled connections, a fourth caller waits until one is returned or the
    // login timeout (in seconds) passes.
    pool.setMaxConnections(3);
    // Runs once per class load. A missing SFILE table triggers a full rebuild. tableExists reports
    // true when no connection is available or the table list cannot be read, so an unreachable
    // server never triggers a rebuild.
    if (!tableExists("SFILE")) {
      initDatabase();
   }
  }

    /**
     * Exposes the shared pool itself; connections taken from it directly bypass the shutdown
     * handling in getConnection.
     */
    public static JdbcConnectionPool getPool() {
        return pool;
    }  
     
    /**
     * Method for creating the database connection
     */
    public static Connection getConnection() {
        // Stays null only when the borrow fails, and by then the mobile server, the executor and
        // the JavaFX application have been told to stop. Of the helpers below, only tableExists
        // and executeQuery test for that null.
        Connection conn = null;

        try {
            conn = pool.getConnection();
        } catch (SQLException e) {
            log.error("DBConnectionPool create connection is failed:" + e.getMessage());
            log.error("(db url)->jdbc:h2:tcp://localhost/" + AppConfig.baseDir + File.separator + "res" + File.separator + "db" + File.separator + "benefits" );
            MobileServer.getInstance().stop();
            MainController.shutdownExecutor();
            Platform.exit();
        }
        return conn;
    }

    /**
     * Drops and recreates the tables and indexes, inserts the default rows,
     * then seeds the sample data and builds the search index.
     */
    public static void initDatabase() {
    	
       
        // Each schema string drops its table before creating it, so running initDatabase against
        // an existing database discards every stored row in these four tables.
        String sql1 = "DROP TABLE IF EXISTS SFILE;" +
                "CREATE TABLE  SFILE(ID INT(10) NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "VID INT ,"
            + "VNAME VARCHAR(200),"
            + "VTYPE INT , "
            + "FPATH VARCHAR(200),"
            + "FILENAME VARCHAR(200), "
            + "REMARK VARCHAR(250) , "
            + "GRADE INT ,"
            + "HIT INT ,"
            + "ISEXIST INT ,"
            + "FILETYPE INT ,"
            + "USETIME VARCHAR(20)"
            + ");";

        
        String sql2="DROP TABLE IF EXISTS M_DIR;" +
        		"CREATE TABLE  M_DIR(" +
				"ID INT(10) NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
				"NAME VARCHAR(100),"+
				"GRADE INT, "+
				"CREATETIME TIMESTAMP, "+
				"LASTUSE TIMESTAMP, "+
				"VTYPE INT ,"+
				"REMARK VARCHAR(250));";


 
        String sql3="DROP TABLE IF EXISTS M_EXT;" +
                    "CREATE TABLE  M_EXT(" +
        		    "ID INT(10) NOT NULL AUTO_INCREMENT PRIMARY KEY, "+
        		    "VID INT , "+
        		    "KEYNAME VARCHAR(30), "+
        		    "VALUESHOW VARCHAR(100) "+ ");";
 
        
        String sql4="DROP TABLE IF EXISTS H4SYS;" +
                "CREATE TABLE  H4SYS(" +
                "ID INT(10) NOT NULL AUTO_INCREMENT PRIMARY KEY, "+
                "H4KEY VARCHAR(20) , "+
                "H4VALUE VARCHAR(100));";
        
        //创建索引
        String sql5_1 = "drop index  if exists fullpath; create index findfile_path on SFILE(FPATH)";
        String sql5_2 = "drop index  if exists filename; create index findfile_name on SFILE(FILENAME)";
        String sql5_3 = "drop index  if exists modelvid; create index modelvid on SFILE(VID)";
        String sql5_4 = "drop index  if exists infotype; create index infotype on SFILE(FILETYPE)";
    
        //初始化四个默认文件系列
        String sql6_1="insert into M_DIR(name,grade,createtime,lastuse,vtype,remark)" +
        		" values('图片系统卷',1,'2012-10-23 13:31:33','2012-10-23 13:31:33',0,'non')";

        // The four default M_DIR rows differ only in name and VTYPE, which runs 0 to 3. These are
        // the same VTYPE values that the sample directories in seedSampleData use.
        String sql6_2="insert into M_DIR(name,grade,createtime,lastuse,vtype,remark)" +
        		" values('视频系统卷',1,'2012-10-23 13:31:33','2012-10-23 13:31:33',1,'non')";

        String sql6_3="insert into M_DIR(name,grade,createtime,lastuse,vtype,remark)" +
        		" values('漫画系列卷',1,'2012-10-23 13:31:33','2012-10-23 13:31:33',2,'non')";

        String sql6_4="insert into M_DIR(name,grade,createtime,lastuse,vtype,remark)" +
        		" values('演员系列卷',1,'2012-10-23 13:31:33','2012-10-23 13:31:33',3,'non')";

        // H4SYS holds key/value settings; a rebuild leaves it with this single DATA_REDO entry.
        String sql6_5="insert into H4SYS(H4KEY,H4VALUE) values('DATA_REDO','0')";        
                
        Statement s = null;
        Connection con = null;

        try {
            // Borrows from the pool directly rather than through getConnection, so a failure here
            // reaches only the SQLException handler below and does not stop the application.
            con = pool.getConnection();
            s = con.createStatement();
            s.addBatch(sql1);
            s.addBatch(sql2);
            s.addBatch(sql3);
            s.addBatch(sql4);
            s.addBatch(sql6_1);
            s.addBatch(sql6_2);
            s.addBatch(sql6_3);
            s.addBatch(sql6_4);
            s.addBatch(sql6_5);
            // The index statements are queued after the inserts. All thirteen entries are sent in
            // one executeBatch call, in the order they were added.
            s.addBatch(sql5_1);
            s.addBatch(sql5_2);
            s.addBatch(sql5_3);
            s.addBatch(sql5_4);
            s.executeBatch();
            // The file at baseDir/package/soft is deleted only when the batch completes without an
            // SQLException.
            String soft=AppConfig.baseDir + File.separator + "package" + File.separator + "soft";
            new File(soft).delete();
        } catch (SQLException e) {
            // A failed batch is only printed; execution still continues to seeding and indexing
            // below.
            e.printStackTrace();

        } finally {
            try {
                if (s != null) {
                    s.close();
                }

                if (con != null) {
                    con.close();
                }
            } catch (SQLException ex) {
            }
        }
         
        //插入演示数据
        seedSampleData();
       
        //构建索引
        try {
			// Indexing starts after seedSampleData returns, so the sample rows already exist in
			// the database. Any IOException, SQLException or InterruptedException from it is
			// discarded.
			LuceneWork.getIntance().createIndex();
		} catch (IOException | SQLException | InterruptedException e) {
		}
    }
    
    /**
     * 向数据库添加演示数据
     */
    private static void seedSampleData(){
    	 //一号书架
    	 Dir  dir1=new Dir();
         // Every sample Dir gets the current time for both timestamps, grade 1 and an empty
         // remark. Only the name, the VTYPE and the attached DirExt pairs differ between them.
         dir1.setCreatetime(new Timestamp(System.currentTimeMillis()));
         dir1.setLastuse(new Timestamp(System.currentTimeMillis()));
         dir1.setGrade(1);
         dir1.setName("美女20岁系列图");
         dir1.setRemark(""); 
         dir1.setVtype(0);
         // The four ext lists hold three, four, two and two key/value pairs, for VTYPE 0 to 3 in
         // that order.
         ArrayList<DirExt> objs1=new ArrayList<DirExt>();
        	 DirExt  dirx1=new DirExt();
             dirx1.setKeyname("身体局部");
             dirx1.setValueshow("美胸");
             objs1.add(dirx1);
        	 DirExt  dirx2=new DirExt();
             dirx2.setKeyname("行为艺术");
             dirx2.setValueshow("性感舞姿");
             objs1.add(dirx2);
        	 DirExt  dirx3=new DirExt();
             dirx3.setKeyname("系列美女");
             dirx3.setValueshow("腿模");
             objs1.add(dirx3);

    	 //二号书架
    	 
    	 Dir  dir2=new Dir();
         dir2.setCreatetime(new Timestamp(System.currentTimeMillis()));
         dir2.setLastuse(new Timestamp(System.currentTimeMillis()));
         dir2.setGrade(1);
         dir2.setName("大战淑女系列视频");
         dir2.setRemark(""); 
         dir2.setVtype(1);
         ArrayList<DirExt> objs2=new ArrayList<DirExt>();
        	 DirExt  dir2x1=new DirExt();
             dir2x1.setKeyname("女演员身高");
             dir2x1.setValueshow("154-156");
             objs2.add(dir2x1);
        	 DirExt  dir2x2=new DirExt();
             dir2x2.setKeyname("女演员肤色");
             dir2x2.setValueshow("奶白");
             objs2.add(dir2x2);
        	 DirExt  dir2x3=new DirExt();
             dir2x3.setKeyname("影片情节");
             dir2x3.setValueshow("偷情");
             objs2.add(dir2x3);
        	 DirExt  dir2x4=new DirExt();
             dir2x4.setKeyname("影片场所");
             dir2x4.setValueshow("澡堂");
             objs2.add(dir2x4);
             
        //三号书架
         Dir  dir3=new Dir();
         dir3.setCreatetime(new Timestamp(System.currentTimeMillis()));
         dir3.setLastuse(new Timestamp(System.currentTimeMillis()));
         dir3.setGrade(1);
         dir3.setName("中文全彩家教女友");
         dir3.setRemark(""); 
         dir3.setVtype(2);
         ArrayList<DirExt> objs3=new ArrayList<DirExt>();
        	 DirExt  dir3x1=new DirExt();
             dir3x1.setKeyname("剧情");
             dir3x1.setValueshow("可爱");
             objs3.add(dir3x1);
        	 DirExt  dir3x2=new DirExt();
             dir3x2.setKeyname("年份");
             dir3x2.setValueshow("2015年11月");
             objs3.add(dir3x2);
             
        //四号书架
         Dir  dir4=new Dir();
         dir4.setCreatetime(new Timestamp(System.currentTimeMillis()));
         dir4.setLastuse(new Timestamp(System.currentTimeMillis()));
         dir4.setGrade(1);
         dir4.setName("秋月小町专辑");
         dir4.setRemark(""); 
         dir4.setVtype(3);
         ArrayList<DirExt> objs4=new ArrayList<DirExt>();
        	 DirExt  dir4x1=new DirExt();
             dir4x1.setKeyname("生 日");
             dir4x1.setValueshow("1993-03-23");
             objs4.add(dir4x1);
        	 DirExt  dir4x2=new DirExt();
             dir4x2.setKeyname("职 业");
             dir4x2.setValueshow("艾薇女优");
             objs4.add(dir4x2);
         
             
        try {
			// All four inserts share one try block, so an SQLException from any insert skips the
			// inserts after it.
			DirDao.getInstance().insert(dir1, objs1);
			DirDao.getInstance().insert(dir2, objs2);
			DirDao.getInstance().insert(dir3, objs3);
			DirDao.getInstance().insert(dir4, objs4);
		} catch (SQLException e) {
			e.printStackTrace();
		} 
         
    }
    

    /**
     * This method tells us if a table exists in our database.
     * @param tableName name of the table.
     */
      public static boolean tableExists(String tableName) {
        boolean exists = false;
        ResultSet rs = null;
        // Goes through getConnection, so when null comes back, shutdown of the application has
        // already begun.
        Connection conn =  getConnection();
        if(conn == null){
        	return true;
        }
        try {           
                // The name is passed as the table-name pattern with null catalog, schema and
                // types, so a table of that name in any schema counts. H2 stores unquoted names in
                // upper case, which is why the caller passes "SFILE" in upper case.
                rs = conn.getMetaData().getTables(null, null, tableName, null);
                if (rs.next()) {
                    exists = true;
                } 
                rs.close();
        } catch (SQLException ex) {
            // A metadata failure shuts the application down and, as with no connection, counts as
            // "exists" so that the caller does not rebuild (and so wipe) the database.
            exists = true;
            MobileServer.getInstance().stop();
            MainController.shutdownExecutor();
            Platform.exit();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
            }
        }

        return exists;
    }
    
    
    public static int executeUpdate(String sql,Object[] params) throws SQLException{
    	Connection con = null;
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
   	 	int result=0;
    	try {
        	con=DatabaseUtil.getConnection(); 
  		 	pstmt = con.prepareStatement(sql);
  		 	// Values bind in array order to placeholders 1, 2, 3 and so on; a null array runs the
  		 	// SQL with no bindings.
  		 	if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                       pstmt.setObject(i + 1, params[i]);
                   }
            }
  		 	// Returns the driver's affected-row count, for example 2 when an UPDATE matches two
  		 	// rows.
  		 	result=pstmt.executeUpdate();
  	 	} finally{
  		 	closeAll(pstmt, rs, con); 
  	 	}
    	return result;
    }
    
    public static int executeBatchUpdate(String sql,ArrayList<Object[]> params) throws SQLException{
    	Connection con = null;
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
   	 	int result=0;
    	try {
        	con=DatabaseUtil.getConnection(); 
  		 	pstmt = con.prepareStatement(sql);
  		 	
  		 	// Each Object[] fills the placeholders for one batch entry before addBatch queues it.
  		 	for (Object[] objects : params) {
  		 	    for (int i = 0; i < objects.length; i++) {
                    pstmt.setObject(i + 1, objects[i]);
                }
  		 	  pstmt.addBatch();
              }
  		 	
  		 	// The per-entry counts are summed, so three entries that each update one row give 3.
  		 	for (int count : pstmt.executeBatch()) {
  		 	    result+=count;
  		 	}
  	 	} finally{
  		 	closeAll(pstmt, rs, con); 
  	 	}
    	return result;
    }
    
    public static int insertAndGetKey(String sql,Object[] params) throws SQLException{
    	Connection con = null;
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
   	 	int result=0;
    	try {
    		con=DatabaseUtil.getConnection(); 
    		// RETURN_GENERATED_KEYS makes the auto-increment ID of the inserted row readable
    		// through getGeneratedKeys below.
    		pstmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    		if (params != null) {
    			for (int i = 0; i < params.length; i++) {
    				pstmt.setObject(i + 1, params[i]);
    			}
    		}
    		result=pstmt.executeUpdate();
    		 ResultSet generatedKeys = pstmt.getGeneratedKeys();  
    		  // When a generated key exists, its integer value replaces the update count;
    		  // otherwise the row count is returned. For an insert that produced ID 7, the result
    		  // is therefore 7, not 1.
    		  if (generatedKeys.next()) {  
    		       result =generatedKeys.getInt(1);  
    		      }  
    	} finally{
    		closeAll(pstmt, rs, con); 
    	}
    	return result;
    }
    


    public static int queryInt(String sql,Object[] params) throws SQLException{
    	int result=0;
    	Connection con = null;
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
  	 	try {   		 	
  	 		   con=DatabaseUtil.getConnection(); 
  		 	   pstmt = con.prepareStatement(sql);
  		 	   if (params != null) {
                   for (int i = 0; i < params.length; i++) {
                      pstmt.setObject(i + 1, params[i]);
                  }
               }  		 	   
  		 	   rs = pstmt.executeQuery();  
  		 	   // Only column 1 of the first row is read. No rows gives 0, and getInt also reads
  		 	   // SQL NULL as 0, so a caller cannot tell either case from a real zero.
  		 	   if(rs.next()){
			 		result=rs.getInt(1);
		 	    }	 	    
  	 	   }finally{
  		 	   closeAll(pstmt, rs, con); 
  	 	   }
  	 	return result ;
    }

   public static int[] executeBatchInTransaction(String sql,
		              ArrayList<Object[]> list) throws SQLException{
	   Connection con = null;
	   PreparedStatement pstmt = null;
	   ResultSet rs = null;
	   int[] result=new int[list.size()];
	   try {
		   con=DatabaseUtil.getConnection();
			// With auto-commit off, all entries of the batch become visible together at commit.
			// Commit is reached only when executeBatch returns without throwing.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement(sql);
			for (Object[] objects : list) {
			   for (int i = 0; i < objects.length; i++) {
				pstmt.setObject(i + 1, objects[i]);
			   }
			   pstmt.addBatch();
		    }
		    // The array returned by executeBatch replaces the presized one and holds one count per
		    // Object[], in list order.
		    result=pstmt.executeBatch();
		    con.commit();
		
	} finally{
  		 closeAll(pstmt, rs, con); 
	}
 return result;
    	
}
    
    
    public static Object executeQuery(String sql,Object[] params,RowMapper rowMapper) throws SQLException{
    	Connection con = null;
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
   	 	     
    	try {
        	con=DatabaseUtil.getConnection();
        	// Unlike executeUpdate, executeBatchUpdate, insertAndGetKey, queryInt and
        	// executeBatchInTransaction, this helper returns null when no connection was obtained.
        	// Callers must therefore handle null as well as whatever the mapper returns.
        	if(con == null){
        		return null;
        	}
  		 	pstmt = con.prepareStatement(sql);
  		 	if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                       pstmt.setObject(i + 1, params[i]);
                   }
            }
  		 	rs = pstmt.executeQuery();
  		 	// The mapper runs while the ResultSet is still open, and closeAll closes it right
  		 	// afterwards. The mapper must copy out everything it needs and must not return the
  		 	// ResultSet itself.
  		 	return rowMapper.mapRow(rs);   //用户决定 数据值的返回类型
  	 	} finally{
  		 	 closeAll(pstmt, rs, con); 
  	 	}
    }
    
    
/**
     * 关闭所有的资源
     */
    public static void closeAll(Statement stmt, ResultSet rs, Connection conn) {
        // Closes in dependency order: result set, then statement, then connection. Each close has
        // its own try, so a failure on one still lets the later ones close.
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                rs = null;
            }
        }

        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }

        // For a connection from the H2 pool, close hands the connection back to the pool instead
        // of ending the session.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void main(String[] args) throws SQLException {
		// Loading DatabaseUtil runs the static block first, so on a database with no SFILE table,
		// initDatabase runs there and then again here.
		initDatabase();
	}
    
}
