/*
 * Holds one main route key with its ordered archive entries, the first usually being the
 * current-period entry keyed by the route key. hasArchiveRoute tells whether any entry points
 * elsewhere and caches that answer in fields excluded from Java serialization.
 */
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkModule;

@SdkModule(name="kd.bos.archive", desc="归档路由获取")
public class RouteInfo
{

  @SdkInternal
  private transient boolean hasArchiveRouteInited;

  @SdkInternal
  private transient boolean hasArchiveRoute;
  private String routeKey;
  private List<ArchiveInfo> archiveInfo = new ArrayList();

  @SdkInternal
  public RouteInfo() {
  }

  public RouteInfo(String routeKey) {
    this.routeKey = routeKey;
  }

  public String getRouteKey() {
    return this.routeKey;
  }

  public void setRouteKey(String routeKey) {
    this.routeKey = routeKey;
  }

  public List<ArchiveInfo> getArchiveInfo() {
    return this.archiveInfo;
  }

  public void setArchiveInfo(List<ArchiveInfo> archiveInfo) {
    this.archiveInfo = archiveInfo;
  }

  @SdkInternal
  public boolean hasArchiveRoute() {
    if (!this.hasArchiveRouteInited) {
      for (ArchiveInfo ai : this.archiveInfo) {
        if (this.routeKey.equals(ai.getKey())) {
          continue;
        }
        this.hasArchiveRoute = true;
        break;
      }
      this.hasArchiveRouteInited = true;
    }
    return this.hasArchiveRoute;
  }
}
