/*
 * Exposes one table-name constant; interface fields are implicitly public, static and final.
 */
package kd.bos.db.pktemptable.constant;

public interface PKTempTableConstant {

    //存储TempTable元数据的表格名称
    String META_TABLE_NAME = "T_PKTEMP_META";

}
