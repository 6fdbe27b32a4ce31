/*
 * Read-only pair of a registered instance id and its last heartbeat time, which is null when the
 * row holds none; built by DBInstanceTable.getDBRegistryInstances.
 */
package kd.bos.db.temptable.pk.registry.db;

import java.time.LocalDateTime;

public class DBRegistryInstanceHeartbeat
{
    private String instanceId;

    private LocalDateTime lastHeartbeatTime;

    public DBRegistryInstanceHeartbeat(String instanceId, LocalDateTime lastHeartbeatTime)
    {
        this.instanceId = instanceId;
        this.lastHeartbeatTime = lastHeartbeatTime;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public LocalDateTime getLastHeartbeatTime()
    {
        return lastHeartbeatTime;
    }
}
