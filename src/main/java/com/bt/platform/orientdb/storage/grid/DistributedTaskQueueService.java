/*
 * An Ignite service whose init, execute and cancel methods all return at once without doing any
 * work. Deploying it in the grid therefore starts nothing and holds no state beyond its logger.
 */
package com.bt.platform.orientdb.storage.grid;

import com.bt.platform.utils.logger.Logger;

import org.apache.ignite.services.Service;
import org.apache.ignite.services.ServiceContext;

/**
 * Service that manages the Queues in the grid.
 */
public final class DistributedTaskQueueService implements Service {

	private Logger logger = Logger.getLogger(DistributedTaskQueueService.class);

	public DistributedTaskQueueService() {

	}
	/* (non-Javadoc)
	 * @see org.apache.ignite.services.Service#cancel(org.apache.ignite.services.ServiceContext)
	 */
	@Override
	public void cancel(ServiceContext ctx) {

	}

	/* (non-Javadoc)
	 * @see org.apache.ignite.services.Service#execute(org.apache.ignite.services.ServiceContext)
	 */
	@Override
	public void execute(ServiceContext ctx) throws Exception {

	}

	/* (non-Javadoc)
	 * @see org.apache.ignite.services.Service#init(org.apache.ignite.services.ServiceContext)
	 */
	@Override
	public void init(ServiceContext ctx) throws Exception {

	}

}
