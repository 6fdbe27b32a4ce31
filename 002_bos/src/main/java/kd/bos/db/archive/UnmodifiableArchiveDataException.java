/*
 * Signals an attempt to write archived data, carrying an error code whose message shows the main
 * route key and the archive route key it maps to.
 */
package kd.bos.db.archive;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class UnmodifiableArchiveDataException
extends KDException
{
private static final long serialVersionUID = 6419290245426657268L;
public static final ErrorCode ARCHIVE_UNMODIFIABLE = new ErrorCode("bos.archive.unmodifiable", "Can't write archived data, route map: %s=%s");

public UnmodifiableArchiveDataException(String routeKey, String archiveRouteKey) {
  // The two values fill the message placeholders in order: route key, then archive route key.
  super(ARCHIVE_UNMODIFIABLE, new Object[] { routeKey, archiveRouteKey });
}
}
