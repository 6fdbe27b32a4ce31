/*
 * Keeps a separate ArchiveConfigProvider for each tenant-account key and forwards every
 * IArchiveConfigProvider call to the one for the caller's current key. The key is resolved again
 * on each call, so archive and index settings stored under one tenant and account are never seen
 * by another. Providers are created lazily on first use and stay in the map.
 */
package kd.bos.db.archive;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.db.sharding.TentantAccountAble;

public class TentantAccountArchiveConfigProvider
implements IArchiveConfigProvider, TentantAccountAble
{
/**
 * Maps tenant-account key to that key's provider; the concurrent map lets request threads of
 * different tenants look up and create providers at the same time.
 */
private Map<String, ArchiveConfigProvider> map = new ConcurrentHashMap();

public ArchiveConfigProvider getConfigProvider()
{
  return (ArchiveConfigProvider)this.map.computeIfAbsent(getTentantAccountKey(), (key) -> {
    return new ArchiveConfigProvider();
  });
}

@Override
public ArchiveConfig getConfig(String logicTable)
{
  return getConfigProvider().getConfig(logicTable);
}

@Override
public List<ArchiveConfig> getConfigs(String logicTable)
{
  return getConfigProvider().getConfigs(logicTable);
}

@Override
public void addConfig(ArchiveConfig ac)
{
  getConfigProvider().addConfig(ac);
}

@Override
public void addConfigs(ArchiveConfig... acs)
{
  getConfigProvider().addConfigs(acs);
}

@Override
public ArchiveConfig removeConfig(String logicTable)
{
  return getConfigProvider().removeConfig(logicTable);
}

@Override
public List<ArchiveConfig> removeConfigs(String logicTable)
{
  return getConfigProvider().removeConfigs(logicTable);
}

@Override
public void replaceConfigs(ArchiveConfig... acs)
{
  // Replacement affects only the current tenant and account's provider; other tenants'
  // configurations stay as they were.
  getConfigProvider().replaceConfigs(acs);
}

@Override
public void clearConfig()
{
  // Clears only the current key's configurations; the provider itself stays in the map and is
  // reused by later calls.
  getConfigProvider().clearConfig();
}

@Override
public ArchiveIndexConfig getIndexConfig(String table)
{
  return getConfigProvider().getIndexConfig(table);
}

@Override
public void addIndexConfig(ArchiveIndexConfig aic)
{
  getConfigProvider().addIndexConfig(aic);
}

@Override
public void addIndexConfigs(ArchiveIndexConfig... aics)
{
  getConfigProvider().addIndexConfigs(aics);
}

@Override
public ArchiveIndexConfig removeIndexConfig(String table)
{
  return getConfigProvider().removeIndexConfig(table);
}

@Override
public void clearIndexConfig()
{
  getConfigProvider().clearIndexConfig();
}

@Override
public boolean isIndexTbExists(String table)
{
  return getConfigProvider().isIndexTbExists(table);
}

@Override
public void setIndexTbExists(String table, boolean indexTbExists)
{
  getConfigProvider().setIndexTbExists(table, indexTbExists);
}

@Override
public String[] getIndexFields(String table)
{
  return getConfigProvider().getIndexFields(table);
}

@Override
public void setIndexFields(String table, String[] indexFields)
{
  getConfigProvider().setIndexFields(table, indexFields);
}
}
