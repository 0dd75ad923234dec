/*
 * Holds one table's segment progress as a mutable bean: tableId names the owning table, updatedAt
 * records a time, and two Integer counters sit beside the list of Segment entries. The counters
 * are stored independently of segmentList, so setting the list does not update them, and callers
 * must keep them consistent.
 */
package io.milerix.saas.ingestion.pojo;

import java.util.Date;
import java.util.List;

/** The segments of one table (collection "table_segments", one document per table). */
public class TableChunk {

    private String id;
    private String tableId;
    /**
     * java.util.Date is mutable and kept by reference, so changing the Date returned by
     * getUpdatedAt() changes this chunk's value.
     */
    private Date updatedAt;
    private Integer segmentsIngestedCount;
    private Integer totalSegmentsCount;
    private List<Segment> segmentList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getSegmentsIngestedCount() {
        return segmentsIngestedCount;
    }

    public void setSegmentsIngestedCount(Integer segmentsIngestedCount) {
        this.segmentsIngestedCount = segmentsIngestedCount;
    }

    public Integer getTotalSegmentsCount() {
        return totalSegmentsCount;
    }

    public void setTotalSegmentsCount(Integer totalSegmentsCount) {
        this.totalSegmentsCount = totalSegmentsCount;
    }

    public List<Segment> getSegmentList() {
        return segmentList;
    }

    public void setSegmentList(List<Segment> segmentList) {
        this.segmentList = segmentList;
    }
}
