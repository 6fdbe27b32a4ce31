/*
 * Describes a database index as its name plus an ordered list of fields, each with its sort type.
 * Package code fills it through the package-private constructor and addIndexFieldInfo, and outside
 * callers get only read-only views.
 */
package kd.bos.db;

import java.util.Collections;
import java.util.List;

public final class IndexInfo {

	/**
	 * 索引名称
	 */
	private final String indexName;
	
	/**
	 * 索引字段信息列表
	 */
	private final List<IndexFieldInfo> indexFieldInfo;

	IndexInfo(String indexName, List<IndexFieldInfo> indexFieldInfo) {
		this.indexName = indexName;
        // The list is stored as passed, not copied, so it must be mutable for addIndexFieldInfo,
        // and later changes the creator makes to it show through.
        this.indexFieldInfo = indexFieldInfo;
	}
	
	public String getIndexName() {
		return indexName;
	}

	public List<IndexFieldInfo> getIndexFieldInfo() {
		// A read-only view, not a copy: fields added later are visible through an earlier result.
		return Collections.unmodifiableList(indexFieldInfo);
	}

	void addIndexFieldInfo(IndexFieldInfo fieldInfo) {
		this.indexFieldInfo.add(fieldInfo);
	}


    public static final class IndexFieldInfo {
        /**
         * 索引字段名称
         */
        private final String fieldName;

        /**
         * 是否为降序排序
         */
        private final boolean isDesc;

        /**
         * 排序类型
         */
        private final String sortType;

        IndexFieldInfo(String fieldName, String sortType) {
            this.fieldName = fieldName;
            this.sortType = sortType;
            // Case-sensitive exact match: "desc" or null give false, while sortType keeps the raw
            // text.
            this.isDesc = "DESC".equals(sortType);
        }

        public String getFieldName() {
            return fieldName;
        }

        public boolean isDesc() {
            return isDesc;
        }

        public String getSortType() {
            return sortType;
        }
    }
}
