/*
 * Creates a fresh instance of each listed InitTask class by reflection on every call. A class that
 * cannot be loaded, instantiated or cast makes the whole call throw.
 */
package kd.bos.db.dbsystem;

import java.util.ArrayList;
import java.util.List;

public class InitTaskManager {
	private static String[] taskClasses = new String[] {
			"kd.bos.orm.datasync.inittask.DataSyncInitTask",
	};
	
	public static List<InitTask> getTasks() throws Exception {
		List<InitTask> ret = new ArrayList<InitTask>(taskClasses.length);
		for (String taskClass : taskClasses) {
			Class<?> taskClazz = Class.forName(taskClass);
			InitTask  task = (InitTask)taskClazz.newInstance();
			ret.add(task);
		}
		return ret;
	}
}
