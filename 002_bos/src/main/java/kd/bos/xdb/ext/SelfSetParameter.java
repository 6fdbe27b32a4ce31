package kd.bos.xdb.ext;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 数据库Parameter自定义类时，如不能自动转换处理的类型（例如一些数组类型），可以实现该接口，自行设置数据库支持的值。
 */
public interface SelfSetParameter extends Serializable {

    /**
     * 为statement位置index设置参数。
     * @param statement 数据库语句
     * @param index 参数位置（从1计）
     * @throws SQLException
     */
    void setValue(PreparedStatement statement, int index) throws SQLException;

    /**
     * 返回参数的值。
     * @return value
     */
    Object getValue();
}
