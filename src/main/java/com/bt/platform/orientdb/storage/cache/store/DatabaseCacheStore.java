package com.bt.platform.orientdb.storage.cache.store;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.record.Record;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.version.OSimpleVersion;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.cache.Cache;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;

import org.apache.ignite.cache.store.CacheStore;
import org.apache.ignite.cache.store.CacheStoreSession;
import org.apache.ignite.lang.IgniteBiInClosure;
import org.apache.ignite.resources.CacheStoreSessionResource;

/**
 * Cache store based on a JDBC database.
 */
public class DatabaseCacheStore implements CacheStore<Long, Record>, Serializable {
	
	private static Logger logger = Logger.getLogger(DatabaseCacheStore.class);
	
	// System properties naming the database: JDBC URL, user and password
	public static final String URL_PROPERTY = "dg.cacheStore.url";
	public static final String USER_PROPERTY = "dg.cacheStore.user";
	public static final String PASSWORD_PROPERTY = "dg.cacheStore.password";
	
	protected String tableName;
	/**
	 * Transient fields are not serialized, so after deserialization classSchema and storage are
	 * null; tableName and the SQL strings survive.
	 */
	protected transient OClass classSchema;
	protected transient DataGridStorage storage;
	
	private String insertSql;
	private String updateSql;
	private String deleteSql;
	private String selectSql;
	private String seqSelectSql;
	
	@CacheStoreSessionResource
	private transient CacheStoreSession session;
	
	/**
	 * Initialize the cache store
	 * @param storage
	 * @param className 
	 * @param classSchema
	 */
	public void init(DataGridStorage storage, String className, OClass classSchema) {
		this.storage = storage;
		this.tableName = className;
		this.classSchema = classSchema;
		// The statements are built once from tableName. init must run before any load, write or
		// delete, or they use null SQL.
		insertSql = getInsertSql();
		updateSql = getUpdateSql();
		deleteSql = getDeleteSql();
		selectSql = getSelectSql();
		seqSelectSql = getSequenceSelectSql();
		//check if table exist or create a new one
		createStoreSchema();
	}

	/** {@inheritDoc} */
    @Override public Record load(Long key) throws CacheLoaderException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = getConnection();

            ps = conn.prepareStatement(selectSql);

            ps.setLong(1, key);

            rs = ps.executeQuery();

