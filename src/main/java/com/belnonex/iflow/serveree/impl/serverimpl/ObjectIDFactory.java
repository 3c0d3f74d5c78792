package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;

/**
 * Hands out blocks of object ids reserved in the database.
 */
public class ObjectIDFactory {

  /**
   * @param type the kind of objects, null for KPI ids
   * @return the ids [idRangeStart, idRangeStart + count)
   * @throws ServerOperationFailed 14711 when the ids cannot be reserved
   */
  public static ObjectIDRange getIDRange(DbObjectTypeEnum type, int count) throws ServerOperationFailed {
    DbServiceSR dbs = null;
    try {
      dbs = LookupService.getDbService();
      ObjectIDRange range = new ObjectIDRange();
      range.idRangeStart = dbs.reserveObjectIds(type, count);
      // The end is exclusive. Start 500 and count 10 give the ids 500 to 509 and the end 510.
      range.idRangeEnd = range.idRangeStart + count;
      return range;
    } catch (Exception e) {
      // Any failure, including the lookup of the database service, becomes this error, with the
      // cause and the type and count.
      throw new ServerOperationFailed(ErrorMessage.DATABASE_ALLOCATE_ID_RANGE_FAILED, e, type + " x " + count);
    } finally {
      // Runs on every path, including when dbs is still null.
      LookupService.releaseConnectionLogErrors(dbs);
    }
  }
}
