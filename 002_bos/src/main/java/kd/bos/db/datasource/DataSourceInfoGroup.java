/*
 * Groups the data sources under one key: at most one writer (rw) and a list of read sources,
 * chosen by SmoothWeightedBalancing weighted by each member's load factor. The constructor and add
 * both insert through doAdd and then rebuild the balancer and the immutable read-only config list.
 * serve sends reads to a balanced read source and writes to the writer, and throws if a write
 * request finds no writer. The two find methods locate an existing member for reuse without
 * touching its count. changePWD pushes a new password into matching members, and close closes each
 * distinct member once.
 */
package kd.bos.db.datasource;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bundle.Resources;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.ksql.CONSTANT;

class DataSourceInfoGroup implements AutoCloseable {
	
	/**
	 * Used only in error messages.
	 */
	private String key;
	private SmoothWeightedBalancing balancing;
	private DataSourceInfo rw;
	/**
	 * Members with load factor > 0, in insertion order, possibly including rw. Index positions
	 * match the balancer weights.
	 */
	private List<DataSourceInfo> rList = new ArrayList<>();
	private List<DBConfig> readOnlyDBConfigs;
	
	DataSourceInfoGroup(String key, DataSourceInfo...dss) {
		this.key = key;
		for(DataSourceInfo ds: dss) {
		    doAdd(ds);
		}
		
		initBalancing();
	}
	
	/**
	 * Rebuilds from scratch on every call. If no reader qualified, rw becomes the sole reader and
	 * stays in rList for later calls. Example: rw with load factor 0 alone gives weights [1];
	 * after a reader with factor 3 joins, the weights are [0, 3].
	 */
	private void initBalancing() {
		readOnlyDBConfigs = new ArrayList<>();
		if(rList.size()==0 && rw!=null) {
			rList.add(rw);
		}
		
		int i=0;
		int []weights = new int[rList.size()];
		for(DataSourceInfo ds: rList) {
			weights[i++] = ds.getDBConfig().getLoadFactor();
			if(ds.getDBConfig().isReadOnly()) {
				readOnlyDBConfigs.add(ds.getDBConfig());
			}
		}
		if(weights.length==1 && rList.get(0)==rw && weights[0]<=0) {//只有写库
			weights[0] = 1;
		}
		balancing = new SmoothWeightedBalancing(weights);
		// Immutable copy, so callers of getReadOnlyDBConfigs cannot change the group's list.
		readOnlyDBConfigs = ImmutableList.copyOf(readOnlyDBConfigs);
	}
	
	private void doAdd(DataSourceInfo ds) {
        // Any non-read-only config is treated as a writer.
        if(!ds.getDBConfig().isReadOnly()) {//写
            if(rw!=null) {
                // With CONNECTION_SHARD, re-adding the same rw instance is a no-op, and another
                // writer is kept as a read source only. Without it a second writer ends in an
                // exception.
                if(CONSTANT.CONNECTION_SHARD) {
                    if(ds==rw) {
                        return;
                    }
                    // The extra writer joins reads only with a positive load factor and is
                    // otherwise dropped.
                    if(ds.getDBConfig().getLoadFactor()>0) {
                        rList.add(ds);
                    }
                    return;
                }

                String msg = key+Resources.get("bos-dbengine", "DataSourceInfoGroup_0", "不允许有两个或以上的写库: 新加入=%1$s#%2$s#%3$s#%4$s, 已存在=%5$s#%6$s#%7$s#%8$s",
                    ds.getRouteKey(), ds.getDBConfig().getId(), ds.getDBConfig().getSharingId(), ds,
                    rw.getRouteKey(), rw.getDBConfig().getId(), rw.getDBConfig().getSharingId(), rw);
                throw new RuntimeException(msg);
            }
            else {
                this.rw = ds;
                // The writer also takes part in reads only if its load factor is positive.
                if(ds.getDBConfig().getLoadFactor()>0) {
                    rList.add(ds);
                }
            }
        }
        else {//读
            if(ds.getDBConfig().getLoadFactor()>0) {
                rList.add(ds);
            }
        }
	}
	
	void add(DataSourceInfo ds) {
	    doAdd(ds);
        // Rebuilding after each add keeps the weights aligned with rList.
        initBalancing();
	}
	