            if (rs.next()) {
            	// Columns: ENTITYID, VERSION, COLUMN, VALUE
            	int version = rs.getInt(2);
                Blob valueBlob = rs.getBlob(4);
                Record val = null;
                if(valueBlob != null){
                	// JDBC blob positions start at 1. A row whose VALUE is null yields null, the
                	// same as a missing row.
                	val = new Record(valueBlob.getBytes(1, (int) valueBlob.length()),new OSimpleVersion(version), (byte)0);
                }
                return val;
            }
            else
                return null;
        }
        catch (Exception e) {
            logger.error("Exception in cache store load:"+e.getMessage(), e);
            throw new CacheWriterException("Exception in cache store load:"+e.getMessage(), e);
        }
        finally {
            release(conn, ps, rs);
        }
    }
    
    /** {@inheritDoc} */
    @Override public Map<Long, Record> loadAll(Iterable<? extends Long> keys) throws CacheLoaderException {
    	return null;
    }
    
    /** {@inheritDoc} */
    @Override public void delete(Object key) throws CacheWriterException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(deleteSql);
            // A key that is not a Long fails the cast and is rethrown as a CacheWriterException.
            // Deleting an absent row affects 0 rows and is not an error.
            ps.setLong(1, (Long)key);
            ps.executeUpdate();
        }
        catch (Exception e) {
            logger.error("Exception in cache store delete:"+e.getMessage(), e);
            throw new CacheWriterException("Exception in cache store delete:"+e.getMessage(), e);
        }
        finally {
            release(conn, ps, null);
        }
    }
    
    /** {@inheritDoc} */
    @Override public void deleteAll(Collection<?> keys) throws CacheWriterException {
        // Outside a transaction each delete commits on its own connection, so a failure midway
        // keeps the earlier deletes.
        for (Object key : keys)
            delete(key);
    }

    /** {@inheritDoc} */
    @Override public void write(Cache.Entry<? extends Long, ? extends Record> cacheEntry) throws CacheWriterException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
        	Record val = cacheEntry.getValue();
            conn = getConnection();
            // isNew does not come through Ignite's serialization of the value: a record without a row is new
            if(!val.isNew()){
	        	// The update is tried first. When it matches no row, the record is inserted
	        	// instead.
	        	ps = conn.prepareStatement(updateSql);
	        	Blob b = createBlob(conn);
	            b.setBytes(1, val.getRecordContent());
	        	// Parameter order follows updateSql: VERSION, VALUE, then ENTITYID.
	        	ps.setInt(1, val.getVersion());
	        	ps.setBlob(2, b);
	        	ps.setLong(3, cacheEntry.getKey());
	        	if(ps.executeUpdate() > 0)
	        		return;
	        	// Closed here because the variable is reused for the insert, and finally only
	        	// closes the last statement.
	        	ps.close();
	        }
            // The insert has no column list, so parameters must follow the table's column order:
            // ENTITYID, VERSION, COLUMN, VALUE.
            ps = conn.prepareStatement(insertSql);
            ps.setLong(1, cacheEntry.getKey());
            ps.setInt(2, val.getVersion());
            ps.setInt(3, -1);//TODO user defined column with format EntityId.ClassName, which needs to be provided by store
            Blob b = createBlob(conn);
            b.setBytes(1, val.getRecordContent());
            ps.setBlob(4, b);
            ps.executeUpdate();
        }
        catch (Exception e) {
            logger.error("Exception in cache store write:"+e.getMessage(), e);
            throw new CacheWriterException("Exception in cache store write:"+e.getMessage(), e);
        }
        finally {
            release(conn, ps, null);
        }
    }
    
    /**
     * Get a new sequence from the cache store database
     * @return
     */
    public long getNewSequence(){
    	Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
    	try {
    		conn = getConnection();
            // Each call consumes one sequence value, whether or not the caller uses it.
            ps = conn.prepareStatement(seqSelectSql);
            rs = ps.executeQuery();
            if (rs.next())
                return rs.getLong(1);
            else{
            	throw new RuntimeException("Unable to get sequence for "+tableName);
            }
        }
        catch (SQLException e) {
        	logger.error("Unable to get sequence for "+tableName, e);
        	throw new RuntimeException("Unable to get sequence for "+tableName);
        }
        finally {
            release(conn, ps, rs);
        }
    }
    
    /** {@inheritDoc} */
    @Override public void writeAll(Collection<Cache.Entry<? extends Long, ? extends Record>> entries) throws CacheWriterException {
        for (Cache.Entry<? extends Long, ? extends Record> entry : entries)
            write(entry);
    }

    /** {@inheritDoc} */
    @Override public void loadCache(IgniteBiInClosure<Long, Record> clo,
        Object... args) throws CacheLoaderException {
        
    }

    /** {@inheritDoc} */
    @Override public void sessionEnd(boolean commit) throws CacheWriterException {
        // Close the session connection when done.
        try (Connection conn = session.attachment()) {
            // Commit while running within transaction.
            if (conn != null && session.isWithinTransaction()) {
                if (commit)
                    conn.commit();
                else
                    conn.rollback();
            }
        }
        catch (SQLException e) {
            throw new CacheWriterException("Failed to end store session.", e);
        }
    }

    /**
     * Create a JDBC connection.
     *
     * @return Connection.
     * @throws SQLException In case of error.
     */
    private Connection getConnection() throws SQLException {
        // Inside a transaction one non-autocommit connection is shared by the whole session, so
        // its writes commit or roll back together in sessionEnd.
        if (session.isWithinTransaction()) {
            Connection conn = session.attachment();

            if (conn == null) {
                conn = openConnection(false);

                // Store connection in the session, so it can be accessed
                // for other operations within the same transaction.
                session.attach(conn);
            }

            return conn;
        }
        // Transaction can be null in case of simple cache operation and not within a transaction.
        else
            return openConnection(true);
    }
    
    private Connection openConnection(boolean autocommit) throws SQLException {
        // The properties are read on every call. A missing property passes null to DriverManager.
        Connection conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY),
            System.getProperty(USER_PROPERTY), System.getProperty(PASSWORD_PROPERTY));
        conn.setAutoCommit(autocommit);
        return conn;
    }
    
    /**
     * Create store table and sequence
     */
    public void createStoreSchema(){
    	Connection conn = null;
    	Statement stmt = null;
    	try {
			// A fresh autocommit connection is used because init can run outside any store
			// session.
			conn = openConnection(true);
			// The sequence is created only together with a missing table. An existing table skips
			// both statements.
			if(!isTablePresent(conn)){
				logger.info("Table "+tableName+" not found, creating...");
				String [] ddls = getTableCreateDDL();
				stmt = conn.createStatement();
				for(int i=0;i<ddls.length;i++){
					stmt.execute(ddls[i]);
				}
				if(logger.isDebugEnabled()){
					logger.debug("Created table:"+tableName);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to create table:"+tableName,e);
			throw new RuntimeException("Failed to create table:"+tableName, e);
		} finally{
			release(conn, null, null);
		}
    }
    
    /**
     * Check if table exist
     * @param conn
     * @return
     */
    private boolean isTablePresent(Connection conn){
    	ResultSet rs = null;
    	try{
	    	DatabaseMetaData metaData = conn.getMetaData();  
	        // the table made by an unquoted create: in the connection's schema, its name as the database stores it
	        rs = metaData.getTables(null, conn.getSchema(), metaData.storesUpperCaseIdentifiers() ? tableName.toUpperCase() : tableName, null);
	        return rs != null && rs.next();
    	} catch (Exception e){
    		throw new RuntimeException("Failed to look up table:"+tableName, e);
    	} finally{
    		if(rs != null){
    			// A failure to close is ignored, so the lookup result is still returned.
    			try{rs.close();}catch(Exception e){}
    		}
    	}
    }
    
    /**
     * Get create table ddls, subclasses should override it 
     * TODO should be read from properties file
     * @return
     */
    protected String[] getTableCreateDDL(){
    	ArrayList<String> stmts = new ArrayList<>();
    	StringBuilder sb = new StringBuilder("CREATE TABLE ").append(tableName).append("(");
    	// NUMBER(10) holds at most 10 digits, so ENTITYID tops out at 9,999,999,999, below the
    	// range of a Java long.
    	sb.append("ENTITYID NUMBER(10),");
    	sb.append("VERSION NUMBER,");
    	// COLUMN is a reserved word, so it is quoted; the quoted name keeps exactly this case.
    	sb.append("\"COLUMN\" NUMBER,");
    	sb.append("VALUE BLOB,");
    	// With table ORDERS the constraint is named PK_ORDERS. The key keeps at most one row per
    	// ENTITYID.
    	sb.append(" CONSTRAINT PK_").append(tableName).append(" PRIMARY KEY (ENTITYID)");
    	sb.append(")");
    	
    	stmts.add(sb.toString());
    	sb = new StringBuilder();
    	// Starts at 1, so the first getNewSequence call returns 1.
    	sb.append("CREATE SEQUENCE SEQ_").append(tableName).append(" INCREMENT BY 1 START WITH 1 NOMAXVALUE");
    	stmts.add(sb.toString());
    	return stmts.toArray(new String[0]);
    }
    
    protected String getInsertSql(){
    	return "insert into "+tableName+" values(?,?,?,?)";
    }
    
    protected String getUpdateSql(){
    	return "update "+tableName+ " set VERSION=?,VALUE=? where ENTITYID=?";
    }
    
    protected String getDeleteSql(){
    	return "delete from "+tableName+" where ENTITYID=?";
    }
    
    protected String getSelectSql(){
    	// select * is read by position in load, so the column order in the DDL matters.
    	return "select * from "+tableName+" where ENTITYID=?";
    }
    
    protected String getSequenceSelectSql(){
    	return "SELECT SEQ_"+tableName+".NEXTVAL FROM DUAL";
    }

    /**
     * Create a new blob, in case it needs some custom implementation
     * @param conn
     * @return
     */
    protected Blob createBlob(Connection conn) throws SQLException {
    	return conn.createBlob();
    }

    /**
     * Release JDBC resources.
     *
     * @param conn JDBC connection.
     * @param stmt JDBC statement.
     * @param rs JDBC result set.
     */
    private void release(Connection conn, Statement stmt, ResultSet rs) {
        // Each close failure is ignored so the later resources are still closed.
        if (rs != null) {
            try {
                rs.close();
            }
            catch (Exception ignored) {
            }
        }

        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception ignored) {
            }
        }

        // Close connection right away (if outside of transaction).
        // Otherwise it will be closed when tx completes.
        if (conn != null && (session == null || !session.isWithinTransaction())) {
            try {
                conn.close();
            }
            catch (Exception ignored) {
            }
        }
    }
    
}
