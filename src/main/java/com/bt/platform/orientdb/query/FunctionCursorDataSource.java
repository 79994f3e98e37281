package com.bt.platform.orientdb.query;

import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.Iterator;

public abstract class FunctionCursorDataSource extends CursorDataSource {
    
    /**
     * Source of records.
     */
    protected Iterator<OIdentifiable> dataSource;
    /**
     * Method parameters.
     */
    protected Object[] params;
    
    /** Set parameters and populates preset parameters.
     * @param dataSource
     * @param params 
     */
    public final void setParameters(Iterator<OIdentifiable> dataSource, Object[] params) {
        this.dataSource = dataSource;
        this.params = params;
        populateParams(params);
    }
    
    /** OverRide this method to populate parameters before execution stage.
     * @param params the parameter passed to the query.
     */
    protected void populateParams(Object[] params) {
    }
}