	DataSourceInfo serve(boolean readOnly) {
		// rList is empty here only when there is no writer and no positive-factor reader, so reads
		// then fall through to the writer check.
		if(readOnly && !rList.isEmpty()) {
			// The balancer's index points into rList, which works because the weights were built
			// from rList in the same order.
			return rList.get(balancing.getNextIndex());
		}
		// 未配置写库时抛出异常
		if (rw == null) {
			String msg = Resources.get("bos-dbengine", "DataSourceInfoGroup_2", "数据中心未配置写库: ") + this.key;
			throw new RuntimeException(msg);
		}
		return rw;
	}
	
	List<DBConfig> getReadOnlyDBConfigs() {
		return readOnlyDBConfigs;
	}
	
	boolean hasWriteDataSource() {
		return rw != null;
	}
	
	//寻找可共享的数据源(不改变计数器)
	DataSourceInfo findForSharing(DBConfig conf) {
		if(!conf.isReadOnly()) {//写指定
		    if(rw!=null && rw.askForSharing(conf)) {
		        return rw;//先老后新
            }
		}
		else {
			for(DataSourceInfo ds: rList) {
				if(ds.askForSharing(conf)) {
				    return ds;//先老后新
                }
			}
		}
		return null;
	}
	
	/**
	 * Same lookup order as findForSharing, but matches with DBConfig.canSharingDB instead of
	 * canSharing.
	 */
	DataSourceInfo findSharedDataSource(DBConfig config) {
        if(!config.isReadOnly()) {//写指定
            if(rw!=null && rw.getDBConfig().canSharingDB(config)) {
                return rw;//先老后新
            }
        }
        else {
            for(DataSourceInfo ds: rList) {
            	DBConfig dbConfig = ds.getDBConfig();
                if(dbConfig.canSharingDB(config)) {
                    return ds;//先老后新
                }
            }
        }
        return null;
    }

	@Override
	public void close() throws Exception {
		if(rw != null) {
			rw.close();
		}
		for(DataSourceInfo r: rList) {
			if(r != rw) {
				r.close();
			}
		}
	}
	
	Set<XDataSource> getXDataSourceSet() {
		// The set drops duplicates when rw is also in rList.
		Set<XDataSource> set = new HashSet<>();
		if(rw!=null) {
			set.add(rw.getXDataSource());
		}
		if(rList.size()>0) {
			for(DataSourceInfo dsi: rList) {
				set.add(dsi.getXDataSource());
			}
		}
		return set;
	}
	
	DataSourceInfo getRw() {
		return rw;
	}
	List<DataSourceInfo> getReadList(){
		return Collections.unmodifiableList(rList);
	}
	
	void changePWD(DBConfig config) {
        boolean readOnly = config.isReadOnly();
        String pwd = config.getPassword();
        // A set so that rw is updated once even when it is also a reader.
        Set<DataSourceInfo> set = new HashSet<>(rList.size()+1);
        if(rw != null) {
            set.add(rw);
        }
        set.addAll(rList);
        for(DataSourceInfo ds: set) {
        	DBConfig dbConfig = ds.getDBConfig();
            // Only members with the same read-only flag as config and a sharable config are
            // touched, and only if the password differs. Both the live pool and its DBConfig get
            // the new one.
            if((readOnly && dbConfig.isReadOnly()) || (!readOnly && !dbConfig.isReadOnly())) {
                if(dbConfig.canSharing(config) && !dbConfig.getPassword().equals(pwd)) {
                    ds.getXDataSource().setPassword(pwd);
                    dbConfig.setPassword(pwd);
                    
                    DataSourceChangedLogger.log("change pwd: "+dbConfig.getSharingId());
                }
            }
        }
	}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("balancing("+balancing+")");
        sb.append(", rw("+rw+")");
        // rw as the sole reader is printed as "r=rw" instead of being listed twice.
        if(rList.size()==1 && rList.get(0)==rw) {
            sb.append(", r=rw");
        }
        else {
            sb.append(", r=([");

            int n = rList.size();
            for(int i=0; i<n; i++) {
                if(i>0) {
                    sb.append(", ");
                }
                DataSourceInfo dsi = rList.get(i);
                sb.append(dsi==rw ? "rw" : dsi);
            }
            sb.append("])");
        }
        return sb.toString();
    }
}
