/*
 * Gathers, per instance id, the temp tables found for that instance, and keeps only the ids
 * confirmed as crashed. It then drops every gathered table and deletes each instance's row from
 * the registry table through DBInstanceTable. The state is the one map, filled by
 * putInstancesObjects and pruned by removeOnlineInstance. hasCrashNode reports whether anything is
 * left for clear to act on, so it is meaningful only after the pruning step.
 */
package kd.bos.db.temptable.pk.registry.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.dc.api.model.Account;
import kd.bos.db.pktemptable.utils.DiscardUtil;

/**
 * <pre>
 *     DB方式下， 注册中心节点宕机，删除该节点的所有TEMP_XXX临时表，并从注册中心表中移除该节点
 * </pre>
 */
public class DBInstanceClear
{
    private Account account;

    /**
     * Key is an instance id and value the tables attributed to it; every entry is a candidate for
     * dropping until removeOnlineInstance prunes it.
     */
    private Map<String, List<PKTempTablePooledObject>> instanceMapTableObjects
        = new HashMap<>();

    public DBInstanceClear(Account account)
    {
        this.account = account;
    }

    public void putInstancesObjects(String instanceId, List<PKTempTablePooledObject> objects)
    {
        if (objects == null)
        {
            objects = Collections.emptyList();
        }
        if (!instanceMapTableObjects.containsKey(instanceId))
        {
            // Copies into a fresh ArrayList so a later addAll for the same id works even when the
            // first list was immutable, such as the emptyList above. Duplicates are appended, not
            // merged.
            instanceMapTableObjects.put(instanceId, new ArrayList<>(objects));
        }
        else
        {
            instanceMapTableObjects.get(instanceId)
                .addAll(objects);
        }
    }

    public void clear()
    {
        if (instanceMapTableObjects.isEmpty())
        {
            return;
        }
        // Each drop runs under the context recorded on its pooled object, and a failed drop is
        // skipped so the remaining tables still get processed. The registry row is removed whether
        // or not the drops succeeded. The map itself is not emptied, so a second call repeats the
        // work.
        instanceMapTableObjects
            .forEach((instanceId, pkTempTableObjects) -> {
                for (PKTempTablePooledObject obj : pkTempTableObjects)
                {
                    try ( //租户信息获取应该保持和原注册租户一致
                        AutoCloseable ac = obj.getRequestContextInfo().setupThreadRequestContext())
                    {
                        PKTempTableUtil.dropPKTable(obj.getTable(), obj.getRoute());
                    }
                    catch (Exception ignored)
                    {
                        //抛出异常的话 可能会导致整段遍历无法执行完，所以不往下抛
                        DiscardUtil.discard();
                    }
                }
                //删除当前的instance
                DBInstanceTable.removeInstance(account, instanceId);
            });
    }

    public Map<String, List<PKTempTablePooledObject>> getInstanceMapTableObjects()
    {
        return instanceMapTableObjects;
    }

    public void removeOnlineInstance(Set<String> crashInstanceIds)
    {
        // Ids are collected first and removed afterwards, because removing from the map while
        // iterating its entrySet would throw ConcurrentModificationException. Crash ids that have
        // no map entry are simply ignored.
        Set<String> onlineInstanceIds = new HashSet<>(crashInstanceIds.size());
        for (Map.Entry<String, List<PKTempTablePooledObject>> entry : instanceMapTableObjects.entrySet())
        {
            if (!crashInstanceIds.contains(entry.getKey()))
            {
                onlineInstanceIds.add(entry.getKey());
            }
        }
        for (String onlineInstanceId : onlineInstanceIds)
        {
            instanceMapTableObjects.remove(onlineInstanceId);
        }
    }

    public boolean hasCrashNode()
    {
        // True while at least one entry survives the pruning.
        return !instanceMapTableObjects.isEmpty();
    }
}
