/*
 * Mutable description of one segment of a table's rows. It holds an id, status, chunk name and
 * chunk list, an expected count, the number of records ingested so far, and the time of the last
 * successful job. Nothing here checks that the ingested records stay within the count.
 */
package io.milerix.saas.ingestion.pojo;

import java.util.Date;
import java.util.List;

/** A chunk of a table's rows, loaded by one job (element of table_segments.segment_list). */
public class Segment {

    private String segmentId;
    private String status;
    private String chunkName;
    /**
     * The getter hands back the stored list itself, so edits through it change this segment.
     */
    private List<Chunks> chunks;
    /**
     * Boxed, so null marks an unknown count, while ingestedRecordsCount below is a primitive long
     * that starts at zero.
     */
    private Long count;
    private long ingestedRecordsCount;
    private Date lastSuccessfulJobTime;

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getChunkName() {
        return chunkName;
    }

    public void setChunkName(String chunkName) {
        this.chunkName = chunkName;
    }

    public List<Chunks> getChunks() {
        return chunks;
    }

    public void setChunks(List<Chunks> chunks) {
        this.chunks = chunks;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public long getIngestedRecordsCount() {
        return ingestedRecordsCount;
    }

    public void setIngestedRecordsCount(long ingestedRecordsCount) {
        this.ingestedRecordsCount = ingestedRecordsCount;
    }

    public Date getLastSuccessfulJobTime() {
        return lastSuccessfulJobTime;
    }

    public void setLastSuccessfulJobTime(Date lastSuccessfulJobTime) {
        this.lastSuccessfulJobTime = lastSuccessfulJobTime;
    }

    @Override
    public String toString() {
        // Prints chunks through the list's own toString.
        return "Segment{segmentId=" + segmentId + ", status=" + status + ", chunkName=" + chunkName
                + ", chunks=" + chunks + ", count=" + count + ", ingestedRecordsCount=" + ingestedRecordsCount
                + ", lastSuccessfulJobTime=" + lastSuccessfulJobTime + "}";
    }
}
