package kd.bos.db.archive;

import kd.sdk.annotation.SdkModule;

/**
 * One entry of a RouteInfo: the current data (its key is the route key itself) or one archive, kept in a database
 * (DB) or in ElasticSearch (ES).
 */
@SdkModule(name="kd.bos.archive", desc="归档路由获取")
public class ArchiveInfo
{
  private final String key;
  private final ArchiveRouteType type;
  private String name;
  private String desc;

  /**
   * An entry of type DB.
   */
  public ArchiveInfo(String key, String name, String desc) {
    this(key, ArchiveRouteType.DB, name, desc);
  }

  public ArchiveInfo(String key, ArchiveRouteType type, String name, String desc) {
    this.key = key;
    this.type = type;
    this.name = name;
    this.desc = desc;
  }

  public String getKey() {
    return this.key;
  }

  /**
   * Read when the route info is serialized.
   */
  public ArchiveRouteType getType() {
    return this.type;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDesc() {
    return this.desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }
}
